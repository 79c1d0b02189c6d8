/*
 * Runs a drawing mini-game over three stages that share static state. Stage 50 creates the 106×134
 * offscreen image if it is missing, loads record 3 and moves straight on to 51. Stage 51 lets the
 * player steer a cursor that lays down a path of up to 100 points in StageGame.pathX/pathY, with
 * StageGame.level as the index of the last point and one palette index per point. Stage 53 redraws
 * the saved path onto the buffer a few pixels per frame. enterState prepares each stage, update
 * reads keys and moves state forward, and paint draws the screen; in stage 53 paint also advances
 * the replay pen, so the replay speed depends on how often paint runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sketch mini-game: drawing a trail-point path (scenes 50/51), then replaying it (scene 53).
 *
 * Resolution: 106×134 offscreen, shown at offset (11,11) inside the 128×160 screen.
 * Two wobble sprites rotate as the cursor moves or the replay pen advances.
 */
public final class Sketch {

    // =====================================================================
    //  Offscreen image & graphics buffer
    // =====================================================================
    public static Image buffer;
    /**
     * Drawing context of buffer; reset, redrawTrail and the replay all draw through it, so it must
     * be non-null in stages 51 and 53, and stage 50 is the only place here that creates it.
     */
    public static Graphics bufferGraphics;

    // =====================================================================
    //  Replay-mode position / timing
    // =====================================================================
    public static int playbackIndex, segmentLength, remainingLength;
    /**
     * penX/penY hold the last replay pixel drawn, and dx/dy the full vector of the segment from
     * point playbackIndex to playbackIndex+1; segmentLength and remainingLength measure that
     * segment in pixels along its longer axis.
     */
    public static int penX, penY, dx, dy;
    /**
     * Pixels of path the replay advances per paint: 2 normally, 8 while key 4 or 5 is held, and 0
     * while paused.
     */
    public static int drawBudget;
    /**
     * saveSketch copies StageGame.level here before saving record 3, and entering stage 51 or 53
     * restores StageGame.level from it.
     */
    public static short savedPointCount;
    /**
     * Indexes from 0 to 511 that drawWobble reads sprite data with; adding 25 turns one way and
     * adding 487 (512 − 25) turns the other way by the same step.
     */
    public static int angleX, angleY;

    // =====================================================================
    //  Stored color / state
    // =====================================================================
    public static final int[] palette = { 0x000000, 0x4040FF, 0xFF0000, 0x008000 };
    /**
     * Index into palette given to each new point; the menu's row 1 sets it.
     */
    public static byte colorIndex;

    // =====================================================================
    //  Movement mode: 0 = move while a key is held, 1 = keys steer with momentum
    // =====================================================================
    public static int mode = 0;

    // =====================================================================
    //  Player state
    // =====================================================================
    public static boolean atStart;
    /**
     * lastDirection and moveState use one bit code: 1 means +x, 2 means −x, 8 means +y and 4 means
     * −y, and diagonals combine one x bit with one y bit. speed is the number of pixels the cursor
     * moves per frame and stays between 0 and 6.
     */
    public static byte lastDirection, moveState, speed;
    /**
     * Cursor position in buffer pixels, clamped to 0..105 and 0..133.
     */
    public static short cursorX, cursorY;
    /**
     * Counts frames spent moving the same way in mode 0; every 5 frames speed rises by 1.
     */
    public static short stepCounter;
    /**
     * Frames left during which input is ignored and paint shakes the picture; clearing the drawing
     * sets it to 5.
     */
    public static byte delayTimer;
    /**
     * 0 means drawing or replaying, 2 means the menu reel is open, 3 the clear dialog, 4 the exit
     * dialog, 5 the replay dialog, and 6 the paused replay.
     */
    public static int state;

    // =====================================================================
    //  Point-color & trail state
    // =====================================================================
    public static byte[] pointColors = new byte[100];

