/*
 * Wins a race against the third opponent by clearing one laid pair, then declines to send the
 * score. The opponent must be marked in `otherUnlocked` only, and a restarted game must load the
 * same marks.
 */
package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class WinTest
{
    @Test
    public void aClearedBoardShowsTheResultsAndMarksTheOpponentAlsoAfterARestart() throws Exception
    {
        GameCanvas game = play(2, 1);
        lay(new int[] { 0, 0, 0, 10 }, new int[] { 0, 0, 2, 10 });
        press(FIRE, RIGHT, FIRE);
        waitForDialog("You won!");
        press(FIRE);
        waitFor(() -> GameCanvas.screenState == 3);
        assertTrue(game.score > 0);
        press(FIRE);
        waitForDialog("Send your score?");
        // The right soft key declines to send, going back to the opponents menu.
        press(RIGHT_SOFT);
        waitForMenu(1);
        // The mode row returns to Timed.
        waitFor(() -> GameCanvas.currentMode == GameCanvas.modeTimed);
        assertArrayEquals(new boolean[] { false, false, true, false }, GameCanvas.otherUnlocked);
        assertArrayEquals(new boolean[4], GameCanvas.sessionUnlocked);

        // The restarted game prints the marks it loaded; nothing after "code " means no player
        // code was saved.
        assertTrue(restart().contains("race [false, false, true, false] timed [false, false, false, false] code "));
    }
}
