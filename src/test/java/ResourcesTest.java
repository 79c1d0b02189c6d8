/*
 * Checks after reaching the menu that every resource loaded: both string tables, the font
 * measuring each string, the 60 tile grids, the quest dot columns, the sine table, and the named
 * image behind each sprite layout the code draws.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ResourcesTest
{
    @Test
    public void theStartLoadsEveryResource() throws Exception
    {
        Phone.toMenu();
        assertFalse(Assets.loadFailed);

        // strings of both tables, each one drawable with the font's characters
        assertEquals("QUIT TO THE MENU?", Assets.primaryStrings[131]);
        // Entry 30 of the second table is help's version line and must end in the JAD's
        // MIDlet-Version.
        assertTrue(Assets.secondaryStrings[30].endsWith(EtchASketch.instance.getAppProperty("MIDlet-Version")));
        for (String[] table : new String[][] { Assets.primaryStrings, Assets.secondaryStrings })
            for (String s : table)
                if (s != null)
                    FontCanvas.textWidth(s);

        // 60 tile grids, each with tiles to clear, and 18 quest levels with dots
        for (byte[][] grid : StageGame.levelGrids)
        {
            int tiles = 0;
            for (byte[] row : grid)
                for (byte code : row)
                    if (code > 3 && code < StageGame.TILE_CODE_COUNT)
                        tiles++;
            assertTrue(tiles > 0);
        }
        for (int i = 0; i < Gameplay.levelCount; i++)
            assertTrue(Gameplay.dotColumns[i].length > 0 && Gameplay.dotColumns[i].length <= 20);

        // the sine table, and every layout that the code draws, cut from a named image
        assertEquals(16384, SpriteSheet.spriteData[128]);
        assertEquals(-16384, SpriteSheet.spriteData[384]);
        assertEquals(7, SpriteSheet.spriteLayouts[49].length);
        int[][] drawn = { { 21, 21 }, { 23, 45 }, { 49, 52 }, { 59, 65 }, { 70, 77 }, { 80, 81 }, { 83, 86 },
            { 130, 133 }, { 135, 136 }, { 139, 139 }, { 141, 142 }, { 145, 146 }, { 148, 151 }, { 158, 158 } };
        for (int[] range : drawn)
            for (int i = range[0]; i <= range[1]; i++)
                assertNotNull("layout " + i, SpriteSheet.spriteNames[SpriteSheet.spriteLayouts[i][0]]);
        // Layout 141, which the practice select draws, must already have its frame cached by the
        // time the menu shows.
        assertNotNull(SpriteSheet.frameCache[SpriteSheet.spriteLayouts[141][0]]);
    }
}
