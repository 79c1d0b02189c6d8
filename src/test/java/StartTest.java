/*
 * Checks that key 5 on the start screen shows the wait screen at once and that loading then leads
 * to stage 81, the first screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest
{
    @Test
    public void keyFiveLeavesTheStartScreenForTheFirstStage() throws Exception
    {
        Phone.start();
        Phone.await(() -> Display.getDisplay(EtchASketch.instance).getCurrent() == GameCanvas.instance, "the start screen");
        assertFalse(GameCanvas.gameStarted);

        GameCanvas.instance.keyPressed(Canvas.KEY_NUM5);
        assertTrue(GameCanvas.instance.showingWait);
        Phone.await(() -> GameCanvas.gameStarted, "the end of loading");
        // When gameStarted turns true, stage 81 may be requested but not yet entered.
        assertTrue(Assets.pendingStage == 81 || Assets.stage == 81);
    }
}
