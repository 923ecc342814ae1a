/*
 * Drives the main menu with the arrow keys and the number keys. It opens the opponents menu and
 * switches its mode, opens and closes the Online menu, and checks that back on the main menu
 * changes nothing.
 */
package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void keysMoveTheBarOpenMenusSwitchModesAndGoBack() throws Exception
    {
        start();
        // DOWN and '8' each move the bar one item down, from 0 to 2; '2' moves it up.
        press(DOWN, '8');
        waitFor(() -> GameCanvas.selectedIndex == 2);
        press(UP);
        waitFor(() -> GameCanvas.selectedIndex == 1);
        press('2', '2');
        waitFor(() -> GameCanvas.selectedIndex == 0);
        // The left soft key opens the item under the bar, here Play.
        press(LEFT_SOFT);
        waitForMenu(1);
        // `menuId` also indexes `texts` for the menu's title.
        assertEquals("Opponents", GameCanvas.texts[GameCanvas.menuId]);
        assertArrayEquals(new String[] { "Hana", "Jun", "Kaito", "Mei" }, GameCanvas.menuLabels);
        assertArrayEquals(new String[] { "Timed", "Race" }, GameCanvas.subLabels);
        // RIGHT turns the mode row to Race, and '4' turns it back to Timed.
        press(RIGHT);
        waitFor(() -> GameCanvas.currentMode == GameCanvas.modeRace && GameCanvas.scrollIndex == 1);
        press('4');
        waitFor(() -> GameCanvas.currentMode == GameCanvas.modeTimed && GameCanvas.scrollIndex == 0);
        press(RIGHT_SOFT);
        waitForMenu(0);
        // '5' opens the item like FIRE does, here Online, menu 8.
        press(DOWN, '5');
        waitForMenu(8);
        assertArrayEquals(new String[] { "Send score", "See ranking" }, GameCanvas.menuLabels);
        press(RIGHT_SOFT);
        waitForMenu(0);
        // Back returns with the bar still on Online, index 1.
        assertEquals(1, GameCanvas.selectedIndex);
        // On the main menu itself, back stays on menu 0.
        press(RIGHT_SOFT);
        Thread.sleep(300L);
        assertEquals(0, GameCanvas.menuId);
    }
}
