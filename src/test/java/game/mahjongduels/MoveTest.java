/*
 * Moves the cursor over seven laid tiles with the arrow and number keys, then holds a key. A short
 * tap must move one tile even across a half-second boundary, and a held key must repeat every half
 * second until released.
 */
package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

import z.playw.mahjongduels.Mid;

public class MoveTest
{
    @Test
    public void keysMoveTheCursorAndATapMovesOneTileAndAHeldKeyRepeatsEveryHalfSecond() throws Exception
    {
        GameCanvas game = play(0, 0);
        // Three tiles across row 0 and five down column 0, two cells apart, so one step changes
        // the row or column by 2.
        lay(new int[] { 0, 0, 0, 1 }, new int[] { 0, 0, 2, 2 }, new int[] { 0, 0, 4, 3 }, new int[] { 0, 2, 0, 4 },
            new int[] { 0, 4, 0, 5 }, new int[] { 0, 6, 0, 6 }, new int[] { 0, 8, 0, 7 });
        // A 250 ms tap across the end of a half second moves one tile
        waitFor(() -> System.currentTimeMillis() % 500L >= 350L);
        // Pressed at 350 ms or later into a half second and held 250 ms, the key crosses the next
        // boundary, yet the cursor moves one tile only, to column 2.
        Mid.canvas.keyPressed(RIGHT);
        Thread.sleep(250L);
        Mid.canvas.keyReleased(RIGHT);
        Thread.sleep(300L);
        assertEquals(2, game.cursorCol);
        // '6' moves right, '4' left, '8' down and '2' up.
        press('6');
        waitFor(() -> game.cursorCol == 4);
        press(LEFT, '4');
        waitFor(() -> game.cursorCol == 0);
        press('8');
        waitFor(() -> game.cursorRow == 2);
        press('2');
        waitFor(() -> game.cursorRow == 0);
        // Held 1.3 seconds, DOWN moves once on the press and again on repeats about every half
        // second, from row 0 to at least row 6.
        Mid.canvas.keyPressed(DOWN);
        Thread.sleep(1300L);
        Mid.canvas.keyReleased(DOWN);
        assertTrue("row " + game.cursorRow, game.cursorRow >= 6);
        int row = game.cursorRow;
        // Once the key is up the cursor stays put.
        Thread.sleep(1000L);
        assertEquals(row, game.cursorRow);
    }
}
