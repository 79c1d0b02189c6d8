import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The front end (stages 70 and above): the first screen (81), the main menu (70), the practice
 * level select of the tile mode (75) and of the quest (76), help and about (80), and the
 * transition (100) that loads the next stage's images and moves on to nextScreen.
 */
public final class Background
{
    // =====================================================================
    //  Settings the games read
    // =====================================================================

    public static int returnStage;
    /**
     * Bit 1: the bonus stage is played inside the tile mode; 4: practice one level; 8: resume the
     * saved game.
     */
    public static int options;
    /**
     * Stage that stage 100 requests once it has marked images. For values of 50 and above, the
     * front end marks its own images first.
     */
    public static int nextScreen;
    public static boolean skipAllowed;

    // =====================================================================
    //  Saved in the records
    // =====================================================================

    public static int savedSeed;
    public static int tileBestTotal; // tile mode best total
    public static int tilePracticeLevel; // tile mode practice level
    public static int[] tileLevelBest = new int[60]; // tile mode best score of each level
    public static int[] savedSecond = new int[60];
    public static int questBestTotal; // quest best total
    public static int questPracticeLevel; // quest practice level
    public static int[] questLevelBest = new int[Gameplay.levelCount]; // quest best score of each level
    public static int[] savedLevelSecond = new int[Gameplay.levelCount];

    // =====================================================================
    //  Front end state
    // =====================================================================

    /** Table 0 slot that holds the operator's message, so the menu can show it. */
    public static final int OPERATOR_TEXT = 170;

    /**
     * Every main menu entry: its string id, the stage it leads to and the options it sets. Stage
     * -1 exits, -2 opens the operator's link.
     */
    public static final int[][] MENU = {
        { 42, 0, 0 }, { 43, 0, 8 }, { 44, 76, 0 },
        { 45, 20, 1 }, { 46, 20, 1 | 8 }, { 47, 75, 0 },
        { 48, 50, 0 }, { 49, 80, 0 }, { OPERATOR_TEXT, -2, 0 }, { 39, -1, 0 }
    };

    /** Help and about: the title, a spacer that shares its row, the help texts and the version. */
    public static final short[] HELP_TEXT = { 1, 2, 3, 4, 5, 30 };
    /**
     * One flag per HELP_TEXT entry, so both arrays must keep the same length and order.
     */
    public static final byte[] HELP_CENTRED = { 1, 1, 0, 0, 0, 1 };

    public static int[][] menuEntries;
    public static int practiceLevel;
    public static int practiceCount;
    public static Image logo;

    /**
     * Prepares the stage just entered; each case reads state that the games and the records may
     * have changed since the last visit.
     */
    public static void enter()
    {
        switch (Assets.stage)
        {
        case 81:
            markImages();
            SpriteSheet.updateFrames();
            // The logo is optional. If decoding it fails, logo keeps its old value and the first
            // screen draws without it when it is null.
            try
            {
                if (Assets.operatorLogo != null)
                    logo = Image.createImage(Assets.operatorLogo);
            }
            catch (Exception e)
            {
            }
            break;

        case 70:
        {
            // Continue is offered only while there is a saved game, the operator's entry only
            // with a message.
            Assets.primaryStrings[OPERATOR_TEXT] = Assets.operatorMessage;
            int count = 0;
            // Sized for every MENU row and then cut down to count. The reel item at index i and
            // menuEntries[i] are always the same entry.
            int[][] entries = new int[MENU.length][];
            for (int i = 0; i < MENU.length; i++)
            {
                if ((MENU[i][0] == 43 && Gameplay.checkpointLevel <= 0)
                    || (MENU[i][0] == 46 && StageGame.savedLevel <= 0)
                    || (MENU[i][0] == OPERATOR_TEXT && Assets.operatorMessage == null))
                    continue;
                entries[count++] = MENU[i];
            }
            menuEntries = new int[count][];
            short[][] items = new short[count][];
            for (int i = 0; i < count; i++)
            {
                menuEntries[i] = entries[i];
                items[i] = new short[] { (short) entries[i][0] };
            }
            StageGame.showMenu(items);
            break;
        }

        case 75:
            // Only levels already reached are offered. For example, maxLevel 2 gives count 3
            // (levels 0 to 2), and the count is capped at the 60 grids.
            practiceCount = Math.min(StageGame.maxLevel + 1, 60);
            // A saved practice level beyond the range is pulled back. For example, saved 5 with
            // count 3 starts at 2.
            practiceLevel = Math.min(tilePracticeLevel, practiceCount - 1);
            break;

        case 76:
            // Same rule for the quest, capped at levelCount.
            practiceCount = Math.min(Gameplay.maxReached + 1, Gameplay.levelCount);
            practiceLevel = Math.min(questPracticeLevel, practiceCount - 1);
            break;

        case 80:
            SpriteSheet.wrapText(HELP_TEXT, Assets.secondaryStrings, HELP_CENTRED, 100, 0);
            break;

        case 100:
            // The games mark their own images before they ask for this stage.
            if (nextScreen >= 50)
                markImages();
            // Runs after the images are marked and before the next stage is requested.
            SpriteSheet.updateFrames();
            Assets.requestStage(nextScreen);
            break;
        }
    }

