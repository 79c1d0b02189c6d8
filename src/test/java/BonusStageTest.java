/*
 * Checks that the bonus stage comes between two tile levels once level index 4 is cleared, and
 * between two quest levels once level index 2 ends. Both games start from saved games that are set
 * up just before the menu is rebuilt.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BonusStageTest
{
    /** Leaves the bonus stage intro and waits for the stage to end, cleared or failed. */
    private static void playBonusStage() throws Exception
    {
        Phone.await(() -> Assets.stage == 40, "the bonus stage");
        Phone.proceed();
        // The bonus stage can end either way, stage 43 or 44, and the test then expects the next
        // level in both cases.
        Phone.await(() -> Assets.stage == 43 || Assets.stage == 44, "the end of the bonus stage");
        Phone.proceed();
    }

    @Test
    public void bonusStageFollowsEveryFifthTileLevelAndEveryThirdQuestLevel() throws Exception
    {
        Phone.toMenu();
        Phone.between(() -> {
            StageGame.savedLevel = 4;
            StageGame.savedStars = 2;
            Gameplay.checkpointLevel = 2;
            Gameplay.checkpointLives = 2;
            Assets.requestStage(70);
        });
        // Nine of the ten MENU entries: both continues are shown and the operator's entry is left
        // out.
        Phone.await(() -> Background.menuEntries.length == 9, "the menu with both continues");

        // Entry 4 is now the tile continue, which goes to stage 20 with options 1 | 8.
        Phone.choose(4);
        Phone.await(() -> Assets.stage == 23, "tile play");
        assertEquals(1 | 8, Background.options);
        assertEquals(4, StageGame.level);
        Phone.clearTileLevel();
        playBonusStage();
        Phone.await(() -> Assets.stage == 23, "tile play");
        assertEquals(5, StageGame.level);
        Phone.quitToMenu();

        Phone.choose(1);
        Phone.await(() -> Assets.stage == 2, "quest play");
        // Requesting stage 3 directly skips having to claim the board in play.
        Phone.between(() -> Assets.requestStage(3));
        Phone.await(() -> Assets.stage == 3, "the captured board");
        Phone.between(() -> Gameplay.mobActive[0] = false);
        Phone.leaveQuestResults();
        playBonusStage();
        Phone.await(() -> Assets.stage == 2, "quest play");
        assertEquals(3, Gameplay.levelIndex);
    }
}
