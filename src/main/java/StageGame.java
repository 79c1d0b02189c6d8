import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static-only state and logic for the tile stage (screens 20-32) and the bonus stage (screens
 * 40-44), plus a shared two-option confirm box. Every field is global, so the screen handlers
 * below depend on the order in which they run.
 */
public final class StageGame
{
    // =====================================================================
    //  Constants
    // =====================================================================

    public static final short[][] PAUSE_MENU = {
        { 129 }, { 130 }
    };

    /**
     * A character's index in this table becomes its tile code in the grid. Codes 0 and 1 are never
     * counted as tiles, and codes above 3 count toward remainingTiles.
     */
    public static final char[] TILE_CODES = {
        '0', '.', ':', '*', 'b', 'B', '1', '2',
        '3', 'r', 'R', 'y', 'Y', 'g', 'G', 'p', 'P'
    };
    /**
     * loadLevels stores this value, 17, for any character not in the table.
     */
    public static final int TILE_CODE_COUNT = TILE_CODES.length;

    /**
     * Sprite frames that code-6 tiles cycle through. drawGrid steps one frame every 2
     * Assets.elapsedTicks.
     */
    public static final int[] ANIM_BLINK = { 28, 39, 40, 39 };

    // =====================================================================
    //  Cross-module state
    // =====================================================================

    public static int stars;
    public static int level;

    // =====================================================================
    //  Game state
    // =====================================================================

    public static int timeLeft;
    public static long elapsedTime;

    // =====================================================================
    //  Grid
    // =====================================================================

    public static byte[][][] levelGrids = new byte[60][10][10];  // loaded from a_stg.txt
    /**
     * Indexed [row][col], 10 by 10. Cell (row, col) is drawn at x = 4 + col * 12, y = 10 + row *
     * 7, 12 wide and 7 high.
     */
    public static byte[][] grid = new byte[10][10];              // 0=empty, active level copy
    /**
     * Count of cells with code above 3. The level is cleared on screen 23 once this reaches 0 or
     * less.
     */
    public static int remainingTiles;
    public static int flowerCount;
    public static int sevenCount;
    public static int eightCount;

    // =====================================================================
    //  Walls
    // =====================================================================

    public static boolean wallLeft, wallRight, wallTop;

    // =====================================================================
    //  Trail (drawing path)
    // =====================================================================

    public static int trailHead; // Index into pathX/pathY of the trail head
    public static int trailLength; // Length of the trail
    /**
     * Whenever trailLength goes above this, shrinkTrail cuts the excess off the tail in one call.
     */
    public static int maxTrail; // Maximum trail length before the tail is cut
    public static int moveSpeed; // Distance per tick during trail drawing
    public static int idleTicks; // Ticks counted once the trail has run out at the end of a round

    // Trail colors go from white to grey over 8 segments
    public static int[] shadeColors = new int[8];
    public static int[] segmentLengths = new int[8];

    // =====================================================================
    //  Enemies (ants) — up to 3 at once
    // =====================================================================

    public static int[] enemyX, enemyY;
    public static int[] enemyDx, enemyDy; // Step per tick
    public static boolean[] enemyAlive;
    public static byte[] enemyWait; // Spawn delay counter
    public static byte[] enemyStun; // Pause counter
    public static int[] enemyTimer; // Countdown to the next speed-up check
    public static int turnInterval; // Ticks between speed-up checks
    public static byte enemyCount; // Active ant count

    // =====================================================================
    //  Sparks (power-up icons that fly across screen)
    // =====================================================================

    public static int smashTicks; // Remaining ticks of the tile-smashing power-up (0=off)

    public static int[] sparkScreenX, sparkScreenY; // Current spark screen position
    public static int[] sparkX, sparkY; // Origin point
    /**
     * 512 steps make a full turn, so the 128 added for the X lookup in updateSparks is a quarter
     * turn.
     */
    public static int[] sparkPhase; // Direction angle (0-511)
    public static int[] sparkAge; // Flight distance (increases each tick)
    public static int[] sparkTicks; // Ticks flown, slows the turning
    public static int[] sparkFade; // Pop-out animation frame (0=flying)
    public static boolean[] sparkAlive;
    public static boolean[] sparkClockwise; // Turning direction
    public static byte[] sparkKind;

    /**
     * Fifteen bonus-stage rooms are used, indices 0-14. Types 0/1 are horizontal (right/left) and
     * 2/3 are vertical (up/down); bit 2 tells the axis apart.
     */
    public static int[] roomX, roomY, roomW, roomH;
    public static byte[] roomType;

    public static int targetLength;
    public static int remainingPath;
    public static int scrollOffset;
    /**
     * Code 112 in currentDir means no direction. It is never written to lastDir, because lastDir
     * only takes currentDir when there is movement.
     */
    public static byte lastDir; // Last movement direction (0=right, 1=left, 2=up, 3=down)
    public static byte currentDir; // Current player-selected direction
    public static int roomIndex;

    // =====================================================================
    //  Popup effects (expanding rectangles on tile hits)
    // =====================================================================

    public static int[] popX, popY, popW, popH, popColor;
    public static byte[] popAge;
    public static boolean[] popActive;

    // =====================================================================
    //  Phase — sub-state within a screen
    // =====================================================================

    public static int phase; // 0=normal, 1=pause menu, 2=confirm box
    /**
     * Holds when the pause began, measured against Assets.lagTime. On resume, the elapsed wall
     * time is added to Assets.pausedTime.
     */
    public static long phaseStart;

    // =====================================================================
    //  Scoring
    // =====================================================================

    public static int score;
    public static int levelScore;
    public static int levelBest; // Previous best score of this level

    // =====================================================================
    //  Checkpoint (for retry)
    // =====================================================================

    public static int savedLevel;
    public static int savedScore;
    public static int savedStars;
    public static int maxLevel;

    // =====================================================================
    //  Confirmation box — shared state for 2-option dialogs
    // =====================================================================

    public static int menuSel; // 0=left option, 1=right option
    public static int menuTitleFont; // Title text font index
    public static int menuOptionFont; // Option text font index
    public static int menuTitleY, menuOptionsY; // Vertical layout positions
    public static int menuPanelY, menuPanelH; // Background panel bounds
    public static int menuPanelColor, menuPanelColorTo;
    public static boolean menuFlip; // If true, swap the two option labels

    // =====================================================================
    //  Shared buffers
    // =====================================================================

    public static short[] textBuffer = new short[1]; // Single-element buffer for text reference IDs
    public static boolean confirmPressed; // Set when YES/confirm is selected
    public static boolean cancelPressed; // Set when NO/cancel is selected
    public static boolean menuPanelOn; // Whether to draw background gradient panel

    // =====================================================================
    //  Trail points (ring buffer of corners)
    // =====================================================================

    public static short[] pathX;
    public static short[] pathY;
    public static byte[] pathDir;
    /**
     * Number of live points in the ring, which is always at least 1. initTrail sets it to 2: a
     * tail point and a head point at the same spot.
     */
    public static short pathCount;

    // =====================================================================
    //  Static initializer (runs once when class is loaded)
    // =====================================================================

    static
    {
        // Pre-compute gradient colors for the trail shader
        for (int i = 0; i < 8; i++)
        {
            // Each channel runs from 255 at shade 0 down to 255 - 111 = 144 at shade 7, so shade 0
            // is 0xFFFFFF and shade 7 is 0x909090; integer division truncates toward zero.
            shadeColors[i] = (255 - 127 * i / 8) << 16 | (255 - 127 * i / 8) << 8 | (255 - 127 * i / 8);
        }

        enemyX = new int[3];
        enemyY = new int[3];
        enemyDx = new int[3];
        enemyDy = new int[3];
        enemyAlive = new boolean[3];
        enemyWait = new byte[3];
        enemyStun = new byte[3];
        enemyTimer = new int[3];

        sparkScreenX = new int[3];
        sparkScreenY = new int[3];
        sparkX = new int[3];
        sparkY = new int[3];
        sparkPhase = new int[3];
        sparkAge = new int[3];
        sparkTicks = new int[3];
        sparkFade = new int[3];
        sparkAlive = new boolean[3];
        sparkClockwise = new boolean[3];
        sparkKind = new byte[3];

        roomX = new int[20];
        roomY = new int[20];
        roomW = new int[20];
        roomH = new int[20];
        roomType = new byte[20];

        popX = new int[5];
        popY = new int[5];
        popW = new int[5];
        popH = new int[5];
        popColor = new int[5];
        popAge = new byte[5];
        popActive = new boolean[5];

        pathX = new short[100];
        pathY = new short[100];
        pathDir = new byte[100];
    }

    // =====================================================================
    //  Init
    // =====================================================================

    public static void initScreen()
    {
        // Runs once when a screen is entered. update() then drives each screen tick by tick.
        switch (Assets.stage)
        {
        // ---- Start / resume ----
        case 20:
        {
            phase = 0;

            // Bit 4 of Background.options starts at Background.tilePracticeLevel with 3 stars, and
            // bit 8 resumes from the saved checkpoint. With neither bit, a new game starts and the
            // checkpoint is reset and saved.
            if (0 != (Background.options & 4))
            {
                // Use the stored practice level
                level = Background.tilePracticeLevel;
                stars = 3;
            }
            else if (0 != (Background.options & 8))
            {
                // Resume saved game
                level = savedLevel;
                stars = savedStars;
                score = savedScore;
            }
            else
            {
                // New game
                level = 0;
                stars = 3;
                score = 0;
                savedLevel = 0;
                RecordStorage.save(1);
            }

            loadSprites();
            // Screen 100 is the transition that then moves on to Background.nextScreen,
            // here the next-level screen.
            Background.nextScreen = 21;
            Assets.requestStage(100);
            break;
        }

        // ---- Next level ----
        case 21:
        {
            // With bit 4 set, every level starts with 3 stars.
            if (0 != (Background.options & 4))
            {
                stars = 3;
            }

            // At level 60 or above nothing is reset, and update() on screen 21 moves on to screen
            // 30.
            if (level < 60)
            {
                resetLevel(true);
            }

            break;
        }

        // ---- Get ready ----
        case 22:
        {
            for (int i = 0; i < 3; i++)
            {
                enemyAlive[i] = false;
            }

            for (int i = 0; i < 3; i++)
            {
                sparkAlive[i] = false;
            }

            // Set before any ant spawns, because spawnEnemy copies turnInterval into the ant's
            // timer.
            turnInterval = 100;
            enemyCount = 0;
            // Trail starts at (64, 136), heading right (direction 0).
            initTrail(64, 136, 0);
            break;
        }

        // ---- Playing ----
        case 23:
        {
            spawnEnemy(true); // Spawn first ant
            break;
        }

        // ---- All ants lost ----
        case 24:
        {
            // Adds this screen's time to elapsedTime before the screen switch, which is assumed to
            // restart Assets.getElapsedTime(), so that the round total stays correct.
            elapsedTime += Assets.getElapsedTime();
            idleTicks = 0;
            break;
        }

        // ---- Level Clear ----
        case 26:
        {
            // Read before any score changes so drawLevelClear can compare this round against the
            // earlier best.
            levelBest = Background.tileLevelBest[level];

            // Kill remaining ants
            for (int i = 0; i < 3; i++)
            {
                enemyAlive[i] = false;
            }

            // Time bonus: 300 points per remaining second
            levelScore += timeLeft * 300;
            // Both the round score and the running score get the bonus. For example, 100 seconds
            // left adds 30000.
            score += timeLeft * 300;
            break;
        }

        // ---- Time Up ----
        case 27:
        {
            for (int i = 0; i < 3; i++)
            {
                enemyAlive[i] = false;
            }

            elapsedTime += Assets.getElapsedTime();
            idleTicks = 0;
            break;
        }

        // ---- Replay Confirm ----
        case 28:
        {
            // Same layout for every confirm screen: centered on y = 80, font 0, labels swapped,
            // panel from black (0) to blue (255).
            showConfirm(72, 80, 0, 0, true, true, 0, 255);
            break;
        }

        // ---- All levels cleared ----
        case 30:
        {
            // Save high score if beaten
            if (score > Background.tileBestTotal)
            {
                Background.tileBestTotal = score;
            }

            break;
        }

        // ---- Continue Confirm ----
        case 31:
        {
            showConfirm(127, 80, 0, 0, true, true, 0, 255);
            break;
        }

        // ---- Second Confirm ----
        case 32:
        {
            showConfirm(128, 80, 0, 0, true, true, 0, 255);
            break;
        }

        // ---- Bonus stage intro ----
        case 40:
        {
            phase = 0;
            // The frame clock is reset between each slow setup step, presumably so that one long
            // frame does not count as elapsed play time.
            Assets.lastTime = System.currentTimeMillis();

            // Bit 1 means the bonus stage is played inside the stage game. Otherwise
            // Gameplay owns the sprites and lives.
            if (0 != (Background.options & 1))
            {
                loadSprites();
            }
            else
            {
                Gameplay.startLevelSprites();
            }

            Assets.lastTime = System.currentTimeMillis();
            SpriteSheet.updateFrames();
            Assets.lastTime = System.currentTimeMillis();
            generateRooms();
            Assets.lastTime = System.currentTimeMillis();
            Gameplay.levelEnding = false;
            break;
        }

        // ---- Bonus stage cleared ----
        case 43:
        {
            if (0 != (Background.options & 1))
            {
                // Both the live count and the checkpoint count go up, so the extra life also
                // survives a resume.
                stars++;
                savedStars++;
            }
            else
            {
                Gameplay.lives++;
                Gameplay.checkpointLives++;
            }

            // roomType[14] is the last room's direction. The clear screen draws the head moving
            // that way.
            currentDir = roomType[14];
            scrollOffset = 0;

            // Steps down by 8 until scrollOffset + 56 <= -16, which leaves it at -72. Screen 43
            // then adds 8 per tick, reaching 0 after 9 steps while the second icon slides in.
            while (scrollOffset + 64 - 8 > -16)
            {
                scrollOffset -= 8;
            }

            RecordStorage.save(1);
            break;
        }
        }
    }

