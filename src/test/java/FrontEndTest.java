import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FrontEndTest
{
    @Before
    public void toMenu() throws Exception
    {
        Phone.toMenu();
    }

    @Test
    public void questNewGameStartsLevelOneAndQuitsToTheMenu() throws Exception
    {
        Phone.choose(0);
        Phone.await(() -> Assets.stage == 2, "quest play");
        assertEquals(0, Background.options);
        assertEquals(0, Gameplay.levelIndex);
        Phone.quitToMenu();
    }

    @Test
    public void tileNewGameStartsLevelOneAndQuitsToTheMenu() throws Exception
    {
        Phone.choose(2);
        Phone.await(() -> Assets.stage == 23, "tile play");
        assertEquals(1, Background.options);
        assertEquals(0, StageGame.level);
        Phone.quitToMenu();
    }

    @Test
    public void continueIsOfferedOnlyWithASavedGame() throws Exception
    {
        assertEquals(7, Background.menuEntries.length);
        Gameplay.checkpointLevel = 2;
        Gameplay.checkpointLives = 1;
        Assets.requestStage(70);
        Phone.await(() -> Background.menuEntries.length == 8, "the menu with quest continue");
        Phone.choose(1);
        Phone.await(() -> Assets.stage == 2, "quest play");
        assertEquals(8, Background.options);
        assertEquals(2, Gameplay.levelIndex);
        Phone.quitToMenu();
        Gameplay.checkpointLevel = 0;
        Assets.requestStage(70);
        Phone.await(() -> Background.menuEntries.length == 7, "the menu without continue");
    }

    @Test
    public void practiceSelectStaysWithinTheLevelsReachedAndGoesBack() throws Exception
    {
        StageGame.maxLevel = 2;
        Phone.choose(3);
        Phone.await(() -> Assets.stage == 75, "tile practice select");
        Phone.press(Canvas.KEY_NUM4);
        assertEquals(0, Background.practiceLevel);
        Phone.press(Canvas.KEY_NUM6, 4);
        assertEquals(2, Background.practiceLevel);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(() -> Assets.stage == 70, "the main menu");

        Phone.choose(3);
        Phone.await(() -> Assets.stage == 75, "tile practice select");
        assertEquals(0, Background.practiceLevel);
        Phone.press(Canvas.KEY_NUM6);
        Phone.press(Canvas.KEY_NUM5);
        Phone.await(() -> Assets.stage == 23, "tile play");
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
        Thread.sleep(500);
        Phone.press(Canvas.KEY_NUM6);
        Phone.press(Canvas.KEY_NUM5);
        Phone.await(() -> Assets.stage == 75, "tile practice select");

        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(() -> Assets.stage == 70, "the main menu");
        Phone.choose(1);
        Phone.await(() -> Assets.stage == 76, "quest practice select");
        Phone.press(Canvas.KEY_NUM5);
        Phone.await(() -> Assets.stage == 2, "quest play");
        assertEquals(4, Background.options);
        Assets.requestStage(4);
        Phone.leaveQuestResults();
        Phone.await(() -> Assets.stage == 8, "play again?");
        Thread.sleep(500);
        Phone.press(Canvas.KEY_NUM6);
        Phone.press(Canvas.KEY_NUM5);
        Phone.await(() -> Assets.stage == 76, "quest practice select");
    }

    @Test
    public void sketchOpensAndItsExitReturnsToTheMenu() throws Exception
    {
        Phone.choose(4);
        Phone.await(() -> Assets.stage == 51, "the sketch");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Canvas.KEY_NUM2);
        Phone.press(Canvas.KEY_NUM5);
        Phone.press(Canvas.KEY_NUM6);
        Phone.press(Canvas.KEY_NUM5);
        Phone.await(() -> Assets.stage == 70, "the main menu");
        assertTrue(Assets.exiting);
    }

    @Test
    public void helpAndAboutShowsTheVersionAndGoesBack() throws Exception
    {
        Phone.choose(5);
        Phone.await(() -> Assets.stage == 80, "help and about");
        Phone.await(() -> SpriteSheet.textLines[4] != null, "the wrapped text");
        String last = null;
        for (String line : SpriteSheet.textLines)
            if (line != null)
                last = line;
        assertEquals("VERSION 1.0.0", last);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(() -> Assets.stage == 70, "the main menu");
    }
}