    // Movement transition table, indexed by current direction and pressed key
    public static final byte moveTable[][] = {
        { 1, 2, 4, 8,  5, 6, 9, 10 },
        { 1, 0, 5, 9,  5, 5, 9, 9 },
        { 0, 2, 6, 10, 6, 6, 10, 10 },
        null,
        { 5, 6, 4, 0,  5, 6, 5, 6 },
        { 1, 4, 4, 1,  5, 4, 1, 0 },
        { 4, 2, 4, 2,  4, 6, 0, 2 },
        null,
        { 9, 10, 0, 8,  9, 10, 9, 10 },
        { 1, 8, 1, 8,  1, 0, 9, 8 },
        { 8, 2, 2, 8,  0, 2, 8, 10 }
    };

    // Menu entries (string ids)
    public static final short[][] menuItems = { {129}, {36, 36, 36, 36}, {136, 137}, {37}, {34}, {38}, {39} };


    public static void enterState() {
        switch (Assets.stage) {
            case 50:
                // The image is created only when missing, so a drawing already in the buffer
                // survives a re-entry, while the exit path that nulls it makes the next entry
                // allocate a new one.
                if (buffer == null) {
                    buffer = Image.createImage(106, 134);
                    bufferGraphics = buffer.getGraphics();
                }
                RecordStorage.load(3);
                delayTimer = 0;
                Assets.requestStage(51);
                break;

            case 51:
                speed = 3;
                stepCounter = 0;
                moveState = 0;
                state = 0;
                // With no saved points the drawing starts fresh and the cursor is centred (53,67
                // is half of 106,134). Otherwise the cursor goes to the last point and the
                // direction of the last segment is restored, so moving on the same way extends
                // that point instead of adding a new one.
                StageGame.level = savedPointCount;
                if (StageGame.level == 0) {
                    reset();
                    cursorX = 53;
                    cursorY = 67;
                } else {
                    cursorX = StageGame.pathX[StageGame.level];
                    cursorY = StageGame.pathY[StageGame.level];
                    computeDirection();
                    redrawTrail(true);
                    atStart = false;
                }
                angleX = 384;
                angleY = 384;
                break;

            case 53:
                state = 0;
                StageGame.level = savedPointCount;
                playbackIndex = 0;
                // A segment's length is taken along x unless the x values are equal. Example:
                // (10,20) to (10,35) gives 15, and (10,20) to (18,12) gives 8.
                if (StageGame.pathX[0] == StageGame.pathX[1])
                    segmentLength = Math.abs(StageGame.pathY[0] - StageGame.pathY[1]);
                else
                    segmentLength = Math.abs(StageGame.pathX[0] - StageGame.pathX[1]);
                dx = StageGame.pathX[1] - StageGame.pathX[0];
                dy = StageGame.pathY[1] - StageGame.pathY[0];
                remainingLength = segmentLength;
                penX = StageGame.pathX[0];
                penY = StageGame.pathY[0];
                drawBudget = 2;

                // Replay starts on a blank gradient, so the earlier picture in the buffer is
                // wiped.
                bufferGraphics.setColor(0x000000);
                bufferGraphics.fillRect(0, 0, 106, 134);
                SpriteSheet.fillGradient(bufferGraphics, 0, 0, 106, 134,
                        223, 216, 201, 171, 155, 137, 20);
                break;
        }
    }

    /**
     * Clears the drawing: level 0, colour 0, and atStart true so the next press of key 4 fixes a
     * new first point. The buffer is repainted, and the cursor stays where it was.
     */
    private static void reset() {
        StageGame.level = 0;

        lastDirection = 0;
        atStart = true;
        colorIndex = 0;

        bufferGraphics.setColor(0x000000);
        bufferGraphics.fillRect(0, 0, 106, 134);
        SpriteSheet.fillGradient(bufferGraphics, 0, 0, 106, 134,
                223, 216, 201, 171, 155, 137, 20);
        moveState = 0;
    }


