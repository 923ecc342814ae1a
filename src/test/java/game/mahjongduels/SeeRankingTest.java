/*
 * Registers JAM, which also shows the ranking, then opens See ranking. The list must still hold
 * the single entry, since only a send adds a score.
 */
package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

import z.playw.mahjongduels.Mid;

public class SeeRankingTest
{
    @Test
    public void seeingTheRankingAddsNothing() throws Exception
    {
        start(rankingServer(freePort()));
        press(DOWN, FIRE);
        waitForMenu(8);
        press(FIRE);
        registerJam();
        // Registration already sent one score.
        assertEquals(1, GameCanvas.highScoreCount);
        press(FIRE);
        waitForMenu(8);
        // See ranking is the second label of menu 8.
        press(DOWN, FIRE);
        waitForRanking();
        assertEquals("See ranking", Mid.canvas.overlay.title);
        assertEquals(1, GameCanvas.highScoreCount);
        assertEquals(1, GameCanvas.highScores.length);
        assertEquals("JAM", GameCanvas.highScores[0].name);
    }
}
