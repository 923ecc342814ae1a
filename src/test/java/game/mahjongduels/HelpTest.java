/*
 * Opens both Help topics from the main menu. Each page's text and title must match the topic, and
 * the back key and FIRE must each close a page back to menu 7.
 */
package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest
{
    @Test
    public void bothTopicsOpenTheirPageAndCloseBackToTheHelpMenu() throws Exception
    {
        start();
        // Three DOWNs from Play reach Help, the fourth label.
        press(DOWN, DOWN, DOWN, FIRE);
        waitForMenu(7);
        assertArrayEquals(new String[] { "How to play", "Helpers" }, GameCanvas.menuLabels);
        press(FIRE);
        // The page text is taken from `texts` so the check does not copy it; indexes 43 and 44 are
        // the two topics.
        Dialog page = waitForDialog(GameCanvas.texts[43]);
        assertEquals("How to play", page.title);
        press(RIGHT_SOFT);
        waitForMenu(7);
        press(DOWN, FIRE);
        page = waitForDialog(GameCanvas.texts[44]);
        assertEquals("Helpers", page.title);
        press(FIRE);
        waitForMenu(7);
        press(RIGHT_SOFT);
        waitForMenu(0);
    }
}
