/*
 * Pauses a timed board against the fourth opponent with the back key, and again with `hideNotify`.
 * The clock and tiles must be kept across Continue, and Quit must go to the main menu.
 */
package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest
{
    @Test
    public void backOrHidingPausesContinueReturnsQuitGoesToTheMainMenu() throws Exception
    {
        GameCanvas game = play(3, 0);
        // A copy of the first layer lets the test check that pausing and continuing leave the
        // tiles untouched.
        byte[] layer = game.boardCells[0].clone();
        press(RIGHT_SOFT);
        waitForMenu(14);
        assertArrayEquals(new String[] { "Continue", "Quit" }, GameCanvas.menuLabels);
        // The seconds part must not change during 1.5 seconds of pause.
        long seconds = game.secondsPart;
        Thread.sleep(1500L);
        assertEquals(seconds, game.secondsPart);
        press(FIRE);
        waitFor(() -> GameCanvas.screenState == 2 && GameCanvas.gameState == 1);
        assertArrayEquals(layer, game.boardCells[0]);
        // Hiding the canvas opens the same pause menu, 14, as the back key.
        game.hideNotify();
        waitForMenu(14);
        // DOWN moves to Quit, the second label.
        press(DOWN, FIRE);
        waitForMenu(0);
        assertEquals(1, GameCanvas.screenState);
    }
}