    public static void update() {
        // Key 6 is checked only while a menu or dialog is open, and it closes any of them except
        // the paused replay (state 6), where it is read but has no effect.
        if (state != 0 && GameCanvas.consumeKey((byte) 6, true) && state != 6)
            state = 0;

        switch (Assets.stage) {
            case 50:
                break;

            case 51:
                // Input pauses while the post-clear shake runs.
                if (delayTimer > 0) {
                    delayTimer--;
                    break;
                }

                // With a menu or dialog open, only that is updated and the cursor does not move.
                if (state != 0) {
                    Reel.update();
                    switch (state) {
                        case 2:
                            if (Reel.stopped) {
                                // Rows follow menuItems: rows 0 to 2 just close the menu, row 3
                                // asks to clear, row 4 asks to replay, row 5 saves at once, and
                                // row 6 asks to exit.
                                switch (Reel.cursor) {
                                    case 0: case 1: case 2:
                                        state = 0;
                                        break;
                                    case 3:
                                        StageGame.showConfirm(134, 80, 0, 0, true, true, 0, 255);
                                        state = 3;
                                        break;
                                    case 4:
                                        StageGame.showConfirm(138, 80, 0, 0, true, true, 0, 255);
                                        state = 5;
                                        break;
                                    case 5:
                                        state = 0;
                                        saveSketch();
                                        break;
                                    case 6:
                                        StageGame.showConfirm(135, 80, 0, 0, true, true, 0, 255);
                                        state = 4;
                                        break;
                                }
                            }
                            // Changing row 1 picks one of the four palette colours; changing row 2
                            // switches the movement mode and sets speed to 0, so momentum restarts
                            // from rest.
                            if (Reel.changed) {
                                switch (Reel.cursor) {
                                    case 1:
                                        colorIndex = (byte) Reel.frameIndices[Reel.cursor];
                                        break;
                                    case 2:
                                        mode = (Reel.frameIndices[Reel.cursor] == 0) ? 0 : 1;
                                        speed = 0;
                                        break;
                                }
                            }
                            break;

                        case 3:
                            StageGame.updateConfirm();
                            if (StageGame.cancelPressed)
                                state = 0;
                            else if (StageGame.confirmPressed) {
                                reset();
                                delayTimer = 5;
                                state = 0;
                            }
                            break;

                        case 4:
                            StageGame.updateConfirm();
                            // On the exit dialog, cancel leaves without saving and confirm saves
                            // first. Both drop the offscreen image and go to stage 70, and only
                            // cancel sets Assets.exiting.
                            if (StageGame.cancelPressed) {
                                Assets.exiting = true;
                                state = 0;
                                buffer = null;
                                bufferGraphics = null;
                                System.gc();
                                Runtime.getRuntime().gc();
                                Assets.requestStage(70);
                            } else if (StageGame.confirmPressed) {
                                saveSketch();
                                state = 0;
                                buffer = null;
                                bufferGraphics = null;
                                System.gc();
                                Runtime.getRuntime().gc();
                                Assets.requestStage(70);
                            }
                            break;

                        case 5:
                            StageGame.updateConfirm();
                            if (StageGame.cancelPressed)
                                state = 0;
                            else if (StageGame.confirmPressed) {
                                // Saving first makes savedPointCount match the current path,
                                // because stage 53 reads StageGame.level back from it.
                                saveSketch();
                                state = 0;
                                Assets.requestStage(53);
                            }
                            break;
                    }
                    break;
                }

                // Key 6 opens the menu with the reel rows preset to the current colour and mode.
                if (GameCanvas.consumeKey((byte) 6, true)) {
                    showMenu(menuItems);
                    Reel.setFrameIndex(1, colorIndex);
                    state = 2;
                    Reel.frameIndices[2] = (byte) (mode == 0 ? 0 : 1);
                } else if (GameCanvas.consumeKey((byte) 5, true)) {
                    // Key 5 undoes the last point: the trail is repainted in full, the cursor
                    // jumps to the new last point, and the direction is recomputed so the cursor
                    // can keep extending it. It does nothing before the first point is fixed or
                    // when only one point exists.
                    if (!atStart && StageGame.level > 0) {
                        StageGame.level--;
                        redrawTrail(true);
                        cursorX = StageGame.pathX[StageGame.level];
                        cursorY = StageGame.pathY[StageGame.level];
                        if (mode == 1)
                            speed = 0;
                        computeDirection();
                    }
                } else {
                    moveCursor();
                }
                break;

            case 53:
                if (state != 0) {
                    // While paused, the replay is frozen and key 4 or 5 returns to
                    // Background.returnStage.
                    if (state == 6) {
                        drawBudget = 0;
                        if (GameCanvas.consumeKey((byte) 4, true)
                        || GameCanvas.consumeKey((byte) 5, true)) {
                            Assets.requestStage(Background.returnStage);
                            break;
                        }
                    }
                } else if (GameCanvas.consumeKey((byte) 6, true)) {
                    state = 6;
                } else if (playbackIndex == StageGame.level) {
                    if (drawBudget == 8) {
                        drawBudget = 2;
                        GameCanvas.clearKeyState();
                    } else if (GameCanvas.consumeKey((byte) 4, true)
                            || GameCanvas.consumeKey((byte) 5, true)) {
                        Assets.requestStage(Background.returnStage);
                    }
                }
                else if (GameCanvas.consumeKey((byte) 4, false)
                    || GameCanvas.consumeKey((byte) 5, false))
                    drawBudget = 8;
                else {
                    // Keys 4 and 5 are read without the true flag here, so holding either keeps
                    // the fast budget of 8 for every frame it is held.
                    drawBudget = 2;
                }
                break;
        }
    }


