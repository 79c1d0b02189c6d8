/*
 * Checks on the menu that loadFrames rises about once per msPerTick over three seconds.
 */
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class FrameRateTest
{
    @Test
    public void framesTickAboutOncePerTickPeriod() throws Exception
    {
        Phone.toMenu();
        int frames = Assets.loadFrames;
        long start = System.currentTimeMillis();
        Thread.sleep(3000);
        // For example, with msPerTick 100, 30 frames in 3000 ms give 1.0.
        double ratio = (Assets.loadFrames - frames) / ((System.currentTimeMillis() - start) / (double) Assets.msPerTick);
        assertTrue("frames per tick period: " + ratio, ratio > 0.8 && ratio < 1.2);
    }
}