    /** The soft-key and arrow image and image 21, which the front end and the sketch draw. */
    private static void markImages()
    {
        // Cleared first, so only these two images stay marked from the previous stage.
        SpriteSheet.clearNeeded();
        SpriteSheet.markNeeded(7);
        SpriteSheet.markNeeded(21);
    }

    public static void update()
    {
        switch (Assets.stage)
        {
        case 81:
            // Any key, or 3000 ms on the screen, moves on.
            if (GameCanvas.keyMask != 0 || Assets.getElapsedTime() > 3000L)
                Assets.requestStage(70);
            break;

        case 70:
            Reel.update();
            if (Reel.stopped)
            {
                // The cursor indexes menuEntries directly because enter built the reel items in
                // the same order.
                int[] entry = menuEntries[Reel.cursor];
                if (entry[1] == -1)
                    Assets.exitRequested = true;
                else if (entry[1] == -2)
                {
                    // Without this reset, the next frame would see the stop again and repeat the
                    // request while the menu stays shown.
                    Reel.stopped = false;
                    try
                    {
                        EtchASketch.instance.platformRequest(Assets.operatorUrl);
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                {
                    // Set before the request, so the stage entered sees these options.
                    options = entry[2];
                    Assets.requestStage(entry[1]);
                }
            }
            break;

        case 75:
        case 76:
            // Stepping stops at both ends; the practice level is only saved when a level is
            // chosen, not on going back.
            if (GameCanvas.consumeKey((byte) 2, true))
                practiceLevel = Math.max(practiceLevel - 1, 0);
            else if (GameCanvas.consumeKey((byte) 3, true))
                practiceLevel = Math.min(practiceLevel + 1, practiceCount - 1);
            else if (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true))
            {
                if (Assets.stage == 75)
                {
                    tilePracticeLevel = practiceLevel;
                    // Tile mode with practice (1 | 4); the practice bit alone sends the quest to
                    // stage 0.
                    options = 1 | 4;
                    Assets.requestStage(20);
                }
                else
                {
                    questPracticeLevel = practiceLevel;
                    options = 4;
                    Assets.requestStage(0);
                }
            }
            else if (GameCanvas.consumeKey((byte) 6, true))
                Assets.requestStage(70);
            break;

        case 80:
            if (GameCanvas.consumeKey((byte) 6, true))
                Assets.requestStage(70);
            break;
        }
    }

    public static void paint(Graphics g)
    {
        switch (Assets.stage)
        {
        case 81:
            g.setColor(0);
            // Clears the whole 128x160 screen before the title and logo.
            g.fillRect(0, 0, 128, 160);
            SpriteSheet.drawText(g, 0, Assets.secondaryStrings[0], 64, 50, 0x105, -1);
            if (logo != null)
                g.drawImage(logo, 64, 100, Graphics.HCENTER | Graphics.VCENTER);
            break;

        case 70:
            draw(g, 128, 160, 0, 0);
            // The panel reaches 4 pixels past both ends of the reel.
            StageGame.drawPanel(g, Reel.originY - 4, Reel.totalLength + 8, 0, 255);
            Reel.draw(g, false);
            Assets.drawIcons(132, -1);
            break;

        case 75:
        case 76:
            draw(g, 128, 160, 0, 0);
            StageGame.drawPanel(g, 40, 60, 0, 255);
            SpriteSheet.drawText(g, 0, Assets.primaryStrings[Assets.stage == 75 ? 47 : 44], 64, 56, 0x105, -1);
            // Levels are shown counted from 1.
            SpriteSheet.drawText(g, 0, Assets.primaryStrings[19] + (practiceLevel + 1), 64, 80, 0x105, -1);
            // An arrow is drawn only on a side that has a level to step to.
            if (practiceLevel > 0)
                SpriteSheet.drawSprite(141, 24, 80, 0, 0);
            if (practiceLevel < practiceCount - 1)
                SpriteSheet.drawSprite(142, 104, 80, 0, 0);
            Assets.drawIcons(132, 133);
            break;

        case 80:
            draw(g, 128, 160, 0, 0);
            SpriteSheet.drawTextLines(g, HELP_TEXT, Assets.secondaryStrings, HELP_CENTRED, 53, 30, 100, 0, -1, -1024, 0, false);
            Assets.drawIcons(-1, 133);
            break;
        }
    }

    /** The frame backdrop of a w*h screen, shifted by (ox, oy). */
    public static void draw(Graphics g, int w, int h, int ox, int oy)
    {
        g.setColor(0xC00000);
        g.fillRect(ox, oy, w, h);
    }
}
