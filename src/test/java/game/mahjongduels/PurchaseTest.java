/*
 * Opens More games twice. The back key closes the offer, and the left soft key accepts it,
 * stopping the game and handing the emulator a link that carries the player data.
 */
package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import java.net.URLEncoder;
import java.util.Base64;

import org.junit.Test;

public class PurchaseTest
{
    @Test
    public void noReturnsToTheMenuYesHandsThePlatformTheLinkAndEnds() throws Exception
    {
        start();
        press(DOWN, DOWN, FIRE);
        waitForDialog(GameCanvas.texts[53]);
        press(RIGHT_SOFT);
        waitForMenu(0);
        press(DOWN, DOWN, FIRE);
        waitForDialog(GameCanvas.texts[53]);
        // Here the left soft key accepts the offer.
        press(LEFT_SOFT);
        waitFor(() -> !GameCanvas.running && !messages.isEmpty());
        // code 101 (u16), the code's bytes 1A1B2C3D4E5F, then 102, 1 and 1001 (u32)
        byte[] data = { 0, 101, 0x1A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F, 102, 1, 0, 0, 3, (byte) 0xE9 };
        // The data is Base64-encoded, then URL-encoded as the `dat` parameter; `endsWith` lets the
        // emulator's message carry text before the link.
        String url = "http://localhost/more-games?dat=" + URLEncoder.encode(Base64.getEncoder().encodeToString(data), "UTF-8");
        assertTrue(messages.toString(), messages.get(0).endsWith(url));
    }
}
