package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class SendScoreTest
{
    @Test
    public void aWonBoardsScoreGoesToTheRankingWhichListsThePlayer() throws Exception
    {
        play(0, 0, rankingServer());
        GameCanvas game = lay(new int[] { 0, 0, 0, 10 }, new int[] { 0, 0, 2, 10 });
        press(FIRE, RIGHT, FIRE);
        waitForDialog("You won!");
        press(FIRE);
        waitFor(() -> GameCanvas.screenState == 3);
        // points 4 x level 1, no helper used, bonus 100, twice as the clock was not half gone
        int total = game.score * 2 + 100;
        press(FIRE);
        waitForDialog("Send your score?");
        press(FIRE);
        registerJam();
        assertEquals(1, GameCanvas.highScores.length);
        assertEquals("JAM", GameCanvas.highScores[0].name);
        assertEquals(total, GameCanvas.highScores[0].score);
        assertEquals("TDL", GameCanvas.highScores[0].tag);
        press(FIRE);
        waitForMenu(1);
    }
}
