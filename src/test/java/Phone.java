import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the MIDlet once per test JVM through MicroEmulator's Headless runner, with the project's
 * JAD, and presses its keys as a player would.
 */
final class Phone
{
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {}

    static void start() throws Exception
    {
        if (GameCanvas.instance == null)
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "EtchASketch.jad", "EtchASketch" });
        await(() -> GameCanvas.instance != null, "the canvas");
    }

    /** Starts the MIDlet, presses 5 and leaves the first screen for the main menu. */
    static void toMenu() throws Exception
    {
        start();
        if (!GameCanvas.gameStarted)
            press(Canvas.KEY_NUM5);
        await(() -> Assets.stage == 81 || Assets.stage == 70, "the first screen");
        if (Assets.stage == 81)
            press(Canvas.KEY_NUM5);
        await(() -> Assets.stage == 70, "the main menu");
    }

    /** Holds a key for about three frames, so that the frame loop sees it once. */
    static void press(int keyCode) throws InterruptedException
    {
        GameCanvas.instance.keyPressed(keyCode);
        Thread.sleep(300);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(150);
    }

    static void press(int keyCode, int times) throws InterruptedException
    {
        for (int i = 0; i < times; i++)
            press(keyCode);
    }

    /** Chooses main menu entry i (counted from the top) with key 5. */
    static void choose(int i) throws InterruptedException
    {
        press(Canvas.KEY_NUM8, i);
        press(Canvas.KEY_NUM5);
    }

    /** Pauses a game with the right soft key and confirms "quit to the menu". */
    static void quitToMenu() throws InterruptedException
    {
        press(SOFT_RIGHT);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM5);
        await(() -> Assets.stage == 70, "the main menu");
    }

    /** Clears the tile level being played and presses 5 past its results. */
    static void clearTileLevel() throws InterruptedException
    {
        StageGame.remainingTiles = 0;
        await(() -> Assets.stage == 26, "the level cleared");
        Thread.sleep(1500);
        press(Canvas.KEY_NUM5);
    }

    /**
     * Waits for the quest level's results and presses 5 past them; the results take the key only
     * after a second, and one pressed earlier is used up.
     */
    static void leaveQuestResults() throws InterruptedException
    {
        await(() -> Assets.stage == 4, "the level's results");
        Thread.sleep(1200);
        press(Canvas.KEY_NUM5);
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 15000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue("waited for " + what + ", stage " + Assets.stage, condition.getAsBoolean());
    }
}
