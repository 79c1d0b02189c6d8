import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the MIDlet once per test JVM through MicroEmulator's Headless runner, with the project's
 * JAD, and presses its keys as a player would. Keys go through the event thread that also runs the
 * frame loop, so they are pressed and released between two frames, never while one runs.
 */
final class Phone
{
    /**
     * Key codes the tests press for the left and right soft keys.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {}

    static void start() throws Exception
    {
        // The MIDlet is started once per JVM; later tests reuse it wherever the last one left it.
        if (GameCanvas.instance == null)
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "EtchASketch.jad", "EtchASketch" });
        await(() -> GameCanvas.instance != null, "the canvas");
    }

    /** Starts the MIDlet, presses 5 and leaves the first screen for the main menu. */
    static void toMenu() throws Exception
    {
        start();
        // The start screen begins loading on key 5.
        if (!GameCanvas.gameStarted)
            press(Canvas.KEY_NUM5);
        await(() -> Assets.stage == 81 || Assets.stage == 70, "the first screen");
        // A test before may have left the game at the menu already.
        if (Assets.stage == 81)
            press(Canvas.KEY_NUM5);
        await(() -> Assets.stage == 70 && !Assets.loading, "the main menu");
    }

    /** Holds a key for exactly one frame. */
    static void press(int keyCode) throws InterruptedException
    {
        hold(keyCode, () -> true, "one frame");
    }

    static void press(int keyCode, int times) throws InterruptedException
    {
        for (int i = 0; i < times; i++)
            press(keyCode);
    }

    /**
     * Presses a key between two frames once no stage change is pending (loading a stage drops the
     * keys held) and releases it after the first frame that ends with until true.
     */
    static void hold(int keyCode, BooleanSupplier until, String what) throws InterruptedException
    {
        CountDownLatch released = new CountDownLatch(1);
        Display display = Display.getDisplay(EtchASketch.instance);
        display.callSerially(new Runnable()
        {
            boolean held;

            public void run()
            {
                // The key is released only on a later run, so it is always held over at least one
                // whole frame.
                if (held && until.getAsBoolean())
                {
                    GameCanvas.instance.keyReleased(keyCode);
                    released.countDown();
                    return;
                }
                if (!held && !Assets.stageChangePending)
                {
                    GameCanvas.instance.keyPressed(keyCode);
                    held = true;
                }
                // The frame loop has queued its next frame already, so this runs again after it.
                display.callSerially(this);
            }
        });
        // Fails after 15 seconds, naming the key, the wait and the stage reached.
        assertTrue("held key " + keyCode + " for " + what + ", stage " + Assets.stage, released.await(15, TimeUnit.SECONDS));
    }

    /** Runs a change of the game's state between two frames, where the game's own code makes it. */
    static void between(Runnable change) throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(EtchASketch.instance).callSerially(() -> {
            change.run();
            done.countDown();
        });
        assertTrue("waited for a frame's end", done.await(15, TimeUnit.SECONDS));
    }

    /** Holds 5 until the screen shown moves on; such screens take a key only after a while. */
    static void proceed() throws InterruptedException
    {
        // The pending stage change shows that the screen has taken the key.
        hold(Canvas.KEY_NUM5, () -> Assets.stageChangePending, "the next screen");
    }

    /** Chooses main menu entry i (counted from the top) with key 5. */
    static void choose(int i) throws InterruptedException
    {
        for (int entry = 1; entry <= i; entry++)
        {
            press(Canvas.KEY_NUM8);
            int cursor = entry;
            // Each step waits for the cursor, so the number of presses matches the entry reached.
            await(() -> Reel.cursor == cursor, "menu entry " + cursor);
        }
        press(Canvas.KEY_NUM5);
    }

    /** Moves a confirm box to its right-hand answer and takes it. */
    static void answerRight() throws InterruptedException
    {
        hold(Canvas.KEY_NUM6, () -> StageGame.menuSel == 1, "the right-hand answer");
        press(Canvas.KEY_NUM5);
    }

    /** The pause state of the game played: 0 playing, 1 the pause menu, 2 the quit box. */
    private static int pauseState()
    {
        // Stages below 20 are the quest, which keeps its own pause state; the tile mode keeps its
        // state in phase.
        return Assets.stage < 20 ? Gameplay.popupState : StageGame.phase;
    }

    /** Pauses a game with the right soft key and confirms "quit to the menu". */
    static void quitToMenu() throws InterruptedException
    {
        press(SOFT_RIGHT);
        await(() -> pauseState() == 1, "the pause menu");
        press(Canvas.KEY_NUM8);
        // Quit is the second pause menu entry.
        await(() -> Reel.cursor == 1, "the quit entry");
        press(Canvas.KEY_NUM5);
        await(() -> pauseState() == 2, "quit to the menu?");
        answerRight();
        await(() -> Assets.stage == 70, "the main menu");
    }

    /** Clears the tile level being played and presses 5 past its results. */
    static void clearTileLevel() throws InterruptedException
    {
        between(() -> StageGame.remainingTiles = 0);
        await(() -> Assets.stage == 26, "the level cleared");
        proceed();
    }

    /**
     * Waits for the quest level's results and presses 5 past them; the results take the key only
     * after a second, and one pressed earlier is used up.
     */
    static void leaveQuestResults() throws InterruptedException
    {
        await(() -> Assets.stage == 4 && !Assets.loading && Assets.getElapsedTime() > 1000, "the level's results");
        press(Canvas.KEY_NUM5);
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException
    {
        // Polls every 20 ms for up to 15 seconds; the final check reports the stage if the
        // condition never held.
        long end = System.currentTimeMillis() + 15000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue("waited for " + what + ", stage " + Assets.stage, condition.getAsBoolean());
    }
}
