/*
 * Matches two pairs in a row on a laid board. Both tiles of each pair must leave their cells, the
 * cursor must move on, and the second match, a streak of 2, must score more than the first.
 */
package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MatchTest
{
    @Test
    public void matchingPairsGoAndAStreakOfOneSuitCountsMore() throws Exception
    {
        GameCanvas game = play(0, 0);
        // Three pairs: kinds 10, 12 and 30 at rows 0, 4 and 8, columns 0 and 2.
        lay(new int[] { 0, 0, 0, 10 }, new int[] { 0, 0, 2, 10 }, new int[] { 0, 4, 0, 12 }, new int[] { 0, 4, 2, 12 },
            new int[] { 0, 8, 0, 30 }, new int[] { 0, 8, 2, 30 });
        int score = game.score;
        // FIRE selects the left tile, RIGHT moves two cells to its partner and FIRE matches.
        press(FIRE, RIGHT, FIRE);
        waitFor(() -> game.tilesLeft == 4 && GameCanvas.screenState == 2 && GameCanvas.gameState == 1);
        assertEquals(0, game.boardCells[0][0]);
        assertEquals(0, game.boardCells[0][2]);
        // The first pair adds 2 × 2 points.
        assertEquals(score + 2 * 2, game.score);
        // the cursor went on to the next free tile
        assertEquals(4, game.cursorRow);
        assertEquals(0, game.cursorCol);
        press(FIRE, RIGHT, FIRE);
        waitFor(() -> game.tilesLeft == 2 && GameCanvas.screenState == 2 && GameCanvas.gameState == 1);
        assertEquals(2, game.streak);
        // The second pair adds 4 × 2 × 2 on top of the first pair's 2 × 2.
        assertEquals(score + 2 * 2 + 4 * 2 * 2, game.score);
    }
}