    /**
     * Rebuilds lastDirection from the segment between point level−1 and point level, in the same
     * bit code moveCursor uses. Example: (10,20) to (10,30) gives 8.
     */
    private static void computeDirection() {
        lastDirection = 0;
        // The first point has no predecessor to compare with
        if (StageGame.level == 0)
            return;
        if (StageGame.pathX[StageGame.level - 1] < StageGame.pathX[StageGame.level])
            lastDirection |= 1;
        else if (StageGame.pathX[StageGame.level - 1] > StageGame.pathX[StageGame.level])
            lastDirection |= 2;
        if (StageGame.pathY[StageGame.level - 1] < StageGame.pathY[StageGame.level])
            lastDirection |= 8;
        else if (StageGame.pathY[StageGame.level - 1] > StageGame.pathY[StageGame.level])
            lastDirection |= 4;
    }


    private static void moveCursor() {
        // Works on copies so the cursor fields change only when the move really changes the
        // position.
        short x = cursorX;
        short y = cursorY;

        // In mode 1 while moving, key 4 brakes to a full stop; otherwise, before any point exists,
        // it fixes the first point at the cursor with the current colour.
        if (GameCanvas.consumeKey((byte) 4, true)) {
            if (mode == 1 && moveState != 0) {
                speed = 0;
                moveState = 0;
            } else if (atStart) {
                atStart = false;
                StageGame.pathX[0] = cursorX;
                StageGame.pathY[0] = cursorY;
                pointColors[0] = colorIndex;
                StageGame.level = 0;
                lastDirection = 0;
            }
        }

        byte dir;
        // In mode 0 the diagonal keys map straight to 5, 6, 10 and 9; otherwise one x key and one
        // y key combine, so key 3 with key 1 gives 1|8 = 9.
        if (mode == 0) {
            dir = 0;
            if (GameCanvas.consumeKey((byte) 11, false))
                dir = 5;
            else if (GameCanvas.consumeKey((byte) 9, false))
                dir = 6;
            else if (GameCanvas.consumeKey((byte) 13, false))
                dir = 10;
            else if (GameCanvas.consumeKey((byte) 14, false))
                dir = 9;
            else {
                if (GameCanvas.consumeKey((byte) 3, false))
                    dir = 1;
                else if (GameCanvas.consumeKey((byte) 2, false))
                    dir = 2;
                if (GameCanvas.consumeKey((byte) 1, false))
                    dir |= 8;
                else if (GameCanvas.consumeKey((byte) 0, false))
                    dir |= 4;
            }
            // Any change of direction drops mode 0 back to speed 3.
            if (dir != lastDirection)
                speed = 3;
        } else {
            // In mode 1 each key press looks up a new direction in moveTable by the current
            // moveState and the key's column. moveState only holds table values or those values
            // with bits cleared, and none of them joins bits 1 and 2, so the null rows 3 and 7 are
            // never read.
            boolean valid = false;
            dir = moveState;

            if (GameCanvas.consumeKey((byte) 3, true)) {
                dir = moveTable[moveState][0];
                valid = true;
            } else if (GameCanvas.consumeKey((byte) 2, true)) {
                dir = moveTable[moveState][1];
                valid = true;
            } else if (GameCanvas.consumeKey((byte) 0, true)) {
                dir = moveTable[moveState][2];
                valid = true;
            } else if (GameCanvas.consumeKey((byte) 1, true)) {
                dir = moveTable[moveState][3];
                valid = true;
            } else if (GameCanvas.consumeKey((byte) 11, true)) {
                dir = moveTable[moveState][4];
                valid = true;
            } else if (GameCanvas.consumeKey((byte) 9, true)) {
                dir = moveTable[moveState][5];
                valid = true;
            } else if (GameCanvas.consumeKey((byte) 14, true)) {
                dir = moveTable[moveState][6];
                valid = true;
            } else if (GameCanvas.consumeKey((byte) 13, true)) {
                dir = moveTable[moveState][7];
                valid = true;
            }

            // Pressing the current direction again speeds up to 6. A result of 0 (the opposite
            // key) brakes by one and keeps the old direction until speed hits 0. Example: moving
            // with direction 1 at speed 3, key 2 gives 0, so speed becomes 2 and the direction
            // stays 1.
            if (valid) {
                if (dir > 0 && dir == moveState) {
                    if (speed < 6)
                        speed++;
                } else if (dir == 0 && speed > 0) {
                    speed--;
                    if (speed > 0)
                        dir = moveState;
                }
            }
            moveState = dir;
        }

        // A pure one-axis move that hits an edge stops mode 1 momentum fully, while a diagonal
        // loses only the blocked bit and slides along the edge.
        boolean single = (dir == 1 || dir == 2 || dir == 4 || dir == 8);

        // At an edge the blocked bit is dropped from dir. The cursor can overshoot, for example
        // 103 + 3 = 106, and the clamp further down pulls it back to 105.
        if ((dir & 1) != 0) {
            if (x < 105) {
                x += speed;
                angleX = (angleX + 25) % 512;
            } else {
                dir = (byte)(dir & 0xFE);
                if (mode == 1) {
                    // Clearing the same bit in moveState stops momentum from pushing into the wall
                    // again next frame.
                    moveState = (byte)(moveState & 0xFFFFFE);
                    if (single) speed = 0;
                }
            }
        } else if ((dir & 2) != 0) {
            if (x > 0) {
                x -= speed;
                angleX = (angleX + 487) % 512;
            } else {
                dir = (byte)(dir & 0xFD);
                if (mode == 1) {
                    moveState = (byte)(moveState & 0xFFFFFD);
                    if (single) speed = 0;
                }
            }
        }

        if ((dir & 8) != 0) {
            if (y < 133) {
                y += speed;
                angleY = (angleY + 25) % 512;
            } else {
                dir = (byte)(dir & 0xF7);
                if (mode == 1) {
                    moveState = (byte)(moveState & 0xFFFFF7);
                    if (single) speed = 0;
                }
            }
        } else if ((dir & 4) != 0) {
            if (y > 0) {
                y -= speed;
                angleY = (angleY + 487) % 512;
            } else {
                dir = (byte)(dir & 0xFB);
                if (mode == 1) {
                    moveState = (byte)(moveState & 0xFFFFFB);
                    if (single) speed = 0;
                }
            }
        }

        // dir is 0 when nothing was pressed or every requested bit was blocked by an edge.
        if (dir != 0) {
            if (x >= 106) x = 105;
            else if (x < 0) x = 0;
            if (y >= 134) y = 133;
            else if (y < 0) y = 0;

            if (x != cursorX || y != cursorY) {
                cursorX = x;
                cursorY = y;

                // Before the first point is fixed, the cursor roams and mode 0 still accelerates,
                // but nothing is recorded.
                if (atStart) {
                    if (mode == 0) {
                        if (dir == lastDirection) {
                            stepCounter++;
                            if (stepCounter >= 5) {
                                stepCounter = 0;
                                speed++;
                                if (speed > 6) speed = 6;
                            }
                        } else {
                            stepCounter = 0;
                            speed = 3;
                        }
                    }
                    lastDirection = dir;
                    return;
                }

                // Moving on the same way slides the last point along with the cursor, so a
                // straight run stays one segment; a turn appends a new point in the current
                // colour.
                if (dir == lastDirection) {
                    StageGame.pathX[StageGame.level] = cursorX;
                    StageGame.pathY[StageGame.level] = cursorY;
                    if (mode == 0) {
                        stepCounter++;
                        if (stepCounter >= 5) {
                            stepCounter = 0;
                            speed++;
                            if (speed > 6) speed = 6;
                        }
                    }
                } else {
                    // 99 is the last index that fits the 100-entry arrays; once it is used, a turn
                    // is refused and the cursor snaps back to the last point, so only straight
                    // extension remains possible.
                    if (StageGame.level < 99) {
                        StageGame.level++;
                        lastDirection = dir;
                        StageGame.pathX[StageGame.level] = cursorX;
                        StageGame.pathY[StageGame.level] = cursorY;
                        pointColors[StageGame.level] = colorIndex;
                    } else {
                        cursorX = StageGame.pathX[StageGame.level];
                        cursorY = StageGame.pathY[StageGame.level];
                    }
                    if (mode == 0) {
                        stepCounter = 0;
                        speed = 3;
                    }
                }
            }
        } else {
            // With no movement, mode 0 returns to speed 3, and mode 1 keeps at least speed 1 so
            // the next direction press moves at once.
            if (mode == 0) {
                stepCounter = 0;
                speed = 3;
            } else if (speed < 1) {
                speed = 1;
            }
        }
    }


