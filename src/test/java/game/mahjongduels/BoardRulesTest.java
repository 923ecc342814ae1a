/*
 * Lays small test boards on a game started once for the whole class and checks which tiles the
 * cursor may select and which pairs are removed.
 */
package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class BoardRulesTest
{
    static GameCanvas game;

    @BeforeClass
    public static void startBoard() throws Exception
    {
        game = play(0, 0);
    }

    @Test
    public void blockedAndCoveredTilesCannotBeSelected() throws Exception
    {
        lay(new int[] { 0, 0, 4, 7 }, new int[] { 0, 0, 2, 8 }, new int[] { 0, 0, 6, 9 });
        press(FIRE);
        // A selection that never happens cannot be waited for, so the test gives the game thread a
        // fixed pause before checking.
        Thread.sleep(300L);
        assertEquals(-1, game.selCol);
        press(LEFT, FIRE);
        waitFor(() -> game.selCol == 2);

        lay(new int[] { 0, 4, 0, 7 }, new int[] { 1, 5, 1, 8 });
        press(FIRE);
        Thread.sleep(300L);
        assertEquals(-1, game.selCol);
    }

    @Test
    public void kindsOfOneGroupMatchOtherKindsDoNot() throws Exception
    {
        lay(new int[] { 0, 0, 0, 34 }, new int[] { 0, 0, 2, 37 }, new int[] { 0, 4, 0, 38 }, new int[] { 0, 4, 2, 35 },
            new int[] { 0, 8, 0, 20 }, new int[] { 0, 8, 2, 20 });
        press(FIRE, RIGHT, FIRE);
        // Two of the six tiles gone shows the first pair matched and was removed.
        waitFor(() -> game.tilesLeft == 4 && GameCanvas.screenState == 2);
        waitFor(() -> game.cursorRow == 4 && game.cursorCol == 0);
        press(FIRE, RIGHT, FIRE);
        // Here the second tile pressed stays selected and the tile count stays at 4, so the second
        // pair did not match.
        waitFor(() -> game.selCol == 2 && game.selRow == 4);
        assertEquals(4, game.tilesLeft);
    }
}
