/*
 * Opens the exit dialog from the main menu twice. Declining keeps the game running on menu 0, and
 * accepting stops it and takes the emulator off this MIDlet.
 */
package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import z.playw.mahjongduels.Mid;

public class ExitTest
{
    @Test
    public void noStaysInTheMenuYesEndsTheGame() throws Exception
    {
        start();
        // The bar ends on Exit, the sixth label of the main menu.
        press(UP, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        waitForDialog("Exit the game?");
        press(RIGHT_SOFT);
        waitForMenu(0);
        assertTrue(GameCanvas.running);
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        waitForDialog("Exit the game?");
        press(FIRE);
        // After the game stops, `MIDletBridge` no longer returns the game's own MIDlet.
        waitFor(() -> !GameCanvas.running && MIDletBridge.getCurrentMIDlet() != Mid.midlet);
    }
}
