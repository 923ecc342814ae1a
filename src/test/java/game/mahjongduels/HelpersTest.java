/*
 * Uses each of the three helpers once on boards laid for them. The hint must mark the only
 * matching pair, the shuffle must reorder the same tiles, and the clock stop must freeze the
 * seconds.
 */
package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class HelpersTest
{
    @Test
    public void hintShuffleAndClockStopEachCostTheBonusAndWaitOutTheirTime() throws Exception
    {
        GameCanvas game = play(0, 0);
        // The hint's columns are cleared first so the checks below can only pass on positions the
        // hint itself writes.
        game.hintA[1] = game.hintB[1] = -1;
        // Only the tiles at (0,0) and (4,4) share a kind, 0, so the hint has exactly one pair to
        // show.
        lay(new int[] { 0, 0, 0, 0 }, new int[] { 0, 0, 4, 20 }, new int[] { 0, 4, 0, 21 }, new int[] { 0, 4, 4, 0 });
        press('*');
        waitFor(() -> GameCanvas.powerA == 1);
        // the two tiles of kind 0
        assertEquals(3, game.boardCells[game.hintA[3]][game.hintA[2] * 14 + game.hintA[1]]);
        assertEquals(3, game.boardCells[game.hintB[3]][game.hintB[2] * 14 + game.hintB[1]]);
        assertNotEquals(game.hintA[2], game.hintB[2]);
        // A second press while the hint is still showing is not counted, and the bonus stays spent
        // at 0.
        press('*');
        Thread.sleep(300L);
        assertEquals(1, GameCanvas.usesA);
        assertEquals(0, game.bonus);

        int[][] tiles = new int[16][];
        for (int i = 0; i < 16; i++)
        {
            // Lays a 4 by 4 grid of two-cell-wide tiles, one kind per row; for example, i = 5
            // gives row 2, column 2, kind 1.
            tiles[i] = new int[] { 0, i / 4 * 2, i % 4 * 2, new int[] { 0, 1, 5, 6 }[i / 4] };
        }
        lay(tiles);
        List<Byte> before = kinds(game);
        press('#');
        waitFor(() -> GameCanvas.powerB == 1);
        List<Byte> after = kinds(game);
        // The order has to change while the sorted kinds stay equal, so the shuffle only moves the
        // tiles it has.
        assertNotEquals(before, after);
        Collections.sort(before);
        Collections.sort(after);
        assertEquals(before, after);
        assertEquals(1, GameCanvas.usesB);

        long seconds = game.secondsPart;
        press('0');
        waitFor(() -> GameCanvas.powerC == 1);
        // After 2.5 seconds the seconds part must not have moved while the clock stop holds.
        Thread.sleep(2500L);
        assertEquals(seconds, game.secondsPart);
        assertEquals(1, GameCanvas.usesC);
    }

    private static List<Byte> kinds(GameCanvas game)
    {
        List<Byte> kinds = new ArrayList<Byte>();
        for (byte cell : game.boardCells[0])
        {
            if (cell >= 3)
            {
                kinds.add(cell);
            }
        }
        return kinds;
    }
}
