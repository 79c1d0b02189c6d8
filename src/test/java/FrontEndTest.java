/*
 * Drives the front end with keys as a player would: which main menu entries appear, the options
 * and level each one starts with, the practice select's bounds and way back, declining a practice
 * replay, the sketch's save, reload and replay, and the last line of help. Choices count entries
 * from the top of the menu. With no saved game, the seven entries lead to quest 0, quest practice
 * 76, tile mode 20, tile practice 75, sketch 50, help 80 and exit.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FrontEndTest
{
    @Before
    public void toMenu() throws Exception
    {
        // Every test begins on the main menu, and the MIDlet keeps running between tests in the
        // same JVM.
        Phone.toMenu();
    }

    @Test
    public void questNewGameStartsLevelOneClaimsAreaAndQuitsToTheMenu() throws Exception
    {
        Phone.choose(0);
        Phone.await(() -> Assets.stage == 2, "quest play");
        assertEquals(0, Background.options);
        assertEquals(0, Gameplay.levelIndex);

        // a type-4 mob bounces off the right border at a random speed from 2 up to the base speed
        int fastest = 0;
        // Tries up to 20 bounces and stops as soon as one leaves at a speed above 2, since a
        // single bounce may draw the lowest speed.
        for (int i = 0; i < 20 && fastest <= 2; i++)
        {
            Phone.between(() -> {
                Gameplay.mobType[0] = 4;
                Gameplay.mobDelay[0] = 0;
                // Places the mob 2 pixels short of the right border at mid height, moving straight
                // right at the base speed so that its next moves reach the border.
                Gameplay.mobX[0] = Gameplay.offsetX + Gameplay.boardWidth - Gameplay.mobRadius[0] - 2;
                Gameplay.mobY[0] = Gameplay.offsetY + Gameplay.boardHeight / 2;
                Gameplay.mobVelY[0] = 0;
                Gameplay.mobVelX[0] = Gameplay.mobSpeedBase;
            });
            Phone.await(() -> Gameplay.mobVelX[0] < 0, "the mob's bounce");
            // The speed is negative after the bounce, so its size is the speed that was drawn.
            fastest = -Gameplay.mobVelX[0];
        }
        assertTrue(fastest > 2);

        // with the mobs frozen, one cut from the bottom border to the top, clear of the dots
        Phone.between(() -> Gameplay.freezeTimer = Short.MAX_VALUE);
        // Key 6 runs the ball along the border until it is 20 pixels in from the board's left
        // edge.
        Phone.hold(Canvas.KEY_NUM6, () -> Gameplay.ballX >= Gameplay.offsetX + 20, "the ball along the border");
        Phone.hold(Canvas.KEY_NUM2, () -> Gameplay.costPercent > 0, "the cut to the far border");
        assertTrue(Gameplay.currentPathCost < Gameplay.initialPathCost);
        assertEquals(0, Gameplay.playState);
        assertEquals(2, Assets.stage);
        Phone.quitToMenu();
    }

    @Test
    public void tileNewGameStartsLevelOneBouncesTheAntAndQuitsToTheMenu() throws Exception
    {
        // Entry 2 of the seven is the tile mode, stage 20 with options 1.
        Phone.choose(2);
        Phone.await(() -> Assets.stage == 23, "tile play");
        assertEquals(1, Background.options);
        assertEquals(0, StageGame.level);

        Phone.press(Canvas.KEY_NUM6);
        // One frame of key 6 moves the trail's head to x 70.
        assertEquals(70, StageGame.pathX[StageGame.trailHead]);
        int tiles = StageGame.remainingTiles, score = StageGame.score;
        // the ant falls onto the trail's head from two steps above it
        Phone.between(() -> {
            // Offsets of 6 against a step of 3 on each axis make those two steps.
            StageGame.enemyX[0] = StageGame.pathX[StageGame.trailHead] - 6;
            StageGame.enemyY[0] = StageGame.pathY[StageGame.trailHead] - 6;
            StageGame.enemyDx[0] = StageGame.enemyDy[0] = 3;
            StageGame.enemyWait[0] = 0;
        });
        Phone.await(() -> StageGame.enemyDy[0] < 0, "the ant bouncing up");
        Phone.await(() -> StageGame.remainingTiles < tiles, "a broken tile");
        assertTrue(StageGame.score > score);
        assertEquals(3, StageGame.stars);
        assertEquals(23, Assets.stage);
        Phone.quitToMenu();
    }

    @Test
    public void continueIsOfferedOnlyWithASavedGame() throws Exception
    {
        // Seven entries: both continues and the operator's entry are left out.
        assertEquals(7, Background.menuEntries.length);
        Phone.between(() -> {
            Gameplay.checkpointLevel = 2;
            Gameplay.checkpointLives = 1;
            Assets.requestStage(70);
        });
        // Rebuilding the menu with a quest checkpoint adds its continue as entry 1, with options
        // 8.
        Phone.await(() -> Background.menuEntries.length == 8, "the menu with quest continue");
        Phone.choose(1);
        Phone.await(() -> Assets.stage == 2, "quest play");
        assertEquals(8, Background.options);
        // The continued quest starts at the checkpoint's level index, 2.
        assertEquals(2, Gameplay.levelIndex);
        Phone.quitToMenu();
        Phone.between(() -> {
            Gameplay.checkpointLevel = 0;
            Assets.requestStage(70);
        });
        Phone.await(() -> Background.menuEntries.length == 7, "the menu without continue");
    }

    @Test
    public void practiceSelectStaysWithinTheLevelsReachedAndGoesBack() throws Exception
    {
        // This is set before the select opens, so practiceCount becomes min(2 + 1, 60) = 3 and
        // levels 0 to 2 can be picked.
        StageGame.maxLevel = 2;
        Phone.choose(3);
        Phone.await(() -> Assets.stage == 75, "tile practice select");
        // Key 4 at level 0 stays at 0, the lower bound.
        Phone.press(Canvas.KEY_NUM4);
        assertEquals(0, Background.practiceLevel);
        // Four presses of 6 from 0 stop at 2, which is practiceCount - 1.
        Phone.press(Canvas.KEY_NUM6, 4);
        assertEquals(2, Background.practiceLevel);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(() -> Assets.stage == 70, "the main menu");

        Phone.choose(3);
        Phone.await(() -> Assets.stage == 75 && !Assets.loading, "tile practice select");
        // Going back does not store the level shown, so the select reopens from tilePracticeLevel
        // rather than at 2.
        assertEquals(0, Background.practiceLevel);
        Phone.press(Canvas.KEY_NUM6);
        Phone.press(Canvas.KEY_NUM5);
        Phone.await(() -> Assets.stage == 23, "tile play");
        // Tile practice sets options 1 | 4, and level index 1 is the one shown as level 2.
        assertEquals(1 | 4, Background.options);
        assertEquals(1, StageGame.level);
        Phone.quitToMenu();
    }

    @Test
    public void decliningAPracticeReplayReturnsToItsLevelSelect() throws Exception
    {
        Phone.choose(3);
        Phone.await(() -> Assets.stage == 75, "tile practice select");
        Phone.press(Canvas.KEY_NUM5);
        Phone.await(() -> Assets.stage == 23, "tile play");
        Phone.clearTileLevel();
        Phone.await(() -> Assets.stage == 28, "play again?");
        // The right-hand answer declines the replay and leads back to the select that the level
        // came from.
        Phone.answerRight();
        Phone.await(() -> Assets.stage == 75, "tile practice select");

        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(() -> Assets.stage == 70, "the main menu");
        // Entry 1 of the seven is the quest practice select, stage 76, and it starts quest play
        // with options 4.
        Phone.choose(1);
        Phone.await(() -> Assets.stage == 76, "quest practice select");
        Phone.press(Canvas.KEY_NUM5);
        Phone.await(() -> Assets.stage == 2, "quest play");
        assertEquals(4, Background.options);
        // Jumps straight to stage 4, the level's results.
        Phone.between(() -> Assets.requestStage(4));
        Phone.leaveQuestResults();
        Phone.await(() -> Assets.stage == 8, "play again?");
        Phone.answerRight();
        Phone.await(() -> Assets.stage == 76, "quest practice select");
    }

    /** Opens the sketch menu and chooses entry i, walking up from the top. */
    private static void chooseInSketchMenu(int i) throws InterruptedException
    {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(() -> Sketch.state == 2, "the sketch menu");
        // Walking up from the top reaches the last item first, so length - i presses land on item
        // i; with 7 items, i = 5 takes 2 presses, 0 to 6 to 5.
        Phone.press(Canvas.KEY_NUM2, Sketch.menuItems.length - i);
        Phone.await(() -> Reel.cursor == i, "sketch menu entry " + i);
        Phone.press(Canvas.KEY_NUM5);
    }

    @Test
    public void sketchDrawsSavesComesBackFromTheRecordAndReplays() throws Exception
    {
        // Entry 4 of the seven is the sketch at stage 50, which moves on to 51.
        Phone.choose(4);
        Phone.await(() -> Assets.stage == 51, "the sketch");
        Phone.press(Canvas.KEY_NUM5);
        assertFalse(Sketch.atStart);
        // Keys 6 and 8 each raise StageGame.level by one here, and the left soft key lowers it
        // again.
        Phone.press(Canvas.KEY_NUM6);
        assertEquals(1, StageGame.level);
        Phone.press(Canvas.KEY_NUM8);
        assertEquals(2, StageGame.level);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, StageGame.level);
        // Keeps the first two points to compare with what the record gives back.
        short[] points = { StageGame.pathX[0], StageGame.pathY[0], StageGame.pathX[1], StageGame.pathY[1] };

        // "save", then "exit" without saving again
        chooseInSketchMenu(5);
        assertEquals(1, Sketch.savedPointCount);
        chooseInSketchMenu(6);
        Phone.answerRight();
        Phone.await(() -> Assets.stage == 70, "the main menu");
        assertTrue(Assets.exiting);

        Phone.between(() -> {
            // Wipes the sketch's points in memory so that the reload must come from the record.
            Sketch.savedPointCount = 0;
            Arrays.fill(StageGame.pathX, (short) 0);
            Arrays.fill(StageGame.pathY, (short) 0);
        });
        Phone.choose(4);
        Phone.await(() -> Assets.stage == 51 && !Assets.loading, "the sketch");
        assertEquals(1, StageGame.level);
        assertArrayEquals(points, new short[] { StageGame.pathX[0], StageGame.pathY[0], StageGame.pathX[1], StageGame.pathY[1] });
        // the paper's gradient ends in its end colour on its last row
        int[] bottom = new int[1];
        // Reads one pixel on row 133, the paper's last row, from the sketch's buffer.
        Sketch.buffer.getRGB(bottom, 0, 1, 50, 133, 1, 1);
        assertEquals(0xab9b89, bottom[0] & 0xffffff);

        // "replay", confirmed with the answer offered
        chooseInSketchMenu(4);
        Phone.press(Canvas.KEY_NUM5);
        // The test treats stage 53 with playbackIndex 1 as the end of the replay.
        Phone.await(() -> Assets.stage == 53 && !Assets.loading && Sketch.playbackIndex == 1, "the end of the replay");
        Phone.press(Canvas.KEY_NUM5);
        Phone.await(() -> Assets.stage == 70, "the main menu");
    }

    @Test
    public void helpAndAboutShowsTheVersionAndGoesBack() throws Exception
    {
        Phone.choose(5);
        Phone.await(() -> Assets.stage == 80 && !Assets.loading, "help and about");
        String last = null;
        // The last non-null line laid out by wrapText comes from entry 30, the last item of
        // HELP_TEXT.
        for (String line : SpriteSheet.textLines)
            if (line != null)
                last = line;
        assertEquals("VERSION 1.0.0", last);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(() -> Assets.stage == 70, "the main menu");
    }
}
