/*
 * Checks the board dealt for a race against the second opponent by counting tile kinds over every
 * layer of `boardCells`. The counts must fit a full 72-tile deal: four of each ordinary kind, and
 * single tiles among the last eight kinds that come in groups of four.
 */
package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class BoardStartTest
{
    @Test
    public void theOpponentsLayoutIsDealtFourTilesAKind() throws Exception
    {
        GameCanvas game = play(1, 1);
        assertEquals(GameCanvas.modeRace, GameCanvas.currentMode);
        assertEquals(1, GameCanvas.selectedCharacter);
        // A cell holds a tile kind plus 3 where a tile starts, so `kinds` indexes kind 0 to 41; as
        // `GameHarness.lay` shows, 0 is empty and 2 marks a tile's other three cells.
        int[] kinds = new int[42];
        int tiles = 0;
        for (byte[] layer : game.boardCells)
        {
            for (byte cell : layer)
            {
                if (cell >= 3)
                {
                    kinds[cell - 3]++;
                    tiles++;
                }
            }
        }
        assertEquals(72, tiles);
        assertEquals(72, game.tilesLeft);
        // Kinds 0 to 33 must each be dealt not at all or exactly four times, since a short deal
        // would leave a tile with no pair.
        for (int kind = 0; kind < 34; kind++)
        {
            assertTrue("kind " + kind, kinds[kind] == 0 || kinds[kind] == 4);
        }
        // Kinds 34 to 41 are singles, and each group of four, 34 to 37 and 38 to 41, must be dealt
        // in whole groups.
        for (int kind = 34; kind < 42; kind++)
        {
            assertTrue("kind " + kind, kinds[kind] <= 1);
        }
        assertEquals(0, (kinds[34] + kinds[35] + kinds[36] + kinds[37]) % 4);
        assertEquals(0, (kinds[38] + kinds[39] + kinds[40] + kinds[41]) % 4);
    }
}
