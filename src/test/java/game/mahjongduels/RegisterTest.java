package game.mahjongduels;

import static game.mahjongduels.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

import z.playw.mahjongduels.Mid;

public class RegisterTest
{
    @Test
    public void aNicknameOfThreeLettersOrMoreBecomesTheSavedCodeATakenOneBringsASuggestion() throws Exception
    {
        start(rankingServer(freePort()));
        press(DOWN, FIRE);
        waitForMenu(8);
        press(FIRE);
        waitForDialog("Go online");
        press(FIRE);
        Dialog prompt = waitForDialog("Your nickname");
        // The second '2' turns A into B, so the entry reads JB, and the left soft key sends it.
        press('5', '2', '2', LEFT_SOFT);
        waitFor(() -> "JB".equals(prompt.entry.toString()));
        Thread.sleep(300L);
        // Two letters are too few, so the same prompt stays open.
        assertSame(prompt, Mid.canvas.overlay);
        // The right soft key deletes B, and '2' and '6' then add A and M to make JAM.
        press(RIGHT_SOFT, '2', '6', FIRE);
        waitForRanking();
        assertEquals("JAM", Mid.userCode);
        assertEquals("JAM", GameCanvas.highScores[0].name);
        press(FIRE);
        waitForMenu(8);
        // The restarted JVM reads the record stores and prints the loaded code.
        assertTrue(restart().stream().anyMatch(line -> line.endsWith(" code JAM")));

        Mid.userCode = "";
        press(FIRE);
        waitForDialog("Go online");
        press(FIRE);
        waitForDialog("Your nickname");
        press('5', '2', '6', FIRE);
        waitForDialog("Nickname taken. Take this one? JAM1");
        press(FIRE);
        waitForRanking();
        assertEquals("JAM1", Mid.userCode);
    }
}