    /**
     * Centres the reel vertically as (160 − rows × line height) / 2; if line height were 12, the
     * seven menu rows would start at (160 − 84) / 2 = 38.
     */
    private static void showMenu(short[][] items) {
        Reel.setup(items, (short) 0x40,
                (short) ((160 - items.length * SpriteSheet.lineHeights[0]) / 2),
                0, items.length, 5,
                0, 0, 0, 1,
                0, 0, 0);
    }


    private static void saveSketch() {
        savedPointCount = (short) StageGame.level;
        RecordStorage.save(3);
    }

    public static void paint(Graphics g) {
        switch (Assets.stage) {
            case 51: {
                int ox, oy;
                // nextInt() can be negative, so each shake offset falls in −2..2.
                if (delayTimer > 0) {
                    ox = GameCanvas.random.nextInt() % 3;
                    oy = GameCanvas.random.nextInt() % 3;
                } else {
                    ox = 0;
                    oy = 0;
                }

                g.setColor(0x000000);
                g.fillRect(0, 0, 128, 160);

                Background.draw(g, 128, 160, ox, oy);
                drawWobble(g, ox, oy);

                // Only the newest segment is drawn each frame; since the last point only slides
                // forward along its own direction, redrawing that one segment covers the whole new
                // stretch.
                redrawTrail(false);
                g.drawImage(buffer, 11 + ox, 11 + oy, 0);

                if (delayTimer == 0) {
                    // The cursor box is white before the first point is fixed and grey after.
                    g.setColor(atStart ? 0xffffff : 0x808080);
                    g.drawRect(11 + cursorX - 3, 11 + cursorY - 3, 6, 6);
                }

                drawProgress(g);

                if (state != 0) {
                    if (state == 3 || state == 4 || state == 5) {
                        StageGame.drawConfirm(g);
                        Assets.drawIcons(0x0084, 0x0085);
                    } else {
                        StageGame.drawPanel(g, Reel.originY - 4, Reel.totalLength + 8, 0, 0xff);
                        Reel.draw(g, false);

                        // Draws a swatch of the current colour over the right third of the centred
                        // text. Example: text width 60 gives sx = 34 + 60 − 20 = 74, so the swatch
                        // covers x 74..93 and ends at the text's right edge.
                        if (state == 2) {
                            int sw = SpriteSheet.textWidth(Assets.primaryStrings[Reel.frames[1][Reel.frameIndices[0]]]);
                            int sx = (128 - sw) / 2 + sw - sw / 3;
                            g.setColor(palette[colorIndex]);
                            g.fillRect(sx, Reel.originY + SpriteSheet.lineHeights[Reel.normalFont] + 1,
                                    sw / 3, SpriteSheet.lineHeights[Reel.normalFont] - 2);
                            g.setColor(0xa0a0a0);
                            g.drawRect(sx + 1, Reel.originY + SpriteSheet.lineHeights[Reel.normalFont] + 1,
                                    sw / 3 - 1, SpriteSheet.lineHeights[Reel.normalFont] - 1 - 2);
                            g.setColor(0xffffff);
                            g.drawRect(sx, Reel.originY + SpriteSheet.lineHeights[Reel.normalFont] + 1,
                                    sw / 3 - 1, SpriteSheet.lineHeights[Reel.normalFont] - 1 - 2);
                            g.drawRect(sx - 1, Reel.originY + SpriteSheet.lineHeights[Reel.normalFont] + 1,
                                    sw / 3 - 1, SpriteSheet.lineHeights[Reel.normalFont] - 1 - 2);
                        }
                        Assets.drawIcons(0x0084, 0x0085);
                    }
                } else {
                    // The left icon shows only when a point can be undone.
                    Assets.drawIcons(StageGame.level > 0 ? 0x008b : -1, 0x0088);
                }
                break;
            }

            case 53: {
                // drawn counts how much of this frame's pixel budget is left; the loop may cross
                // several segments in one frame.
                int drawn = drawBudget;
                byte dir = 0;

                Background.draw(g, 128, 160, 0, 0);
                drawWobble(g, 0, 0);

                while (playbackIndex < StageGame.level && drawn > 0) {
                    // Takes the smaller of the budget left and the segment left.
                    int n = (remainingLength >= drawn) ? drawn : remainingLength;
                    drawn -= n;
                    remainingLength -= n;

                    // Interpolates along the segment. Example: (10,20) to (10,35) has length 15;
                    // after 2 pixels, remainingLength is 13 and py = 20 + 2 × 15 / 15 = 22.
                    int px = StageGame.pathX[playbackIndex] + ((segmentLength - remainingLength) * dx / segmentLength);
                    int py = StageGame.pathY[playbackIndex] + ((segmentLength - remainingLength) * dy / segmentLength);

                    // A segment takes the colour of its end point, as in redrawTrail.
                    bufferGraphics.setColor(palette[pointColors[playbackIndex + 1]]);
                    bufferGraphics.drawLine(penX, penY, px, py);

                    // dir gathers every direction moved this frame and drives the wobble below.
                    if (penX < px)
                        dir |= 1;
                    else if (penX > px)
                        dir |= 2;
                    if (penY < py)
                        dir |= 8;
                    else if (penY > py)
                        dir |= 4;

                    penX = px;
                    penY = py;

                    // Once a segment is used up the next one is loaded, but only while another end
                    // point exists; otherwise playbackIndex equals StageGame.level and the loop
                    // stops.
                    if (remainingLength <= 0) {
                        playbackIndex++;
                        if (playbackIndex < StageGame.level) {
                            if (StageGame.pathX[playbackIndex] == StageGame.pathX[playbackIndex + 1])
                                segmentLength = Math.abs(StageGame.pathY[playbackIndex] - StageGame.pathY[playbackIndex + 1]);
                            else
                                segmentLength = Math.abs(StageGame.pathX[playbackIndex] - StageGame.pathX[playbackIndex + 1]);

                            remainingLength = segmentLength;
                            dx = StageGame.pathX[playbackIndex + 1] - StageGame.pathX[playbackIndex];
                            dy = StageGame.pathY[playbackIndex + 1] - StageGame.pathY[playbackIndex];
                        }
                    }
                }

                // If both x bits were set in one frame, the turn direction alternates by the
                // parity of Assets.loadFrames; the y bits are handled the same way.
                if (((dir & 3) == 3 && (Assets.loadFrames & 1) == 0) || (dir & 3) == 1)
                    angleX = (angleX + 25) % 512;
                else if (((dir & 3) == 3 && (Assets.loadFrames & 1) == 1) || (dir & 3) == 2)
                    angleX = (angleX + 487) % 512;

                if (((dir & 12) == 12 && (Assets.loadFrames & 1) == 0) || (dir & 12) == 8)
                    angleY = (angleY + 25) % 512;
                else if (((dir & 12) == 12 && (Assets.loadFrames & 1) == 1) || (dir & 12) == 4)
                    angleY = (angleY + 487) % 512;

                // The buffer is drawn after the loop, so this frame's new lines show at once.
                g.drawImage(buffer, 11, 11, 0);

                if (state == 6) {
                    StageGame.drawPanel(g, 80 - SpriteSheet.lineHeights[0], SpriteSheet.lineHeights[0] * 2, 0, 0xff);
                    SpriteSheet.drawText(g, 0, Assets.primaryStrings[139], 64, 80, 0x11, -1);
                    Assets.drawIcons(0x0084, -1);
                } else if (playbackIndex == StageGame.level) {
                    Assets.drawIcons(0x0084, 0x0085);
                } else {
                    Assets.drawIcons(0x0087, 0x0085);
                }
                break;
            }
        }
    }


