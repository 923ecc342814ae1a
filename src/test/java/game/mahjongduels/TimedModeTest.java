/*
 * Starts a timed game against the third opponent and checks the clock's minutes part. It then sets
 * the clock near zero, which must lose the game and return to the main menu.
 */
package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class TimedModeTest
{
    @Test
    public void theClockCountsDownFromTheOpponentsTimeAndAtZeroTheGameIsLost() throws Exception
    {
        GameCanvas game = play(2, 0);
        assertEquals(9L, game.minutesPart);
        // Waiting until a few seconds have passed means the clock is ticking before two seconds
        // are set.
        waitFor(() -> game.secondsPart <= 57L);
        game.minutesPart = 0L;
        game.secondsPart = 2L;
        waitForDialog("You lost!");
        press(FIRE);
        waitForMenu(0);
        assertEquals(1, GameCanvas.screenState);
    }
}
