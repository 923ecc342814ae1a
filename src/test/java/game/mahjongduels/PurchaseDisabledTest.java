/*
 * With purchase turned off in the JAD, More games shows a message instead. Closing it keeps the
 * game running, and nothing goes to the platform.
 */
package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PurchaseDisabledTest
{
    @Test
    public void showsTheNotAvailableMessage() throws Exception
    {
        start("Purchase-Enabled: false");
        // Two DOWNs reach More games; `texts[54]` is the message used when purchase is off.
        press(DOWN, DOWN, FIRE);
        waitForDialog(GameCanvas.texts[54]);
        press(RIGHT_SOFT);
        waitForMenu(0);
        assertTrue(GameCanvas.running);
        // An empty `messages` means the emulator was handed no request.
        assertTrue(messages.isEmpty());
    }
}