    /**
     * Reload level grid from template, count objectives, prepare for play.
     * @param replaceGrid If true, copies the level template into the active grid.
     */
    private static void resetLevel(boolean replaceGrid)
    {
        // When false, the grid keeps its current state. Only the counters are rebuilt, and the
        // walls, power-up and elapsed time are reset.
        if (replaceGrid)
        {
            // Matches the 460 s budget that update() counts down on screen 23.
            timeLeft = 460;
            levelScore = 0;

            for (int row = 0; row < 10; row++)
            {
                for (int col = 0; col < 10; col++)
                {
                    grid[row][col] = levelGrids[level][row][col];
                }
            }
        }

        flowerCount = 0;
        sevenCount = 0;
        eightCount = 0;
        remainingTiles = 0;

        // Recounted from the grid each time, so these counts always start consistent with the grid
        // that hitTile then edits.
        for (int row = 0; row < 10; row++)
        {
            for (int col = 0; col < 10; col++)
            {
                if (grid[row][col] > 3)
                {
                    remainingTiles++;
                }

                if (grid[row][col] == 6)
                {
                    flowerCount++;
                }

                if (grid[row][col] == 7)
                {
                    sevenCount++;
                }

                if (grid[row][col] == 8)
                {
                    eightCount++;
                }
            }
        }

        wallLeft = true;
        wallRight = true;
        wallTop = true;
        smashTicks = 0;
        // Restarts the clock of the round. On the time-up retry, timeLeft is set to 460 by the
        // caller before this runs.
        elapsedTime = 0;
        // Both a new level and a time-up retry go through "get ready", which clears ants and
        // sparks and resets the trail.
        Assets.requestStage(22);
    }

    // =====================================================================
    //  Level data loading
    // =====================================================================

    /**
     * Load all 60 level grids from the a_stg.txt resource file.
     * Each level is 10 rows of 10 tile characters, each row followed by two bytes,
     * and the level ends with a line ending in a newline.
     */
    public static void loadLevels()
    {
        // Each level is 10 rows. Every row is 10 code characters followed by 2 skipped bytes, and
        // the level ends by skipping bytes through the next newline (10).
        Class cls = EtchASketch.instance.getClass();
        InputStream is = cls.getResourceAsStream("a_stg.txt");
        DataInputStream dis = new DataInputStream(is);

        int level = 0;

        try
        {
            // Any exception, including end of stream, stops loading. The levels not yet read keep
            // all-zero cells.
            while (level < 60)
            {
                for (int row = 0; row < 10; row++)
                {
                    for (int col = 0; col < 10; col++)
                    {
                        int tileCode = 0;
                        char readChar = (char) dis.readByte();

                        // Compare character against the tile code table
                        while (tileCode < TILE_CODE_COUNT)
                        {
                            if (readChar == TILE_CODES[tileCode])
                            {
                                break;
                            }

                            tileCode++;
                        }

                        // tileCode is now 0-16 (or 17 if unrecognized char)
                        levelGrids[level][row][col] = (byte) tileCode;
                    }

                    // Skip the two bytes after each row
                    dis.readShort();
                }

                // Skip up to and including the next newline
                while (true)
                {
                    // Skips every remaining byte up to and including the newline. Without a
                    // newline this reads until the stream ends and throws.
                    byte b = dis.readByte();

                    if (b == 10)
                    {
                        break;
                    }
                }

                level++;
            }
        }
        catch (Exception ex)
        {
            // Ignore parsing errors
        }

        try
        {
            is.close();
        }
        catch (Exception ex)
        {
            // Ignore close errors
        }
    }

    /**
     * Initialize (or re-initialize) the player's trail state.
     */
    private static void initTrail(int startX, int startY, int dir)
    {
        idleTicks = 0;
        // Head at index 1 and tail at index 0, both at the start point, so the first move has a
        // zero-length segment to extend.
        trailHead = 1;
        pathCount = 2;
        trailLength = 0;
        pathX[0] = (short) startX;
        pathY[0] = (short) startY;
        pathX[1] = (short) startX;
        pathY[1] = (short) startY;
        pathDir[0] = (byte) dir;
        // Default trail cap of 36. Sparks of kind 2 and 5 change it to 60 and 20.
        maxTrail = 12 * 3;

        if (Assets.stage == 40)
        {
            // Bonus stage: start moving in the first room's direction
            moveSpeed = 6;
            currentDir = (byte) dir;
            lastDir = (byte) dir;
            roomIndex = 0;
        }
        else
        {
            moveSpeed = 6;
            // 112 is the "no direction" code, which updatePlayer and drawTrail test for.
            currentDir = 112; // No direction (stationary)
        }
    }

    // =====================================================================
    //  Enemy (ant) spawning and behavior
    // =====================================================================

    /**
     * Spawn a new enemy ant at (64, 97).
     *
     * @param active If true, moves down-right.
     *               If false, moves up with a random horizontal direction.
     */
    private static void spawnEnemy(boolean active)
    {
        // At most 3 ants. When all slots are in use the call does nothing and enemyCount does not
        // change.
        int slot = 0;

        // Find the first inactive slot
        while (slot < 3 && enemyAlive[slot])
        {
            slot++;
        }

        if (slot < 3)
        {
            enemyAlive[slot] = true;
            enemyX[slot] = 64;
            enemyY[slot] = 97;

            if (active)
            {
                enemyDx[slot] = 3;
                enemyDy[slot] = 3;
            }
            else
            {
                // Ants spawned by a spark move upward at full speed, left or right with even
                // chance.
                enemyDx[slot] = GameCanvas.randomInt(2) == 0 ? 3 : -3;
                enemyDy[slot] = -3;
            }

            enemyTimer[slot] = turnInterval;
            // Ten ticks of delay before the ant moves. While the count is odd the ant is hidden,
            // which makes it flicker.
            enemyWait[slot] = 10;
            enemyStun[slot] = 0;
            // Kept equal to the number of living ants. When an ant falls off the bottom and this
            // drops to 0, the round is lost.
            enemyCount++;
        }
    }

    /**
     * Spawn a new spark (collectible) at the given location.
     * Kind 0 with a 1 in 12 chance, otherwise kind 2-4.
     */
    private static void spawnSpark(int x, int y)
    {
        int slot = 0;

        // Find the first inactive slot
        while (slot < 3 && sparkAlive[slot])
        {
            slot++;
        }

        if (slot < 3)
        {
            sparkX[slot] = x;
            sparkY[slot] = y;
            // The 0-511 range matches the & 511 wrap in updateSparks.
            sparkPhase[slot] = GameCanvas.randomInt(512);
            sparkAge[slot] = 0;
            sparkTicks[slot] = 0;
            sparkFade[slot] = 0;
            sparkClockwise[slot] = (GameCanvas.randomInt(2) == 0);
            sparkAlive[slot] = true;

            // Type selection
            if (GameCanvas.randomInt(12) == 0)
            {
                sparkKind[slot] = 0; // Extra life (rare)
            }
            else
            {
                sparkKind[slot] = (byte) (2 + GameCanvas.randomInt(3)); // Random power-up 2-4
            }
        }
    }

