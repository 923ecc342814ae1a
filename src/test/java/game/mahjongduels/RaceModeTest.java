package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class RaceModeTest
{
    @Test
    public void eachMatchRestartsTheClockARunOutCostsALifeAndTheLastLosesTheGame() throws Exception
    {
        GameCanvas game = play(0, 1);
        lay(new int[] { 0, 0, 0, 10 }, new int[] { 0, 0, 2, 10 }, new int[] { 0, 4, 0, 12 }, new int[] { 0, 4, 2, 12 });
        waitFor(() -> game.minutesLeft <= 14L);
        press(FIRE, RIGHT, FIRE);
        waitFor(() -> game.tilesLeft == 2);
        assertTrue(game.minutesLeft >= 15L);
        game.minutesLeft = 2L;
        waitFor(() -> GameCanvas.livesLeft == 2);
        assertTrue(game.minutesLeft >= 15L);
        GameCanvas.livesLeft = 1;
        game.minutesLeft = 1L;
        waitForDialog("You lost!");
        press(FIRE);
        waitForMenu(0);
    }
}
