/*
 * Checks that key 2 then 5 on the top menu entry picks exit, so EtchASketch.engine becomes null.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void exitEntryEndsTheMidlet() throws Exception
    {
        Phone.toMenu();
        Phone.press(Canvas.KEY_NUM2);
        Phone.press(Canvas.KEY_NUM5);
        Phone.await(() -> EtchASketch.engine == null, "the MIDlet to end");
    }
}
