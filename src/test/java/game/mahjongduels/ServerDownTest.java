/*
 * Goes online against a port where nothing listens. Trying again must show the same error as a new
 * dialog, and declining must return to the Online menu with no code saved.
 */
package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

import z.playw.mahjongduels.Mid;

public class ServerDownTest
{
    @Test
    public void theErrorOffersToTryAgainAndNoReturnsToTheMenu() throws Exception
    {
        // Nothing listens on the port, so every request fails.
        start("Ranking-Url: http://127.0.0.1:" + freePort() + "/ranking");
        press(DOWN, FIRE);
        waitForMenu(8);
        press(FIRE);
        waitForDialog("Go online");
        press(FIRE);
        Dialog error = waitForDialog("1: Connection error. Try again?");
        press(FIRE);
        // Comparing with `error` tells the second failure's dialog apart from the first.
        waitFor(() -> Mid.canvas.overlay != error && dialogText() != null && dialogText().startsWith("1: Connection error"));
        press(RIGHT_SOFT);
        waitForMenu(8);
        assertTrue(GameCanvas.running);
        assertEquals("", Mid.userCode);
    }
}