    /**
     * With true, the buffer is wiped and every segment from point 1 to point level is redrawn;
     * with false, only the segment ending at point level is drawn. The colour is set only when it
     * changes between segments. When a first point exists but no segment does, that point is drawn
     * as a single pixel.
     */
    private static void redrawTrail(boolean fromEnd) {
        byte lastColor = -1;

        if (fromEnd) {
            bufferGraphics.setColor(0x000000);
            bufferGraphics.fillRect(0, 0, 106, 134);
            SpriteSheet.fillGradient(bufferGraphics, 0, 0, 106, 134,
                    223, 216, 201, 171, 155, 137, 20);
        }

        if (StageGame.level > 0) {
            int from = fromEnd ? 1 : StageGame.level;
            for (int i = from; i <= StageGame.level; i++) {
                if (lastColor != pointColors[i]) {
                    lastColor = pointColors[i];
                    bufferGraphics.setColor(palette[lastColor]);
                }
                bufferGraphics.drawLine(StageGame.pathX[i], StageGame.pathY[i],
                                        StageGame.pathX[i - 1], StageGame.pathY[i - 1]);
            }
        } else if (!atStart) {
            bufferGraphics.setColor(palette[0]);
            bufferGraphics.fillRect(StageGame.pathX[0], StageGame.pathY[0], 1, 1);
        }
    }


