/*
 * Checks that the About dialog shows the JAD's MIDlet-Version between two texts and closes back to
 * the main menu.
 */
package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class AboutTest
{
    @Test
    public void showsTheVersionFromTheJad() throws Exception
    {
        start("MIDlet-Version: 2.3.4");
        // Four steps down from the start of the menu reach the About entry.
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        Dialog about = waitForDialog(GameCanvas.texts[45]);
        assertEquals(GameCanvas.texts[45] + "\n\nV.2.3.4" + GameCanvas.texts[46], about.text);
        assertEquals("About", about.title);
        // The right soft key dismisses the dialog.
        press(RIGHT_SOFT);
        waitForMenu(0);
    }
}
