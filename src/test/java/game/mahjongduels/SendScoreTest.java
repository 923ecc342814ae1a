package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import z.playw.mahjongduels.Mid;

public class SendScoreTest
{
    @Test
    public void aWonBoardsScoreGoesToTheRankingWhichListsThePlayerAlsoWhenSentAgainAfterAnError() throws Exception
    {
        // The port starts out free, so the first send must fail with a connection error.
        int port = freePort();
        String url = "http://127.0.0.1:" + port + "/ranking";
        play(0, 0, "Ranking-Url: " + url);
        // Setting the code beforehand means the send skips the nickname prompt.
        Mid.userCode = "JAM";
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
        waitForDialog("1: Connection error. Try again?");
        // the ranking server comes up, knowing JAM, and the player tries again
        rankingServer(port);
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(new byte[] { 2, 0, 'J', 'A', 'M' });
        assertEquals(200, http.getResponseCode());
        // FIRE accepts Try again.
        press(FIRE);
        waitForRanking();
        assertEquals(1, GameCanvas.highScores.length);
        assertEquals("JAM", GameCanvas.highScores[0].name);
        assertEquals(total, GameCanvas.highScores[0].score);
        assertEquals("TDL", GameCanvas.highScores[0].tag);
        press(FIRE);
        waitForMenu(1);
    }
}