    /**
     * Draws two copies of sprite 21 near the bottom corners, offset by sprite data read at angle
     * and angle + 128, times 4 and shifted right by 14; since angles reach 511, that data needs at
     * least 640 entries.
     */
    private static void drawWobble(Graphics g, int sx, int sy) {
        g.setColor(0x000000);
        SpriteSheet.drawSprite(21,
            8 + sx + ((SpriteSheet.spriteData[128 + angleX] * 4) >> 14),
            152 + ((SpriteSheet.spriteData[angleX] * 4) >> 14),
            0, 0);
        SpriteSheet.drawSprite(21,
            120 + sy + ((SpriteSheet.spriteData[128 + angleY] * 4) >> 14),
            152 + ((SpriteSheet.spriteData[angleY] * 4) >> 14),
            0, 0);
    }


    private static void drawProgress(Graphics g) {
        // The bar shrinks as points are used. Example: StageGame.level 49 gives 64 * 50 / 100 = 32
        // pixels; at StageGame.level 99 it is 0.
        int w = 64 * (100 - StageGame.level - 1) / 100;

        // The bar slot is cleared to black before the gradient fill, so a shorter bar leaves no
        // old pixels; two outlines then frame it.
        g.setColor(0x000000);
        g.fillRect(32, 152, 64, 3);
        SpriteSheet.fillGradient(g, 32, 152, w, 3, 255, 255, 0, 64, 64, 0, 3);

        g.setColor(0x000000);
        g.drawRect(31, 151, 65, 4);
        g.setColor(0xffffff);
        g.drawRect(30, 150, 67, 6);

        // At the point limit, two message lines blink on for 3 of every 4 values of
        // Assets.loadFrames.
        if (StageGame.level >= 99 && (Assets.loadFrames & 3) > 0) {
            SpriteSheet.drawText(g, 0, Assets.primaryStrings[167], 64, 11, 0x105, -1);
            SpriteSheet.drawText(g, 0, Assets.primaryStrings[168], 64, 11 + SpriteSheet.lineHeights[0], 0x105, -1);
        }
    }
}