    /**
     * Randomly build the 15 connected rooms of the bonus stage,
     * alternating horizontal and vertical rooms.
     */
    private static void generateRooms()
    {
        // offsets[r] caps the cross-axis size of room r+1 at 7 + (offsets[r] - 8), which keeps the
        // next room narrower than the length of room r.
        short[] offsets = new short[20];
        byte[] retryCount = new byte[20];

        // Trail start point inside the first room
        int startX = 0, startY = 0;

        // Reset per-room retry counts
        for (int i = 0; i < 20; i++)
        {
            retryCount[i] = 0;
        }

        // Generate each room
        int room = 0;

        // Each room gets up to 4 tries. After that, the loop drops back one room and rebuilds it,
        // down to room 0 at the lowest.
        while (room < 15)
        {
            // If we've retried too much, go back one step
            while (retryCount[room] > 3)
            {
                retryCount[room] = 0;

                if (room > 0)
                {
                    room--;
                }
            }

            // First room: random type. Subsequent: alternate axis (with variation)
            if (room == 0)
            {
                roomType[room] = (byte) GameCanvas.randomInt(4);
            }
            else
            {
                // ((prev ^ 2) & 2) flips the axis bit: a room after a horizontal one is type 2 or
                // 3, and a room after a vertical one is type 0 or 1.
                roomType[room] = (byte) (((roomType[room - 1] ^ 2) & 2) + GameCanvas.randomInt(2));
            }

            int dim1, dim2;

            if (room == 0)
            {
                // First room: random size
                dim1 = 7 + GameCanvas.randomInt(23);
                // First room: width 7-29 across and length 50-99 along its axis, and offset =
                // min(length - 7, 30). For example, length 60 gives offset 30.
                dim2 = 50 + GameCanvas.randomInt(50);
                offsets[room] = (short) Math.min(dim2 - 7, 30);
            }
            else
            {
                dim1 = 7 + GameCanvas.randomInt(offsets[room - 1] - 7);

                if ((roomType[room - 1] & 2) == 0)
                {
                    // The length along the new axis is at least the previous room's size plus 14
                    // and less than 100. This needs the previous room's cross size to stay under
                    // 86 for the random range to be positive.
                    dim2 = roomH[room - 1] + 7 + 7 + GameCanvas.randomInt(100 - roomH[room - 1] - 7 - 7);
                    offsets[room] = (short) Math.min(dim2 - roomH[room - 1] - 7, 30);
                }
                else
                {
                    dim2 = roomW[room - 1] + 7 + 7 + GameCanvas.randomInt(100 - roomW[room - 1] - 7 - 7);
                    offsets[room] = (short) Math.min(dim2 - roomW[room - 1] - 7, 30);
                }
            }

            // The last room reaches past the screen edge
            if (room == 14)
            {
                // The last room is made 160 long so that it reaches past the 128x160 screen. It is
                // then clipped below.
                dim2 = 160;
            }

            // Position the room based on direction
            switch (roomType[room])
            {
            case 0: // Heading right
                roomW[room] = dim2;
                roomH[room] = dim1;

                if (room == 0)
                {
                    roomX[0] = 2; // Left edge
                    roomY[0] = 80 - dim1 / 2; // Vertically centered
                    startX = roomX[0] + 3;
                    startY = roomY[0] + dim1 / 2;
                }
                else
                {
                    // A rightward room starts at the previous room's left edge, so it overlaps it.
                    // Its Y is at the previous room's top when coming from an upward room,
                    // otherwise at its bottom.
                    roomX[room] = roomX[room - 1];

                    if (roomType[room - 1] == 2)
                    {
                        roomY[room] = roomY[room - 1]; // Aligned with previous
                    }
                    else
                    {
                        roomY[room] = roomY[room - 1] + roomH[room - 1] - dim1;
                    }
                }

                break;

            case 1: // Heading left
                roomW[room] = dim2;
                roomH[room] = dim1;

                if (room == 0)
                {
                    roomX[0] = 128 - dim2 - 2; // Right edge
                    roomY[0] = 80 - dim1 / 2; // Vertically centered
                    startX = roomX[0] + dim2 - 3;
                    startY = roomY[0] + dim1 / 2;
                }
                else
                {
                    // A leftward room ends at the previous room's right edge.
                    roomX[room] = roomX[room - 1] - dim2 + roomW[room - 1];

                    if (roomType[room - 1] == 2)
                    {
                        roomY[room] = roomY[room - 1]; // Aligned with previous
                    }
                    else
                    {
                        roomY[room] = roomY[room - 1] + roomH[room - 1] - dim1;
                    }
                }

                break;

            case 2: // Heading up from the bottom edge
                roomW[room] = dim1;
                roomH[room] = dim2;

                if (room == 0)
                {
                    roomX[0] = 64 - dim1 / 2; // Horizontally centered
                    roomY[0] = 160 - dim2 - 2; // Bottom edge
                    startX = roomX[0] + dim1 / 2;
                    startY = roomY[0] + dim2 - 3;
                }
                else
                {
                    // An upward room ends at the previous room's bottom.
                    roomY[room] = roomY[room - 1] - dim2 + roomH[room - 1];

                    if (roomType[room - 1] == 0)
                    {
                        roomX[room] = roomX[room - 1] + roomW[room - 1] - dim1; // Aligned right
                    }
                    else
                    {
                        roomX[room] = roomX[room - 1]; // Aligned left
                    }
                }

                break;

            case 3: // Heading down from the top edge
                roomW[room] = dim1;
                roomH[room] = dim2;

                if (room == 0)
                {
                    roomX[0] = 64 - dim1 / 2; // Horizontally centered
                    roomY[0] = 2; // Top edge
                    startX = roomX[0] + dim1 / 2;
                    startY = roomY[0] + 3;
                }
                else
                {
                    roomY[room] = roomY[room - 1];

                    if (roomType[room - 1] == 0)
                    {
                        roomX[room] = roomX[room - 1] + roomW[room - 1] - dim1; // Aligned right
                    }
                    else
                    {
                        roomX[room] = roomX[room - 1]; // Aligned left
                    }
                }

                break;
            }

            // Clip the last room to fit the screen
            if (room == 14)
            {
                // Only the edge the last room runs toward is clipped, to the 128x160 screen.
                if ((roomType[room] & 2) == 0)
                {
                    // Horizontal: clip left/right
                    if (roomX[room] < 0)
                    {
                        roomW[room] = roomX[room] + roomW[room];
                        roomX[room] = 0;
                    }
                    else if (roomX[room] + roomW[room] >= 128)
                    {
                        roomW[room] -= roomX[room] + roomW[room] - 128;
                    }
                }
                else
                {
                    // Vertical: clip top/bottom
                    if (roomY[room] < 0)
                    {
                        roomH[room] = roomY[room] + roomH[room];
                        roomY[room] = 0;
                    }
                    else if (roomY[room] + roomH[room] >= 160)
                    {
                        roomH[room] -= roomY[room] + roomH[room] - 160;
                    }
                }
            }

            // Validate: check bounds
            retryCount[room]++;

            byte valid = 1;

            // Middle rooms must stay inside the play area
            if (room < 14 && room > 0)
            {
                // Middle rooms must stay inside the rectangle from (6, 6) to (121, 153) counting
                // their 2-pixel border margins. The first and last rooms are exempt.
                if (roomX[room] + 2 < 8 || roomY[room] + 2 < 8 || roomX[room] + roomW[room] - 2 >= 120 || roomY[room] + roomH[room] - 2 >= 152)
                {
                    valid = 0;
                }
            }

            // Must not come near earlier rooms (except the previous one)
            if (valid != 0)
            {
                // The previous room is skipped on purpose, since consecutive rooms overlap where
                // they join. Every earlier room must be at least 5 pixels away.
                for (int other = 0; other < room - 1; other++)
                {
                    if (roomX[room] + roomW[room] + 4 >= roomX[other] && roomX[room] - 4 <= roomX[other] + roomW[other] && roomY[room] + roomH[room] + 4 >= roomY[other] && roomY[room] - 4 <= roomY[other] + roomH[other])
                    {
                        valid = 0;
                    }
                }
            }

            // If valid, proceed to the next room
            if (valid != 0)
            {
                room++;
            }
        }

        // Calculate target path length (total room length / 6)
        targetLength = 0;

        for (int i = 0; i < 15; i++)
        {
            if ((roomType[i] & 2) == 0)
            {
                targetLength += roomW[i];
            }
            else
            {
                targetLength += roomH[i];
            }
        }

        // The path budget is the sum of every room's length along its axis, divided by 6, the base
        // speed. For example, a total of 900 gives 150 ticks.
        targetLength /= 6;
        remainingPath = targetLength;

        // Start drawing trail from the designated start position
        initTrail(startX, startY, roomType[0]);
    }

    // =====================================================================
    //  Menu
    // =====================================================================

    /**
     * Show a menu with the given text lines, centered vertically.
     */
    public static void showMenu(short[][] messages)
    {
        // Centered at x = 64. The top is chosen so that n lines of font 0 are vertically centered
        // on the 160-pixel screen.
        Reel.setup(messages,
                (short) 64,
                (short) ((160 - messages.length * SpriteSheet.lineHeights[0]) / 2),
                0,
                messages.length,
                0x5,
                0,
                0, 0,
                1,
                0, 0, 0);
    }

    // =====================================================================
    //  Per-tick update
    // =====================================================================

    /**
     * Main update tick for the stage system.
     */
    public static void update()
    {
        // Key 6 opens the pause menu during play. When any overlay is shown, key 6 instead closes
        // it and adds the paused time back.
        if (phase == 0)
        {
            if (GameCanvas.consumeKey((byte) 6, false))
            {
                pause();
                GameCanvas.clearKeyState();
            }
        }
        else if (GameCanvas.consumeKey((byte) 6, true))
        {
            phase = 0;
            Assets.pausedTime += System.currentTimeMillis() - phaseStart;
        }
        else if (phase == 1)
        {
            // Pause menu: act once an option is chosen
            Reel.update();

            if (Reel.stopped)
            {
                switch (Reel.cursor)
                {
                case 0: // Continue/Resume
                    phase = 0;
                    Assets.pausedTime += System.currentTimeMillis() - phaseStart;
                    break;

                case 1: // Exit to menu
                    phase = 2;
                    // The exit confirm is not flipped, so the right option confirms.
                    showConfirm(131, 75, 0, 0, false, true, 0, 255);
                    break;

                default:
                    // Any other cursor value reopens the menu instead of acting.
                    Reel.stopped = false;
                    break;
                }
            }
        }
        else if (phase == 2)
        {
            updateConfirm();

            if (cancelPressed)
            {
                // Cancel: go back to normal play
                phase = 0;
                Assets.pausedTime += System.currentTimeMillis() - phaseStart;
            }
            else if (confirmPressed)
            {
                // Confirm: exit to main menu
                Background.nextScreen = 70;
                Assets.requestStage(100);
            }
        }

        // If not in normal play phase, don't continue
        if (phase != 0)
        {
            return;
        }

        switch (Assets.stage)
        {
        // ---- Next level ----
        case 21:
            if (level >= 60)
            {
                Assets.requestStage(30);
            }
            else
            {
                Assets.requestStage(22);
            }

            break;

        // ---- Get ready (wait then auto-advance to play) ----
        case 22:
            if (Assets.getElapsedTime() > 1200L)
            {
                Assets.requestStage(23);
            }

            break;

        // ---- Playing ----
        case 23:
            // Update timer
            timeLeft = (int) (460L - (Assets.getElapsedTime() + elapsedTime) / 1000L);

            if (timeLeft <= 0)
            {
                timeLeft = 0;
                Assets.requestStage(27);
            }

            // Process game logic
            updatePlayer();
            // The player moves first so that ants collide with this tick's trail.
            updateEnemies();
            updateSparks();

            // Check win condition
            if (remainingTiles <= 0)
            {
                Assets.requestStage(26);
            }

            break;

        // ---- All ants lost ----
        case 24:
            updateSparks();
            drainTrail();

            // Waits until the trail has drained and then 10 more ticks before retrying or ending.
            if (idleTicks > 10)
            {
                // If stars remain, retry
                if (stars > 0)
                {
                    stars--;
                    Assets.requestStage(22); // Reload level
                }
                else if (0 == (Background.options & 4))
                {
                    Assets.requestStage(31);
                }
                else
                {
                    Assets.requestStage(25);
                }
            }

            break;

        // ---- Game Over Wait (press to exit) ----
        case 25:
            updateSparks();

            // Leaves after 2.5 s, or on key 4 or 5 once 0.5 s have passed.
            if (Assets.getElapsedTime() > 2500L || (Assets.getElapsedTime() > 500L && (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true))))
            {
                if (0 != (Background.options & 4))
                {
                    Assets.requestStage(28);
                }
                else
                {
                    Background.nextScreen = 70;
                    Assets.requestStage(100);
                }
            }

            break;

        // ---- Level Clear (press to continue) ----
        case 26:
            updateSparks();

            // Keys are ignored for the first 1.5 s so that a held key does not skip the results.
            if (Assets.getElapsedTime() > 1500L && (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true)))
            {
                // Save best score
                if (levelScore > Background.tileLevelBest[level])
                {
                    Background.tileLevelBest[level] = levelScore;
                }

                if (0 != (Background.options & 4))
                {
                    Assets.requestStage(28);
                }
                else
                {
                    // Advance to next level
                    level++;
                    savedLevel = level;
                    savedStars = stars;
                    savedScore = score;

                    if (level > maxLevel)
                    {
                        maxLevel = level;
                    }

                    RecordStorage.save(1);

                    // Check if we've beaten all 60 levels
                    if (level >= 60)
                    {
                        Assets.requestStage(30);
                    }
                    else
                    {
                        // Every 5 levels: go to the bonus stage
                        if (level % 5 == 0)
                        {
                            Assets.requestStage(40);
                        }
                        else
                        {
                            Assets.requestStage(21);
                        }
                    }
                }
            }

            break;

        // ---- Time Up ----
        case 27:
            updateSparks();
            drainTrail();

            if (idleTicks > 30)
            {
                if (stars > 0)
                {
                    stars--;
                    // The grid is kept as it is (resetLevel(false)), and only the time and
                    // counters restart.
                    timeLeft = 460;
                    resetLevel(false);
                }
                else if (0 == (Background.options & 4))
                {
                    Assets.requestStage(31);
                }
                else
                {
                    Assets.requestStage(25);
                }
            }

            break;

        // ---- Replay Confirm ----
        case 28:
            if (Assets.getElapsedTime() > 500L)
            {
                updateConfirm();
            }

            if (confirmPressed)
            {
                Assets.requestStage(21);
            }
            else if (cancelPressed)
            {
                Background.nextScreen = 75;
                Assets.requestStage(100);
            }

            break;

