/*
 * Boots with the partner logo turned on and follows the intro, then the splash. The splash must go
 * to the main menu by itself after more than three seconds, showing its six labels.
 */
package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void introShowsPartnerLogoThenSplashGoesOnByItselfToTheMainMenu() throws Exception
    {
        boot("Show-Partner-Logo: true");
        // `introStage` 1 or more, with a logo loaded, means the partner logo is up.
        waitFor(() -> GameCanvas.introStage >= 1 && GameCanvas.logoImage != null);
        assertNotSame(GameCanvas.studioImage, GameCanvas.logoImage);
        waitFor(() -> GameCanvas.screenState == 6);
        assertEquals("Press a key", GameCanvas.texts[109]);
        // The time is taken when the splash appears, so the check below measures how long it
        // stays.
        long splash = System.currentTimeMillis();
        waitFor(() -> GameCanvas.screenState == 1);
        assertTrue(System.currentTimeMillis() - splash > 3000L);
        assertEquals(0, GameCanvas.menuId);
        assertArrayEquals(new String[] { "Play", "Online", "More games", "Help", "About", "Exit" }, GameCanvas.menuLabels);
        assertEquals(1, GameCanvas.menuFlags);
    }
}
