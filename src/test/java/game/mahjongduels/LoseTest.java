/*
 * Lays a board whose only pair leaves two unmatched kinds. Matching that pair must end the timed
 * game as lost with two tiles left, and the lost dialog must lead back to the main menu.
 */
package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class LoseTest
{
    @Test
    public void noFreePairLeftLosesAndReturnsToTheMainMenu() throws Exception
    {
        GameCanvas game = play(0, 0);
        // Kinds 5 and 6 have no partner, so no free pair remains after the two kind-10 tiles go.
        lay(new int[] { 0, 0, 0, 10 }, new int[] { 0, 0, 2, 10 }, new int[] { 0, 4, 0, 5 }, new int[] { 0, 4, 2, 6 });
        press(FIRE, RIGHT, FIRE);
        waitForDialog("You lost!");
        assertEquals(2, game.tilesLeft);
        press(FIRE);
        waitForMenu(0);
    }
}
