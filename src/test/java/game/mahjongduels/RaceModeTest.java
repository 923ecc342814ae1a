/*
 * Plays a race against the first opponent on five laid pairs. Each match must restart the clock,
 * and a streak of four pairs of one suit must earn the 100 bonus. Each run-out must cost a life,
 * and the last life lost must end the game.
 */
package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class RaceModeTest
{
    @Test
    public void eachMatchRestartsTheClockFourOfASuitGive100ARunOutCostsALifeAndTheLastLosesTheGame() throws Exception
    {
        GameCanvas game = play(0, 1);
        // Kinds 9 to 12 are the four pairs of one suit, and kind 30 is a fifth pair that stays on
        // the board.
        lay(new int[] { 0, 0, 0, 9 }, new int[] { 0, 0, 2, 9 }, new int[] { 0, 2, 0, 10 }, new int[] { 0, 2, 2, 10 },
            new int[] { 0, 4, 0, 11 }, new int[] { 0, 4, 2, 11 }, new int[] { 0, 6, 0, 12 }, new int[] { 0, 6, 2, 12 },
            new int[] { 0, 8, 0, 30 }, new int[] { 0, 8, 2, 30 });
        int score = game.score;
        // Waiting until the clock shows 14 seconds or less makes the restart to 15 or more
        // visible.
        waitFor(() -> game.raceSecondsLeft <= 14L);
        for (int row = 0; row < 8; row += 2)
        {
            // Tiles left after this match: 8 after row 0, down to 2 after row 6.
            int left = 8 - row;
            // Setting both the cursor and the hover position puts the selection on the left tile
            // of the row's pair.
            game.cursorRow = game.hoverRow = row;
            game.cursorCol = game.hoverCol = 0;
            press(FIRE, RIGHT, FIRE);
            waitFor(() -> game.tilesLeft == left && GameCanvas.screenState == 2 && GameCanvas.gameState == 1);
        }
        assertTrue(game.raceSecondsLeft >= 15L);
        // four pairs of one suit in a row: 1 x 1 + 2 x 2 + 3 x 3 + 4 x 4 points twice each, and the race's 100
        assertEquals(score + 60 + 100, game.score);
        // Two seconds left is short enough for the run-out to come within the wait, costing a life
        // and restarting the clock.
        game.raceSecondsLeft = 2L;
        waitFor(() -> GameCanvas.livesLeft == 2);
        assertTrue(game.raceSecondsLeft >= 15L);
        // With one life, the next run-out ends the game.
        GameCanvas.livesLeft = 1;
        game.raceSecondsLeft = 1L;
        waitForDialog("You lost!");
        press(FIRE);
        waitForMenu(0);
    }
}