        // ---- All levels cleared ----
        case 30:
            if (Assets.getElapsedTime() > 1500L && (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true)))
            {
                savedLevel = 0;
                RecordStorage.save(1);
                Background.nextScreen = 70;
                Assets.requestStage(100);
            }

            break;

        // ---- Continue Confirm ----
        case 31:
            if (Assets.getElapsedTime() > 500L)
            {
                updateConfirm();
            }

            if (confirmPressed)
            {
                Assets.requestStage(32);
            }
            else if (cancelPressed)
            {
                Assets.requestStage(25);
            }

            break;

        // ---- Second Confirm ----
        case 32:
            if (Assets.getElapsedTime() > 500L)
            {
                updateConfirm();
            }

            if (confirmPressed)
            {
                // Continuing costs half the score (integer division) and restores 3 stars.
                score /= 2;
                stars = 3;
                Assets.requestStage(21);
            }
            else if (cancelPressed)
            {
                // Declining the second confirm goes back to the first.
                Assets.requestStage(31);
            }

            break;

        // ---- Bonus stage intro ----
        case 40:
            if (Assets.getElapsedTime() > 1500L && (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true)))
            {
                Assets.requestStage(41);
            }

            break;

        // ---- Bonus stage path drawing ----
        case 41:
            updatePlayer();
            // One unit of the path budget is spent per tick, whatever the speed.
            remainingPath--;

            // The head may only move to an adjacent room; leaving both neighbours fails the stage.
            if (!isInRoom(roomIndex))
            {
                // Check neighbor rooms
                if (roomIndex > 0 && isInRoom(roomIndex - 1))
                {
                    roomIndex--;
                }
                else if (roomIndex < 14 && isInRoom(roomIndex + 1))
                {
                    roomIndex++;
                }
                else
                {
                    // Left the rooms: stage failed
                    Assets.requestStage(42);
                }
            }

            if (remainingPath <= 0)
            {
                remainingPath = 0;
                Assets.requestStage(42);
            }

            // Leaving the screen from one of the last rooms clears the stage
            if (roomIndex >= 13 && (pathX[trailHead] < 0 || pathX[trailHead] > 128 || pathY[trailHead] < 0 || pathY[trailHead] > 160))
            {
                Assets.requestStage(43);
            }

            break;

        // ---- Bonus stage failed ----
        case 42:
            drainTrail();

            if (idleTicks > 10)
            {
                Assets.requestStage(44);
            }

            break;

        // ---- Bonus stage cleared ----
        case 43:
            updatePlayer();

            if (Assets.updateCount >= 5)
            {
                scrollOffset += 8;

                if (scrollOffset > 0)
                {
                    scrollOffset = 0;
                }
            }

            if (scrollOffset >= 0 && (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true)))
            {
                if (0 != (Background.options & 1))
                {
                    Assets.requestStage(21);
                }
                else
                {
                    Assets.requestStage(1);
                }
            }

            break;

        // ---- Bonus stage failed message ----
        case 44:
            if (Assets.getElapsedTime() > 1500L && (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true)))
            {
                if (0 != (Background.options & 1))
                {
                    Assets.requestStage(21);
                }
                else
                {
                    Assets.requestStage(1);
                }
            }

            break;
        }
    }

    /**
     * Pause the stage game and show the menu.
     */
    public static void pause()
    {
        // No pause on the game over, confirm or all-cleared screens, which have their own key
        // handling.
        if (Assets.stage != 28 && Assets.stage != 30 && Assets.stage != 31 && Assets.stage != 32 && Assets.stage != 25)
        {
            phase = 1;
            showMenu(PAUSE_MENU);
            phaseStart = System.currentTimeMillis() - Assets.lagTime;
        }
    }

    // =====================================================================
    //  End of round
    // =====================================================================

    /** Shrink the trail at the end of a round and count ticks once it is gone. */
    private static void drainTrail()
    {
        if (trailLength > 0)
        {
            // Cuts up to 4 per tick while always leaving a length of at least 1. Once the length
            // is 1 or less, drainTrail counts idle ticks instead.
            shrinkTrail(Math.min(4, trailLength - 1));
        }

        if (trailLength <= 1)
        {
            idleTicks++;
        }
    }

    // =====================================================================
    //  Stage game logic — path drawing and collision
    // =====================================================================

    /**
     * Move the trail head from the direction keys and extend the trail.
     */
    private static void updatePlayer()
    {
        int speed = 0;

        int origX = pathX[trailHead];
        int origY = pathY[trailHead];
        // Check if we're in the final room (room index 14)
        int inFinalRoom = Assets.stage >= 41 && roomIndex == 14 ? 1 : 0;

        // Get current trail head position
        int posX = origX;
        int posY = origY;

        // Default to no movement
        if (Assets.stage < 40)
        {
            // Outside the bonus stage, the head moves only while a direction key is held. In the
            // bonus stage the direction persists.
            currentDir = 112;
        }

        // Base speed on the bonus stage
        if (Assets.stage == 41)
        {
            moveSpeed = 6;
        }

        // No input on the bonus stage cleared screen
        if (Assets.stage != 43)
        {
            // Skip straight to level clear when allowed
            if (Background.skipAllowed && GameCanvas.consumeKey((byte) 7, true))
            {
                Assets.requestStage(26);
                return;
            }

            // Direction input
            if (Assets.stage == 41 && GameCanvas.consumeKey((byte) 4, false))
            {
                // On the bonus stage, OK key = speed boost
                moveSpeed = 8;
            }
            else if (GameCanvas.consumeKey((byte) 3, false))
            {
                currentDir = 0; // Right
            }
            else if (GameCanvas.consumeKey((byte) 2, false))
            {
                currentDir = 1; // Left
            }
            else if (GameCanvas.consumeKey((byte) 1, false))
            {
                currentDir = 3; // Down
            }
            else if (GameCanvas.consumeKey((byte) 0, false))
            {
                currentDir = 2; // Up
            }
        }

        // Move based on current direction
        if (currentDir == 0)
        {
            // Right
            posX += moveSpeed;

            // Clamp at right wall (unless in final room)
            if (inFinalRoom == 0 && Assets.stage != 41 && posX >= 128 - 4)
            {
                posX = 128 - 5;
            }

            // The actual distance moved. It can be less than moveSpeed, or 0, after clamping, and
            // 0 adds nothing to the trail.
            speed = posX - origX;
        }
        else if (currentDir == 1)
        {
            // Left
            posX -= moveSpeed;

            // Clamp at left wall (unless in final room)
            if (inFinalRoom == 0 && Assets.stage != 41 && posX <= 4)
            {
                posX = 5;
            }

            speed = origX - posX;
        }
        else if (currentDir == 3)
        {
            // Down
            posY += moveSpeed;

            // Clamp at bottom wall (unless in final room)
            if (inFinalRoom == 0 && Assets.stage != 41 && posY >= 160 - 10)
            {
                posY = 160 - 11;
            }

            speed = posY - origY;
        }
        else if (currentDir == 2)
        {
            // Up
            posY -= moveSpeed;

            // Clamp at top wall (unless in final room)
            if (inFinalRoom == 0 && Assets.stage != 41 && posY <= 8 + 2)
            {
                posY = 8 + 3;
            }

            speed = origY - posY;
        }

        int oldLen = trailLength;

        // Add movement to trail
        if (currentDir != 112 && speed > 0)
        {
            lastDir = currentDir;

            // Check if direction changed (new corner)
            int prevIndex = (trailHead + 100 - 1) % 100;

            if (currentDir != pathDir[prevIndex])
            {
                // New waypoint
                pathDir[trailHead] = currentDir;
                trailHead++;

                if (trailHead >= 100)
                {
                    trailHead = 0;
                }

                pathCount++;
            }

            // Update current waypoint position
            pathX[trailHead] = (short) posX;
            pathY[trailHead] = (short) posY;
            // trailLength is the sum of all segment lengths, from tail to head.
            trailLength += speed;
        }

        // Shrink the trail by one each tick outside the bonus stage
        int shrink = 0;

        // Screens up to 40 shrink the trail by 1 each tick, so it follows the head. In the bonus
        // stage (41 and up) it only grows.
        if (Assets.stage <= 40)
        {
            if (trailLength > 1)
            {
                shrink = trailLength >= 2 ? 1 : trailLength - 1;
            }
        }

        // shrinkTrail also applies the maxTrail cap and rebuilds segmentLengths, so it must run
        // whenever the length changes.
        if (shrink != 0 || oldLen != trailLength)
        {
            shrinkTrail(shrink);
        }
    }

    // =====================================================================
    //  Trail shrinking — cutting the tail
    // =====================================================================

    /**
     * Shrink the trail by cutting pixels off its tail.
     * Segments that collapse completely are dropped.
     */
    private static void shrinkTrail(int lopAmount)
    {
        // Over the cap, the cut amount becomes the whole excess instead of the amount asked for.
        if (trailLength > maxTrail)
        {
            lopAmount = trailLength - maxTrail;
        }

        // Current tail position
        int endIndex = (trailHead - pathCount + 1 + 100) % 100;
        int startIndex = (endIndex + 1) % 100;

        trailLength -= lopAmount;

        // Shrink the tail segment
        do
        {
            switch (pathDir[endIndex])
            {
            case 0: // Segment heading right
            {
                int segLen = pathX[startIndex] - pathX[endIndex];

                if (segLen > lopAmount)
                {
                    pathX[endIndex] += lopAmount;
                    lopAmount = 0;
                }
                else
                {
                    // A segment no longer than the remaining cut is dropped whole. The next point
                    // becomes the tail and the loop continues with what is left.
                    lopAmount -= segLen;
                    pathCount--;
                }

                break;
            }

            case 1: // Segment heading left
            {
                int segLen = pathX[endIndex] - pathX[startIndex];

                if (segLen > lopAmount)
                {
                    pathX[endIndex] -= lopAmount;
                    lopAmount = 0;
                }
                else
                {
                    lopAmount -= segLen;
                    pathCount--;
                }

                break;
            }

            case 2: // Segment heading up
            {
                int segLen = pathY[endIndex] - pathY[startIndex];

                if (segLen > lopAmount)
                {
                    pathY[endIndex] -= lopAmount;
                    lopAmount = 0;
                }
                else
                {
                    lopAmount -= segLen;
                    pathCount--;
                }

                break;
            }

            case 3: // Segment heading down
            {
                int segLen = pathY[startIndex] - pathY[endIndex];

                if (segLen > lopAmount)
                {
                    pathY[endIndex] += lopAmount;
                    lopAmount = 0;
                }
                else
                {
                    lopAmount -= segLen;
                    pathCount--;
                }

                break;
            }
            }

            endIndex = startIndex;
            startIndex++;

            if (startIndex >= 100)
            {
                startIndex = 0;
            }
        }
        while (lopAmount > 0);

        // Recalculate cached segment lengths
        setTrailLength(trailLength);
    }

    /**
     * Recompute the trail segment length lookup table.
     * Divides the total trail length into 8 colored segments.
     */
    private static void setTrailLength(int length)
    {
        int prev = 0;
        trailLength = length;

        for (int seg = 0; seg < 8; seg++)
        {
            int mark = prev;
            // The split uses rounded-down cumulative marks so that the eight parts always add up
            // to the length. For example, 36 gives 4,5,4,5,4,5,4,5.
            prev = length * (seg + 1) / 8;
            segmentLengths[seg] = prev - mark;
        }
    }

    // =====================================================================
    //  Sparks (power-ups)
    // =====================================================================

    private static void updateSparks()
    {
        for (int slot = 0; slot < 3; slot++)
        {
            // A spark either flies (sparkFade 0) or plays its 14-tick pop-out before its slot is
            // freed.
            if (sparkAlive[slot])
            {
                // Animate fade-out if already started
                if (sparkFade[slot] > 0)
                {
                    sparkFade[slot]++;

                    if (sparkFade[slot] >= 15)
                    {
                        sparkAlive[slot] = false;
                    }
                }
                else
                {
                    // Fly along a curving path
                    sparkTicks[slot]++;

                    if (sparkClockwise[slot])
                    {
                        // The turn per tick shrinks by 1 every 30 ticks, so after 300 ticks the
                        // flight is straight. The counter-clockwise form subtracts one step more.
                        sparkPhase[slot] = (sparkPhase[slot] + (10 - sparkTicks[slot] / 30)) & 511;
                    }
                    else
                    {
                        sparkPhase[slot] = (sparkPhase[slot] + (511 - (10 - sparkTicks[slot] / 30))) & 511;
                    }

                    sparkAge[slot]++;

                    // Calculate new screen position
                    sparkScreenX[slot] = sparkX[slot] + (SpriteSheet.spriteData[128 + sparkPhase[slot]] * sparkAge[slot] >> 14);
                    sparkScreenY[slot] = sparkY[slot] + (SpriteSheet.spriteData[sparkPhase[slot]] * sparkAge[slot] >> 14);

                    // Remove when off screen with margin
                    if (sparkScreenY[slot] + 3 < 0 || sparkScreenY[slot] - 3 > 160 || sparkScreenX[slot] + 3 < 0 || sparkScreenX[slot] - 3 > 128)
                    {
                        sparkAlive[slot] = false;
                    }

                    // Check collision with trail head
                    if (Assets.stage == 23)
                    {
                        short headX = pathX[trailHead];
                        short headY = pathY[trailHead];

                        // Overlap of two 7x7 boxes around the spark and the trail head.
                        if (sparkScreenY[slot] + 3 >= headY - 3 && sparkScreenY[slot] - 3 <= headY + 3 && sparkScreenX[slot] + 3 >= headX - 3 && sparkScreenX[slot] - 3 <= headX + 3)
                        {
                            switch (sparkKind[slot])
                            {
                            case 0: // Extra life
                                stars++;
                                break;

                            case 1: // Reset ant speeds to full
                            {
                                for (int e2 = 0; e2 < 3; e2++)
                                {
                                    if (!enemyAlive[e2])
                                    {
                                        continue;
                                    }

                                    if (enemyDx[e2] > 0)
                                    {
                                        enemyDx[e2] = 3;
                                    }

                                    if (enemyDx[e2] < 0)
                                    {
                                        enemyDx[e2] = -3;
                                    }

                                    if (enemyDy[e2] > 0)
                                    {
                                        enemyDy[e2] = 3;
                                    }

                                    if (enemyDy[e2] < 0)
                                    {
                                        enemyDy[e2] = -3;
                                    }

                                    enemyTimer[e2] = turnInterval;
                                }

                                break;
                            }

                            case 2: // Longer trail
                                maxTrail = 60;
                                break;

                            case 3: // Ants smash through tiles for a while
                                smashTicks = 80;
                                break;

                            case 4: // Extra ant (up to 3)
                                spawnEnemy(false);
                                break;

                            case 5: // Shorter trail
                                maxTrail = 20;
                                break;
                            }

                            // Start the pop-out animation
                            sparkFade[slot] = 1;
                        }
                    }
                }
            }
        }
    }

    private static void updateEnemies()
    {
        // Update power-up timer
        if (smashTicks > 0)
        {
            // Counted down before the ants move, so the power-up ends on the tick it reaches 0.
            smashTicks--;
        }

        // Process each ant
        for (int slot = 0; slot < 3; slot++)
        {
            if (!enemyAlive[slot])
            {
                continue;
            }

            // Remove below bottom of screen
            if (enemyY[slot] - 2 > 160)
            {
                enemyAlive[slot] = false;
                enemyCount--;

                if (enemyCount <= 0)
                {
                    Assets.requestStage(24); // All ants lost
                }
            }
            else if (enemyWait[slot] > 0)
            {
                // Wait before appearing (spawn delay)
                enemyWait[slot]--;
            }
            else if (enemyStun[slot] > 0)
            {
                enemyStun[slot]--;
            }
            else
            {
                int collision = 0;

                // Update speed-up timer
                enemyTimer[slot]--;

                // Every turnInterval active ticks, each speed part that is not 0 grows by 1 toward
                // ±3.
                if (enemyTimer[slot] <= 0)
                {
                    // Speed up towards 3 and reset the timer
                    if (enemyDx[slot] > 0 && enemyDx[slot] < 3)
                    {
                        enemyDx[slot]++;
                    }

                    if (enemyDx[slot] < 0 && enemyDx[slot] > -3)
                    {
                        enemyDx[slot]--;
                    }

                    if (enemyDy[slot] > 0 && enemyDy[slot] < 3)
                    {
                        enemyDy[slot]++;
                    }

                    if (enemyDy[slot] < 0 && enemyDy[slot] > -3)
                    {
                        enemyDy[slot]--;
                    }

                    enemyTimer[slot] = turnInterval;
                }

                // Move ant
                enemyX[slot] += enemyDx[slot];
                enemyY[slot] += enemyDy[slot];

                // Position after the move, before any push-back
                int nextX = enemyX[slot];
                int nextY = enemyY[slot];
                // One check per live segment, pathCount - 1 in all, starting from the tail.
                int distance = pathCount - 1;

                // Check collision with the trail segments
                // (4 cases based on movement sign)
                if (enemyDx[slot] >= 0 && enemyDy[slot] >= 0)
                {
                    // Moving down-right: check below and right of the ant
                    int pathIdx = (trailHead - pathCount + 1 + 100) % 100;
                    int endIdx = (pathIdx + 1) % 100;

                    for (; distance > 0; distance--)
                    {
                        if ((pathDir[pathIdx] & 2) == 0)
                        {
                            // Horizontal segment
                            int minX, maxX;

                            if (pathDir[pathIdx] == 0) // Path going right: start left
                            {
                                minX = pathX[pathIdx];
                                maxX = pathX[endIdx];
                            }
                            else // Path going left: end to start
                            {
                                minX = pathX[endIdx];
                                maxX = pathX[pathIdx];
                            }

                            // Collision: path below enemy center
                            if (pathY[pathIdx] >= nextY && pathY[pathIdx] <= enemyY[slot] + 2 && enemyX[slot] + 2 >= minX && nextX - 2 <= maxX)
                            {
                                collision |= 8; // Bottom collision
                                enemyY[slot] = pathY[pathIdx] - 2;
                            }
                        }
                        else if ((pathDir[pathIdx] & 2) == 2)
                        {
                            // Vertical segment
                            int minY, maxY;

                            if (pathDir[pathIdx] == 3) // Path going down: start top
                            {
                                minY = pathY[pathIdx];
                                maxY = pathY[endIdx];
                            }
                            else // Path going up: end to start
                            {
                                minY = pathY[endIdx];
                                maxY = pathY[pathIdx];
                            }

                            // Collision: path right of enemy center
                            if (pathX[pathIdx] >= nextX && pathX[pathIdx] <= enemyX[slot] + 2 && enemyY[slot] + 2 >= minY && nextY - 2 <= maxY)
                            {
                                collision |= 1; // Right collision
                                enemyX[slot] = pathX[pathIdx] - 2;
                            }
                        }

                        // Advance to next path segment
                        pathIdx = endIdx;
                        endIdx++;

                        if (endIdx >= 100)
                        {
                            endIdx = 0;
                        }
                    }
                }
                else if (enemyDx[slot] <= 0 && enemyDy[slot] >= 0)
                {
                    // Moving down-left: check below and left of the ant
                    int pathIdx = (trailHead - pathCount + 1 + 100) % 100;
                    int endIdx = (pathIdx + 1) % 100;

                    for (; distance > 0; distance--)
                    {
                        if ((pathDir[pathIdx] & 2) == 2)
                        {
                            // Vertical segment (left side check)
                            int minY, maxY;

                            if (pathDir[pathIdx] == 3)
                            {
                                minY = pathY[pathIdx];
                                maxY = pathY[endIdx];
                            }
                            else
                            {
                                minY = pathY[endIdx];
                                maxY = pathY[pathIdx];
                            }

                            // Collision: path left of enemy center
                            if (pathX[pathIdx] >= enemyX[slot] - 2 && pathX[pathIdx] <= nextX && enemyY[slot] + 2 >= minY && nextY - 2 <= maxY)
                            {
                                collision |= 2; // Left collision
                                enemyX[slot] = pathX[pathIdx] + 2;
                            }
                        }
                        else if ((pathDir[pathIdx] & 2) == 0)
                        {
                            // Horizontal segment (bottom side check)
                            int minX, maxX;

                            if (pathDir[pathIdx] == 0)
                            {
                                minX = pathX[pathIdx];
                                maxX = pathX[endIdx];
                            }
                            else
                            {
                                minX = pathX[endIdx];
                                maxX = pathX[pathIdx];
                            }

                            // Collision: path below enemy center
                            if (pathY[pathIdx] >= nextY && pathY[pathIdx] <= enemyY[slot] + 2 && nextX + 2 >= minX && enemyX[slot] - 2 <= maxX)
                            {
                                collision |= 8; // Bottom collision
                                enemyY[slot] = pathY[pathIdx] - 2;
                            }
                        }

                        pathIdx = endIdx;
                        endIdx++;

                        if (endIdx >= 100)
                        {
                            endIdx = 0;
                        }
                    }
                }
                else if (enemyDx[slot] <= 0 && enemyDy[slot] <= 0)
                {
                    // Moving up-left: check above and left of the ant
                    int pathIdx = (trailHead - pathCount + 1 + 100) % 100;
                    int endIdx = (pathIdx + 1) % 100;

                    for (; distance > 0; distance--)
                    {
                        if ((pathDir[pathIdx] & 2) == 0)
                        {
                            // Horizontal segment (top side)
                            int minX, maxX;

                            if (pathDir[pathIdx] == 0)
                            {
                                minX = pathX[pathIdx];
                                maxX = pathX[endIdx];
                            }
                            else
                            {
                                minX = pathX[endIdx];
                                maxX = pathX[pathIdx];
                            }

                            // Collision: path above enemy center
                            if (pathY[pathIdx] <= nextY && pathY[pathIdx] >= enemyY[slot] - 2 && nextX + 2 >= minX && enemyX[slot] - 2 <= maxX)
                            {
                                collision |= 4; // Top collision
                                enemyY[slot] = pathY[pathIdx] + 2;
                            }
                        }
                        else if ((pathDir[pathIdx] & 2) == 2)
                        {
                            // Vertical segment (left side)
                            int minY, maxY;

                            if (pathDir[pathIdx] == 3)
                            {
                                minY = pathY[pathIdx];
                                maxY = pathY[endIdx];
                            }
                            else
                            {
                                minY = pathY[endIdx];
                                maxY = pathY[pathIdx];
                            }

                            // Collision: path left of enemy center
                            if (pathX[pathIdx] <= nextX && pathX[pathIdx] >= enemyX[slot] - 2 && nextY + 2 >= minY && enemyY[slot] - 2 <= maxY)
                            {
                                collision |= 2; // Left collision
                                enemyX[slot] = pathX[pathIdx] + 2;
                            }
                        }

                        pathIdx = endIdx;
                        endIdx++;

                        if (endIdx >= 100)
                        {
                            endIdx = 0;
                        }
                    }
                }
                else if (enemyDx[slot] >= 0 && enemyDy[slot] <= 0)
                {
                    // Moving up-right: check above and right of the ant
                    int pathIdx = (trailHead - pathCount + 1 + 100) % 100;
                    int endIdx = (pathIdx + 1) % 100;

                    for (; distance > 0; distance--)
                    {
                        if ((pathDir[pathIdx] & 2) == 2)
                        {
                            // Vertical segment (right side)
                            int minY, maxY;

                            if (pathDir[pathIdx] == 3)
                            {
                                minY = pathY[pathIdx];
                                maxY = pathY[endIdx];
                            }
                            else
                            {
                                minY = pathY[endIdx];
                                maxY = pathY[pathIdx];
                            }

                            // Collision: path right of enemy center
                            if (pathX[pathIdx] >= nextX && pathX[pathIdx] <= enemyX[slot] + 2 && nextY + 2 >= minY && enemyY[slot] - 2 <= maxY)
                            {
                                collision |= 1; // Right collision
                                enemyX[slot] = pathX[pathIdx] - 2;
                            }
                        }
                        else if ((pathDir[pathIdx] & 2) == 0)
                        {
                            // Horizontal segment (top side)
                            int minX, maxX;

                            if (pathDir[pathIdx] == 0)
                            {
                                minX = pathX[pathIdx];
                                maxX = pathX[endIdx];
                            }
                            else
                            {
                                minX = pathX[endIdx];
                                maxX = pathX[pathIdx];
                            }

                            // Collision: path above enemy center
                            if (pathY[pathIdx] <= nextY && pathY[pathIdx] >= enemyY[slot] - 2 && enemyX[slot] + 2 >= minX && nextX - 2 <= maxX)
                            {
                                collision |= 4; // Top collision
                                enemyY[slot] = pathY[pathIdx] + 2;
                            }
                        }

                        pathIdx = endIdx;
                        endIdx++;

                        if (endIdx >= 100)
                        {
                            endIdx = 0;
                        }
                    }
                }

                // Check wall collisions
                if (enemyDx[slot] > 0 && enemyX[slot] + 2 >= 128 - 4 && enemyY[slot] - 2 <= 160 - 10)
                {
                    enemyX[slot] = 128 - 4 - 3;
                    collision |= 1;
                }

                if (enemyDx[slot] < 0 && enemyX[slot] - 2 <= 4 && enemyY[slot] - 2 <= 160 - 10)
                {
                    enemyX[slot] = 4 + 3;
                    collision |= 2;
                }

                if (enemyDy[slot] < 0 && enemyY[slot] - 2 <= 8 + 2)
                {
                    enemyY[slot] = 8 + 5;
                    collision |= 4;
                }

                // Trail and wall bounces only, kept so that the power-up can drop the tile bounces
                // added below.
                int savedCollision = collision;

                // Bounding box of the movement for the tile check
                int leftX, leftX2, rightX, rightX2;
                int topY, topY2, bottomY, bottomY2;

                if (nextX < enemyX[slot])
                {
                    leftX = enemyX[slot] - 2;
                    leftX2 = enemyX[slot] - 2;
                    rightX = nextX + 2;
                    rightX2 = nextX + 2;
                }
                else
                {
                    leftX = nextX - 2;
                    leftX2 = nextX - 2;
                    rightX = enemyX[slot] + 2;
                    rightX2 = enemyX[slot] + 2;
                }

                if (nextY < enemyY[slot])
                {
                    topY = enemyY[slot] - 2;
                    topY2 = enemyY[slot] - 2;
                    bottomY = nextY + 2;
                    bottomY2 = nextY + 2;
                }
                else
                {
                    topY = nextY - 2;
                    topY2 = nextY - 2;
                    bottomY = enemyY[slot] + 2;
                    bottomY2 = enemyY[slot] + 2;
                }

                // Convert to grid coordinates
                leftX = (leftX - 4) / 12;
                topY = (topY - 10) / 7;
                rightX = (rightX - 4) / 12;
                topY2 = (topY2 - 10) / 7;
                leftX2 = (leftX2 - 4) / 12;
                bottomY = (bottomY - 10) / 7;
                rightX2 = (rightX2 - 4) / 12;
                bottomY2 = (bottomY2 - 10) / 7;

                // Check the tiles the box spans
                if (leftX != rightX2 || topY != bottomY2)
                {
                    if (leftX == rightX)
                    {
                        // Single column: check top and bottom edges
                        collision |= checkColumnHit(slot, leftX2, topY, bottomY);
                    }
                    else if (topY == bottomY)
                    {
                        // Single row: check left and right edges
                        collision |= checkRowHit(slot, leftX, rightX2, topY2);
                    }
                    else
                    {
                        // Multiple columns/rows: check based on direction
                        boolean horizontalHit = false;
                        boolean verticalHit = false;

                        if (enemyDx[slot] < 0)
                        {
                            int hit = checkColumnHit(slot, rightX2, topY2, bottomY2);
                            collision |= hit;
                            horizontalHit = hit == 0;
                        }
                        else
                        {
                            int hit = checkColumnHit(slot, leftX2, topY, bottomY);
                            collision |= hit;
                            horizontalHit = hit == 0;
                        }

                        if (enemyDy[slot] < 0)
                        {
                            int hit = checkRowHit(slot, leftX2, rightX2, bottomY);
                            collision |= hit;
                            verticalHit = horizontalHit && hit == 0;
                        }
                        else
                        {
                            int hit = checkRowHit(slot, leftX, rightX, topY);
                            collision |= hit;
                            verticalHit = horizontalHit && hit == 0;
                        }

                        // If nothing was hit so far, check the other row
                        if (enemyDy[slot] < 0)
                        {
                            int hit = checkRowHit(slot, leftX, rightX, topY);

                            if (verticalHit && hit != 0)
                            {
                                collision = hit | 4;
                            }
                        }
                        else
                        {
                            int hit = checkRowHit(slot, leftX2, rightX2, bottomY);

                            if (verticalHit && hit != 0)
                            {
                                collision |= hit | 8;
                            }
                        }
                    }
                }

                // With the power-up, tiles do not bounce the ant
                if (smashTicks > 0)
                {
                    collision = savedCollision;
                }

                // Apply collision: reverse direction
                if ((collision & 12) != 0)
                {
                    enemyDy[slot] = -enemyDy[slot];
                }

                if ((collision & 3) != 0)
                {
                    enemyDx[slot] = -enemyDx[slot];
                }
            }
        }
    }

    /**
     * Check the tile in the given row on the side the ant moves to horizontally.
     *
     * @return Bit flags for collision side (2=left, 1=right)
     */
    private static int checkRowHit(int slot, int startCol, int endCol, int row)
    {
        int result = 0;

        // Bounds check
        if (row >= 10)
        {
            return 0;
        }

        if (enemyDx[slot] < 0)
        {
            // Moving left
            if (grid[row][startCol] > 1)
            {
                hitTile(row, startCol);
                result = 2;
            }
        }
        else
        {
            // Moving right
            if (grid[row][endCol] > 1)
            {
                hitTile(row, endCol);
                result = 1;
            }
        }

        return result;
    }

    /**
     * Check the tile in the given column on the side the ant moves to vertically.
     *
     * @return Bit flags for collision side (4=top, 8=bottom)
     */
    private static int checkColumnHit(int slot, int col, int startRow, int endRow)
    {
        int result = 0;

        // Bounds check
        if (startRow >= 10)
        {
            return 0;
        }

        if (enemyDy[slot] < 0)
        {
            // Moving up: check top side
            if (grid[startRow][col] > 1)
            {
                hitTile(startRow, col);
                result = 4;
            }
        }
        else
        {
            // Moving down: check bottom side
            if (endRow < 10 && grid[endRow][col] > 1)
            {
                hitTile(endRow, col);
                result = 8;
            }
        }

        return result;
    }

    /**
     * Handle a tile hit by an ant.
     *
     * @param row Grid row.
     * @param col Grid column.
     */
    private static void hitTile(int row, int col)
    {
        byte tile = grid[row][col];

        switch (tile)
        {
        // Tile codes 1 and 2 are not counted in remainingTiles, so removing them does not affect
        // clearing.
        case 2: // Toggle tile
        {
            if (smashTicks > 0)
            {
                grid[row][col] = 0;
                break;
            }

            // Pop animation
            spawnPopup(col, row, 12, 7, 0xFFFFFF);

            // Swap all tiles of code 1 and 2
            for (int y = 0; y < 10; y++)
            {
                for (int x = 0; x < 10; x++)
                {
                    switch (grid[y][x])
                    {
                    case 2:
                        grid[y][x] = 1;
                        break;

                    case 1:
                        grid[y][x] = 2;
                        break;
                    }
                }
            }

            break;
        }

        case 3: // Solid tile
        {
            if (smashTicks > 0)
            {
                grid[row][col] = 0;
                break;
            }

            // Pop animation
            spawnPopup(col, row, 12, 7, 0xFFFFFF);
            break;
        }

        case 4: // One-hit tiles
        case 9:
        case 11:
        case 13:
        case 15:
        {
            grid[row][col] = 0;

            // Score
            levelScore += 150;
            score += 150;

            // Remove one remaining tile
            remainingTiles--;

            // Chance to spawn a power-up
            if (GameCanvas.randomInt(100) < 45)
            {
                spawnSpark(4 + 6 + col * 12, 8 + 5 + row * 7);
            }

            break;
        }

        case 5: // Two-hit tiles: drop to the one-hit form
        case 10:
        case 12:
        case 14:
        case 16:
        {
            // With the power-up the tile is removed and counted off, but no score is given.
            if (smashTicks > 0)
            {
                // Power-up: destroy at once
                remainingTiles--;
                grid[row][col] = 0;
            }
            else
            {
                // Drops to the one-hit code just below it, for example 10 becomes 9.
                grid[row][col]--;
                spawnPopup(col, row, 12, 7, 0xFFFFFF);
            }

            break;
        }

        case 6: // Layered tile, breakable
        {
            grid[row][col] = 0;

            // Add score
            levelScore += 150;
            score += 150;

            remainingTiles--;
            flowerCount--;

            // Chance for power-up
            if (GameCanvas.randomInt(3) == 0)
            {
                spawnSpark(4 + 6 + col * 12, 8 + 5 + row * 7);
            }

            break;
        }

        case 7: // Layered tile, breakable only with the power-up
        {
            if (smashTicks > 0)
            {
                remainingTiles--;
                grid[row][col] = 0;
                sevenCount--;
            }
            else
            {
                spawnPopup(col, row, 12, 7, 0xFFFFFF);
            }

            break;
        }

        case 8: // Layered tile, breakable only with the power-up
        {
            if (smashTicks > 0)
            {
                remainingTiles--;
                grid[row][col] = 0;
                eightCount--;
            }
            else
            {
                spawnPopup(col, row, 12, 7, 0xFFFFFF);
            }

            break;
        }
        }

        // When no 7s are left, all 8s become 7s
        if (sevenCount <= 0)
        {
            sevenCount = 0;
            eightCount = 0;

            for (int y = 0; y < 10; y++)
            {
                for (int x = 0; x < 10; x++)
                {
                    if (grid[y][x] == 8)
                    {
                        grid[y][x] = 7;
                        sevenCount++;
                    }
                }
            }
        }

        // Once no 6 remains, the 7 and 8 layers each move down one step. This runs after the 7
        // check, so an 8 promoted above can become a 6 in the same hit.
        if (flowerCount <= 0)
        {
            flowerCount = 0;
            sevenCount = 0;
            eightCount = 0;

            // Change all remaining 8s to 7s and 7s to 6s
            for (int y = 0; y < 10; y++)
            {
                for (int x = 0; x < 10; x++)
                {
                    if (grid[y][x] == 8)
                    {
                        grid[y][x] = 7;
                        sevenCount++;
                    }
                    else if (grid[y][x] == 7)
                    {
                        grid[y][x] = 6;
                        flowerCount++;
                    }
                }
            }
        }
    }

    /**
     * Check if the current trail head position is inside the given room.
     */
    private static boolean isInRoom(int room)
    {
        return pathX[trailHead] >= roomX[room] && pathX[trailHead] <= roomX[room] + roomW[room] && pathY[trailHead] >= roomY[room] && pathY[trailHead] <= roomY[room] + roomH[room];
    }

    /**
     * Mark the sprites needed for the stage and the current level background.
     */
    private static void loadSprites()
    {
        SpriteSheet.clearNeeded();
        SpriteSheet.markNeeded(4);
        SpriteSheet.markNeeded(5);
        SpriteSheet.markNeeded(7);
        SpriteSheet.markNeeded(21);
        // The background sprite changes every 10 levels: sprite 60 + level / 10.
        SpriteSheet.markNeeded(SpriteSheet.spriteLayouts[60 + level / 10][0]);
    }

    // =====================================================================
    //  Painting
    // =====================================================================

    /**
     * Draw the game screen for the current frame.
     */
    public static void paint(Graphics g)
    {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        switch (Assets.stage)
        {
        // ---- Level screens ----
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 31:
        case 32:
        {
            // Draw background
            SpriteSheet.drawSprite(60 + level / 10, 0, 0, 0, 0);

            // Draw everything
            drawGrid();

            // The trail is hidden on game over.
            if (Assets.stage != 25)
            {
                drawTrail(g);
            }

            drawEnemies();
            drawSparks(g);
            drawWalls(g);

            if (Assets.stage != 26 && Assets.stage != 28 && Assets.stage != 25)
            {
                drawHud(g);
            }

            if (Assets.stage == 22)
            {
                // Get ready: show level number
                g.setColor(0xffff00);
                SpriteSheet.drawText(g, 0, Assets.primaryStrings[19] + (level + 1), 64, 76, 9, -1);
                SpriteSheet.drawText(g, 0, Assets.primaryStrings[21], 64, 84, 5, -1);

                if (phase == 0)
                {
                    Assets.drawIcons(-1, 136);
                }
                else
                {
                    Assets.drawIcons(132, 133);
                }
            }
            else if (Assets.stage == 25)
            {
                SpriteSheet.drawText(g, 0, Assets.primaryStrings[10], 64, 80, 17, -1);
                Assets.drawIcons(132, -1);
            }
            else if (Assets.stage == 26)
            {
                drawLevelClear(g);

                if (phase != 0)
                {
                    Assets.drawIcons(132, 133);
                }
                else
                {
                    Assets.drawIcons(132, 136);
                }
            }
            else if (Assets.stage == 27)
            {
                SpriteSheet.drawText(g, 0, Assets.primaryStrings[11], 64, 130, 5, -1);
                Assets.drawIcons(-1, 136);
            }
            else if (Assets.stage == 28)
            {
                drawConfirm(g);
                Assets.drawIcons(132, -1);
            }
            else if (Assets.stage == 31 || Assets.stage == 32)
            {
                drawConfirm(g);
                Assets.drawIcons(132, -1);
            }
            else if (phase != 0)
            {
                Assets.drawIcons(132, 133);
            }
            else
            {
                Assets.drawIcons(-1, 136);
            }

            break;
        }

        // ---- All levels cleared ----
        case 30:
        {
            // Background
            byte fontH = SpriteSheet.lineHeights[0];
            int y = 80 - fontH * 3;
            SpriteSheet.fillGradient(g, 0, 0, 128, 160, 0, 0, 0, 48, 48, 0xff, 16);
            SpriteSheet.drawText(g, 0, Assets.primaryStrings[158], 64, y, 0x105, -1);
            y += fontH * 2;
            SpriteSheet.drawText(g, 0, Assets.primaryStrings[159], 64, y, 5, -1);
            y += fontH;
            SpriteSheet.drawText(g, 0, Assets.primaryStrings[160], 64, y, 5, -1);
            SpriteSheet.drawText(g, 0, Assets.primaryStrings[68] + score, 64, y + fontH * 2, 0x105, -1);
            Assets.drawIcons(132, -1);
            break;
        }

        // ---- Bonus stage ----
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        {
            // Background color
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);

            if (0 != (Background.options & 1))
            {
                SpriteSheet.drawSprite(60 + level / 10, 0, 0, 0, 0);
            }
            else
            {
                // Outside the stage game, the background follows Gameplay.levelIndex instead
                // of the level.
                SpriteSheet.drawSprite(60 + (5 - Gameplay.levelIndex / 3) / 3 * 3, 0, 0, 0, 0);
            }

            drawRooms(g);
            drawTrail(g);
            drawRemainingPath(g);

            if (Assets.stage == 40)
            {
                // Intro text, blinking title
                if ((Assets.elapsedTicks & 3) >= 1)
                {
                    g.setColor(0xFFFFFF);
                }
                else
                {
                    g.setColor(0);
                }

                SpriteSheet.drawText(g, 0, Assets.primaryStrings[22], 64, 80 - SpriteSheet.lineHeights[0] * 3 / 2 - 10, 0x109, -1);
                SpriteSheet.drawText(g, 0, Assets.primaryStrings[23], 64, 70, 9, -1);
                SpriteSheet.drawText(g, 0, Assets.primaryStrings[24], 64, 82, 5, -1);
                SpriteSheet.drawText(g, 0, Assets.primaryStrings[25], 64, 80 + SpriteSheet.lineHeights[0] * 3 / 2, 5, -1);
            }
            else if (Assets.stage == 44)
            {
                // Failed message
                byte lineH = SpriteSheet.lineHeights[0];
                int gap = lineH - 3;
                int startY = (160 - gap * 3) / 2;
                SpriteSheet.drawText(g, 0, Assets.primaryStrings[73], 64, startY, 0x105, -1);
                SpriteSheet.drawText(g, 0, Assets.primaryStrings[74], 64, startY + gap * 2, 0x105, -1);
            }
            else if (Assets.stage == 43)
            {
                // Cleared: show the extra life
                byte lineH = SpriteSheet.lineHeights[0];
                int gap = lineH - 3;
                int startY = (160 - gap * 3) / 2;
                int displayCount = (0 != (Background.options & 1)) ? stars : Gameplay.lives;
                SpriteSheet.drawText(g, 0, Assets.primaryStrings[26], 64, startY, 0x105, -1);
                startY += gap * 2;

                // Icon row, with a second icon sliding in while scrollOffset < 0
                int iconY = startY + SpriteSheet.spriteLayouts[49][6] + (SpriteSheet.lineHeights[0] - SpriteSheet.spriteLayouts[49][4]) / 2;

                // The icon row blinks once it has settled. While sliding, the count shown is one
                // lower, until the new life arrives.
                if (scrollOffset < 0 || (Assets.elapsedTicks & 3) >= 1)
                {
                    SpriteSheet.drawSprite(49, 128 / 2 - 8, iconY, 0, 0);

                    if (scrollOffset < 0)
                    {
                        SpriteSheet.drawSprite(49 + (Assets.elapsedTicks & 1), 128 / 2 - 8 + scrollOffset, iconY, 0, 0);
                    }

                    SpriteSheet.drawText(g, 0, "X" + (scrollOffset < 0 ? displayCount - 1 : displayCount), 128 / 2 + 8, startY, 5, -1);
                }
            }

            // Soft keys
            if (phase == 0)
            {
                if (Assets.stage == 41 || Assets.stage == 42)
                {
                    Assets.drawIcons(-1, 136);
                }
                else
                {
                    Assets.drawIcons(132, 136);
                }
            }
            else
            {
                Assets.drawIcons(132, 133);
            }

            break;
        }
        }

        // Overlays are drawn last, on top of every screen.
        if (phase == 1)
        {
            // Draw pause menu
            drawPanel(g, (160 - (Reel.totalLength + 8)) / 2, Reel.totalLength + 8, 0, 255);
            Reel.draw(g, false);
        }
        else if (phase == 2)
        {
            // Draw confirmation box
            drawConfirm(g);
        }
    }

    /**
     * Draw the level clear screen with the time bonus and scores.
     */
    private static void drawLevelClear(Graphics g)
    {
        int textY;
        byte lineHeight = SpriteSheet.lineHeights[0];

        // Calculate total height and center it
        if (0 != (Background.options & 4))
        {
            // The no-total layout (bit 4) is one line shorter, so it starts lower.
            textY = (160 - lineHeight * 6 - SpriteSheet.lineHeights[0]) / 2;
        }
        else
        {
            textY = (160 - lineHeight * 8) / 2;
        }

        SpriteSheet.drawText(g, 0, Assets.primaryStrings[8], 64, textY, 0x105, -1);
        textY += lineHeight * 2;

        SpriteSheet.drawText(g, 0, Assets.primaryStrings[9], 64, textY, 0x105, -1);
        textY += lineHeight + 4;

        // Time bonus: seconds X 300
        SpriteSheet.drawTextAligned(g, 0, Assets.primaryStrings[29], 54, textY, 4, -1);
        SpriteSheet.drawTextAligned(g, 0, timeLeft + " X " + 300, 116, textY, 6, -1);
        textY += lineHeight * 2;

        // Level score
        SpriteSheet.drawText(g, 0, Assets.primaryStrings[67] + levelScore, 64, textY, 0x105, -1);
        textY += lineHeight * 2;

        // Total score
        if (0 == (Background.options & 4))
        {
            SpriteSheet.drawText(g, 0, Assets.primaryStrings[68] + score, 64, textY, 5, -1);
        }

        // Blinking indicator if the level best was beaten
        if (levelScore > levelBest && Assets.elapsedTicks % 6 > 1 && phase == 0)
        {
            SpriteSheet.drawText(g, 0, Assets.primaryStrings[69], 64, textY - lineHeight, 5, -1);
        }
    }

    /**
     * Draw the standard in-game HUD.
     */
    private static void drawHud(Graphics g)
    {
        // Popup effects
        drawPopups(g);

        // Time display, blinking in the last 30 seconds
        if (timeLeft > 30 || (Assets.elapsedTicks & 3) > 0)
        {
            SpriteSheet.drawTextAligned(g, 0, Assets.primaryStrings[29] + " " + timeLeft, 127, -1, 6, -1);
        }

        // Score display (level score or total score)
        if ((Background.options & 4) != 0)
        {
            SpriteSheet.drawTextAligned(g, 0, Assets.primaryStrings[71] + " " + levelScore, 50, -1, 4, -1);
        }
        else
        {
            SpriteSheet.drawTextAligned(g, 0, Assets.primaryStrings[71] + " " + score, 50, -1, 4, -1);
        }

        // Lives remaining
        g.setColor(0xffff00);

        for (int i = 0; i < stars; i++)
        {
            SpriteSheet.drawSprite(59, 15 + i * 10, 152, 0, 0);
        }

        if (Assets.stage != 31 && Assets.stage != 32 && phase == 0)
        {
            Assets.drawIcons(-1, 136);
        }
    }

    // =====================================================================
    //  Rendering
    // =====================================================================

    /** Draw the trail from tail to head and the cursor. */
    private static void drawTrail(Graphics g)
    {
        // Hidden once the trail has drained at the end of a round.
        if (idleTicks > 0)
        {
            return;
        }

        // Dark outline under the whole trail
        g.setColor(0);
        int outlineIndex = (trailHead - pathCount + 1 + 100) % 100;
        int outlineNext = (outlineIndex + 1) % 100;

        // First pass: a 3-pixel-wide black band under every segment. Second pass: the 1-pixel
        // trail in shades, from the tail (shade 7, grey) to the head (shade 0, white).
        while (outlineIndex != trailHead)
        {
            switch (pathDir[outlineIndex])
            {
            case 0:
                g.fillRect(pathX[outlineIndex] - 1, pathY[outlineIndex] - 1, pathX[outlineNext] - pathX[outlineIndex] + 2, 3);
                break;

            case 1:
                g.fillRect(pathX[outlineNext] - 1, pathY[outlineNext] - 1, pathX[outlineIndex] - pathX[outlineNext] + 3, 3);
                break;

            case 2:
                g.fillRect(pathX[outlineNext] - 1, pathY[outlineNext] - 1, 3, pathY[outlineIndex] - pathY[outlineNext] + 3);
                break;

            case 3:
                g.fillRect(pathX[outlineIndex] - 1, pathY[outlineIndex] - 1, 3, pathY[outlineNext] - pathY[outlineIndex] + 2);
                break;
            }

            outlineIndex = outlineNext;
            outlineNext++;

            if (outlineNext >= 100)
            {
                outlineNext = 0;
            }
        }

        int segIndex = (trailHead - pathCount + 1 + 100) % 100;
        int endIndex = (segIndex + 1) % 100;
        int segStartX = pathX[segIndex];
        int segStartY = pathY[segIndex];
        int shadeIndex = 7;
        int segLen = 0;

        switch (pathDir[segIndex])
        {
        case 0:
            segLen = pathX[endIndex] - pathX[segIndex];
            break;

        case 1:
            segLen = pathX[segIndex] - pathX[endIndex];
            break;

        case 3:
            segLen = pathY[endIndex] - pathY[segIndex];
            break;

        default:
            segLen = pathY[segIndex] - pathY[endIndex];
            break;
        }

        g.setColor(shadeColors[7]);
        int segRemaining = segmentLengths[7];

        while (segIndex != trailHead)
        {
            // Draw up to the end of the segment or of the current shade
            int drawLen;

            // Each step draws up to whichever ends first, the current shade run or the current
            // segment. Corners therefore carry a shade run across.
            if (segRemaining < segLen)
            {
                drawLen = segRemaining;
            }
            else
            {
                drawLen = segLen;
            }

            switch (pathDir[segIndex])
            {
            case 0:
                g.fillRect(segStartX, segStartY, drawLen + 1, 1);
                segStartX += drawLen;
                break;

            case 1:
                g.fillRect(segStartX - drawLen, segStartY, drawLen + 1, 1);
                segStartX -= drawLen;
                break;

            case 2:
                g.fillRect(segStartX, segStartY - drawLen, 1, drawLen + 1);
                segStartY -= drawLen;
                break;

            case 3:
                g.fillRect(segStartX, segStartY, 1, drawLen + 1);
                segStartY += drawLen;
                break;
            }

            if (segRemaining < segLen)
            {
                // Next shade
                segLen -= segRemaining;
                shadeIndex--;

                // Past shade 0 the color stays white, since segmentLengths cover the whole trail
                // exactly.
                if (shadeIndex >= 0)
                {
                    segRemaining = segmentLengths[shadeIndex];
                    g.setColor(shadeColors[shadeIndex]);
                }
            }
            else
            {
                // Next path segment
                segRemaining -= segLen;
                segIndex = endIndex;
                endIndex++;

                if (endIndex >= 100)
                {
                    endIndex = 0;
                }

                switch (pathDir[segIndex])
                {
                case 0:
                    segLen = pathX[endIndex] - pathX[segIndex];
                    break;

                case 1:
                    segLen = pathX[segIndex] - pathX[endIndex];
                    break;

                case 3:
                    segLen = pathY[endIndex] - pathY[segIndex];
                    break;

                default:
                    segLen = pathY[segIndex] - pathY[endIndex];
                    break;
                }
            }
        }

        // Draw the cursor on top
        int cursorAnim;

        if (currentDir == 112)
        {
            cursorAnim = 0;
        }
        else
        {
            cursorAnim = Assets.elapsedTicks & 1;
        }

        // Right uses sprites 49/50, left uses GameCanvas.imageP1/imageP2 drawn left and up of the
        // head, and vertical uses 51/52. The frame toggles with Assets.elapsedTicks only while
        // moving.
        if ((lastDir & 2) == 0)
        {
            if (lastDir == 0)
            {
                // Facing right
                SpriteSheet.drawSprite(49 + cursorAnim, pathX[trailHead], pathY[trailHead], 0, 0);
            }
            else if (lastDir == 1)
            {
                // Facing left: draw the separate images
                int curX = pathX[trailHead] - GameCanvas.imageP1.getWidth();
                int curY = pathY[trailHead] - GameCanvas.imageP1.getHeight();

                if (cursorAnim == 0)
                {
                    g.drawImage(GameCanvas.imageP1, curX + 5, curY + 2, Graphics.TOP | Graphics.LEFT);
                }
                else if (cursorAnim == 1)
                {
                    g.drawImage(GameCanvas.imageP2, curX + 5, curY + 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        else
        {
            // Facing up/down: vertical cursor
            SpriteSheet.drawSprite(51 + cursorAnim, pathX[trailHead], pathY[trailHead], 0, 0);
        }
    }

    /** Draw the walls and the animated bottom line. */
    private static void drawWalls(Graphics g)
    {
        g.setColor(0xFFFFFF);

        // Draw walls
        if (wallTop)
        {
            g.fillRect(4 - 2, 8, 128 - 4, 2);
        }

        if (wallLeft)
        {
            g.fillRect(4 - 2, 8, 2, 160 - 8 - 8);
        }

        if (wallRight)
        {
            g.fillRect(128 - 4, 8, 2, 160 - 8 - 8);
        }

        // Inner wall shade
        g.setColor(0xA0A0A0);

        if (wallTop)
        {
            g.fillRect(4 - 1, 8 + 1, 128 - 4 - 3, 1);
        }

        if (wallLeft)
        {
            g.fillRect(4 - 1, 8 + 1, 1, 160 - 8 - 8 - 1);
        }

        if (wallRight)
        {
            g.fillRect(128 - 4 + 1, 8, 1, 160 - 8 - 8);
        }

        // Animated bottom warning bar
        int barColor;

        // The bottom line pulses on a 16-tick cycle. The blend weight rises 0 to 224 over ticks
        // 0-7, then falls from 224 back to 0.
        if ((barColor = Assets.elapsedTicks & 0xf) < 8)
        {
            g.setColor(SpriteSheet.blendColor(0x404040, 0xFF4040, 32 * barColor));
        }
        else
        {
            g.setColor(SpriteSheet.blendColor(0x404040, 0xFF4040, 32 * (15 - barColor)));
        }

        g.fillRect(4, 160 - 10, 128 - 4 - 4, 1);
    }

    /** Draw the grid tiles with animation. */
    private static void drawGrid()
    {
        int y = 8 + 2;

        for (int row = 0; row < 10; row++)
        {
            int x = 4;

            for (int col = 0; col < 10; col++)
            {
                if (grid[row][col] != 0)
                {
                    if (grid[row][col] == 6)
                    {
                        // Animated tile
                        SpriteSheet.drawSprite(ANIM_BLINK[Assets.elapsedTicks / 2 & 3], x, y, 0, 0);
                    }
                    else
                    {
                        SpriteSheet.drawSprite(22 + grid[row][col], x, y, 0, 0);
                    }
                }

                x += 12;
            }

            y += 7;
        }
    }

    /** Draw all living ants. */
    private static void drawEnemies()
    {
        for (int slot = 0; slot < 3; slot++)
        {
            if (!enemyAlive[slot])
            {
                continue;
            }

            // Hidden on odd spawn-delay counts, which makes the ant flicker before it moves.
            if ((enemyWait[slot] & 1) != 0)
            {
                continue; // Flickering spawn animation
            }

            if (smashTicks > 0)
            {
                SpriteSheet.drawSprite(71, enemyX[slot], enemyY[slot], 0, 0); // Powered-up ant
            }
            else
            {
                SpriteSheet.drawSprite(70, enemyX[slot], enemyY[slot], 0, 0); // Normal ant
            }
        }
    }

    /** Draw the flying sparks and their pop-out texts. */
    private static void drawSparks(Graphics g)
    {
        for (int slot = 0; slot < 3; slot++)
        {
            if (sparkAlive[slot])
            {
                if (sparkFade[slot] == 0)
                {
                    // Normal flying spark
                    SpriteSheet.drawSprite(72 + sparkKind[slot], sparkScreenX[slot], sparkScreenY[slot], 0, 0);
                }
                else
                {
                    // Popping animation
                    g.setColor(GameCanvas.randomInt(1 << 24)); // Random flicker color
                    // The popping text rises 1 pixel per fade tick, in a new random color each
                    // frame.
                    SpriteSheet.drawText(g, 0, Assets.primaryStrings[12 + sparkKind[slot]], sparkScreenX[slot], sparkScreenY[slot] - sparkFade[slot], 9, -1);
                }
            }
        }
    }

    /** Draw the rooms of the bonus stage. */
    private static void drawRooms(Graphics g)
    {
        // Draw room borders
        g.setColor(0xFFA0A0);

        for (int i = 0; i < 15; i++)
        {
            g.drawRect(roomX[i] - 2, roomY[i] - 2, roomW[i] + 3, roomH[i] + 3);
            g.drawRect(roomX[i] - 1, roomY[i] - 1, roomW[i] + 1, roomH[i] + 1);
        }

        // Fill rooms
        for (int i = 0; i < 15; i++)
        {
            // Room 14 is filled with whatever color was set last, which is the 0xBB3030 set for
            // room 13.
            if (i < 14)
            {
                g.setColor(0xBB3030);
            }

            g.fillRect(roomX[i], roomY[i], roomW[i], roomH[i]);
        }

        // Mark the start of the first room
        g.setColor(0xFF6060);

        switch (roomType[0])
        {
        case 0:
            g.fillRect(roomX[0], roomY[0], 7, roomH[0]);
            break;

        case 1:
            g.fillRect(roomX[0] + roomW[0] - 7, roomY[0], 7, roomH[0]);
            break;

        case 2:
            g.fillRect(roomX[0], roomY[0] + roomH[0] - 7, roomW[0], 7);
            break;

        case 3:
            g.fillRect(roomX[0], roomY[0], roomW[0], 7);
            break;
        }

        // Mark the far end of the last room
        g.setColor(0x800000);

        switch (roomType[14])
        {
        case 0:
            g.fillRect(roomX[14] + roomW[14] - 7, roomY[14], 7, roomH[14]);
            break;

        case 1:
            g.fillRect(roomX[14], roomY[14], 7, roomH[14]);
            break;

        case 2:
            g.fillRect(roomX[14], roomY[14], roomW[14], 7);
            break;

        case 3:
            g.fillRect(roomX[14], roomY[14] + roomH[14] - 7, roomW[14], 7);
            break;
        }
    }

    /** Draw the remaining distance counter. */
    private static void drawRemainingPath(Graphics g)
    {
        g.setColor(0xFFFFFF);
        SpriteSheet.drawText(g, 0, Assets.primaryStrings[29] + " " + remainingPath, 0, 0, 4, -1);
    }

    // =====================================================================
    //  Popup effects
    // =====================================================================

    /**
     * Spawn a new popup rectangle effect on a grid cell.
     */
    private static void spawnPopup(int x, int y, int w, int h, int color)
    {
        // At most 5 popups. A hit with all 5 in use shows no popup.
        int slot = 0;
        boolean done = false;

        while (!done && slot < 5)
        {
            if (!popActive[slot])
            {
                done = true;
            }
            else
            {
                slot++;
            }
        }

        if (done)
        {
            popX[slot] = 4 + x * 12;
            popY[slot] = 8 + 2 + y * 7;
            popW[slot] = w;
            popH[slot] = h;
            popColor[slot] = color;
            popAge[slot] = 0;
            popActive[slot] = true;
        }
    }

    /** Update and draw all active popup effects. */
    private static void drawPopups(Graphics g)
    {
        for (int slot = 0; slot < 5; slot++)
        {
            if (!popActive[slot])
            {
                continue;
            }

            // Grows 1 pixel on each side per frame and is freed after 5 frames. The age advances
            // inside the draw call, so it follows the frame rate.
            byte age = popAge[slot];
            g.setColor(popColor[slot]);
            g.drawRect(popX[slot] - age, popY[slot] - age, popW[slot] + (age << 1) - 1, popH[slot] + (age << 1) - 1);
            popAge[slot]++;

            // Pop after 5 frames
            if (popAge[slot] >= 5)
            {
                popActive[slot] = false;
            }
        }
    }

    // =====================================================================
    //  Confirmation box — shared 2-option dialog
    // =====================================================================

    /**
     * Set up a confirmation box with a title and two options.
     *
     * @param titleText Text reference for the title.
     * @param midY Vertical center position.
     * @param fontA Font for title text.
     * @param fontB Font for option text.
     * @param flipLabels If true, swap the two option labels.
     * @param usePanel If true, draw gradient background panel.
     * @param panelColor Panel gradient start color.
     * @param panelColorTo Panel gradient end color.
     */
    public static void showConfirm(int titleText, int midY, int fontA, int fontB, boolean flipLabels, boolean usePanel, int panelColor, int panelColorTo)
    {
        confirmPressed = false;
        cancelPressed = false;
        menuSel = 0;
        menuFlip = flipLabels;
        menuTitleFont = fontA;
        menuOptionFont = fontB;

        // Format the title text
        textBuffer[0] = (short) titleText;

        byte lineCount = SpriteSheet.wrapText(textBuffer, Assets.primaryStrings, null, 118, menuTitleFont);
        int fontHeight = SpriteSheet.lineHeights[menuTitleFont];
        // Total height = lines * (fontHeight - 1) + 1. For example, 2 lines at height 12 give 23.
        int totalHeight = lineCount * (fontHeight - 1) + 1;

        // Calculate vertical layout
        menuTitleY = midY - (totalHeight + 16 + SpriteSheet.lineHeights[menuOptionFont]) / 2;
        menuOptionsY = menuTitleY + totalHeight + 16;
        menuPanelY = menuTitleY - 4;
        menuPanelH = 8 + totalHeight + 16 + SpriteSheet.lineHeights[menuOptionFont];

        // Panel parameters
        menuPanelOn = usePanel;

        if (menuPanelOn)
        {
            menuPanelColor = panelColor;
            menuPanelColorTo = panelColorTo;
        }
    }

    /** Handle one tick of the confirm box. */
    public static void updateConfirm()
    {
        // Once either flag is set, input is ignored until showConfirm clears both flags.
        if (!confirmPressed && !cancelPressed)
        {
            if (GameCanvas.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 5, true))
            {
                // With menuFlip the left option (0) confirms. Otherwise the right option (1)
                // confirms, matching the label swap in drawConfirm.
                if (menuFlip)
                {
                    if (menuSel == 0)
                    {
                        confirmPressed = true;
                    }
                    else
                    {
                        cancelPressed = true;
                    }
                }
                else
                {
                    if (menuSel == 1)
                    {
                        confirmPressed = true;
                    }
                    else
                    {
                        cancelPressed = true;
                    }
                }
            }
            else if (GameCanvas.consumeKey((byte) 2, true) || GameCanvas.consumeKey((byte) 3, true))
            {
                menuSel = 1 - menuSel;
            }
        }
    }

    /** Draw the confirmation box. */
    public static void drawConfirm(Graphics g)
    {
        // Draw background panel
        if (menuPanelOn)
        {
            drawPanel(g, menuPanelY, menuPanelH, menuPanelColor, menuPanelColorTo);
        }

        // Draw title
        SpriteSheet.drawTextLines(g, null, Assets.primaryStrings, null, 64, menuTitleY, 128 - 20, menuTitleFont, -1, SpriteSheet.lineHeights[menuTitleFont], 5, false);

        // Determine option positions
        // Text 40 and 41 are the two labels. They swap sides with menuFlip, so the confirming
        // label stays under the confirming choice.
        int option1Text = (menuFlip ? 41 : 40);
        int option2Text = (menuFlip ? 40 : 41);
        int option1X = 32;
        int option2X = 96;

        // Draw both options
        SpriteSheet.drawText(g, menuOptionFont, Assets.primaryStrings[option1Text], option1X, menuOptionsY, menuSel == 0 ? 0x105 : 5, -1);
        SpriteSheet.drawText(g, menuOptionFont, Assets.primaryStrings[option2Text], option2X, menuOptionsY, menuSel == 0 ? 5 : 0x105, -1);

        // Draw arrows beside the selected option
        int glowX = menuSel == 0 ? option1X : option2X;
        // The arrows sit 16 pixels either side of the selected label and move out by 0-3 pixels
        // with Assets.elapsedTicks.
        SpriteSheet.drawSprite(141, glowX - 16 - (Assets.elapsedTicks & 3), menuOptionsY + SpriteSheet.lineHeights[menuOptionFont] / 2 - 1, 0, 0);
        SpriteSheet.drawSprite(142, glowX + 16 + (Assets.elapsedTicks & 3), menuOptionsY + SpriteSheet.lineHeights[menuOptionFont] / 2 - 1, 0, 0);
    }

    // =====================================================================
    //  Gradient panel helper
    // =====================================================================

    /**
     * Draw a gradient background panel with edge lines.
     */
    public static void drawPanel(Graphics g, int y, int height, int colorFrom, int colorTo)
    {
        // Main gradient fill
        SpriteSheet.fillGradient(g, 0, y, 128, height, colorFrom >> 16 & 0xff, colorFrom >> 8 & 0xff, colorFrom & 0xff, colorTo >> 16 & 0xff, colorTo >> 8 & 0xff, colorTo & 0xff, 8);

        // White lines at the top and bottom edges
        g.setColor(0xFFFFFF);
        g.fillRect(0, y, 128, 1);
        // The bottom lines are drawn at y + height, one row past the gradient area.
        g.fillRect(0, y + height, 128, 1);

        // Dark lines just below them
        g.setColor(0x404040);
        g.fillRect(0, y + 1, 128, 1);
        g.fillRect(0, y + height + 1, 128, 1);
    }
}
