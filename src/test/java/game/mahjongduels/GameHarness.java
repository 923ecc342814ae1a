package game.mahjongduels;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import z.playw.mahjongduels.Mid;

/** Starts the real MIDlet under MicroEmulator's Headless with the JAD's settings and drives it with key codes. */
final class GameHarness
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /** Messages the emulator showed, such as the platform requests */
    static final List<String> messages = new Vector<String>();

    /** Starts the game with the JAD's settings, each "Name: value" given replacing its line, up to the splash. */
    static void boot(String... settings) throws Exception
    {
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("src/main/jad/game.jad")))
        {
            for (String setting : settings)
            {
                if (setting.startsWith(line.substring(0, line.indexOf(':') + 1)))
                {
                    line = setting;
                }
            }
            jad.append(line).append('\n');
        }
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(jad.toString().getBytes("UTF-8"));
        }
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        // record stores in files under a home of the test's own, handed to a restarted game by -Drms.home
        String home = System.getProperty("rms.home");
        System.setProperty("user.home", home != null ? home : Files.createTempDirectory("home").toString());
        Headless.main(new String[] { "--rms", "file", "--propertiesjad", file.getPath(), "--appclassloader", "system",
            "z.playw.mahjongduels.Mid" });
    }

    /** Starts the ranking stand-in on the loopback port given; returns the game's Ranking-Url setting for it. */
    static String rankingServer(int port) throws Exception
    {
        Process server = new ProcessBuilder(java(), "stubs/RankingServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        return "Ranking-Url: http://127.0.0.1:" + port + "/ranking";
    }

    /** A loopback port that nothing listens on. */
    static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /** Starts the game anew in another JVM on the same record stores; returns what main() printed. */
    static List<String> restart() throws Exception
    {
        Process game = new ProcessBuilder(java(), "-Djava.awt.headless=true", "-Drms.home=" + System.getProperty("user.home"),
            "-cp", System.getProperty("java.class.path"), GameHarness.class.getName()).redirectErrorStream(true).start();
        byte[] output = game.getInputStream().readAllBytes();
        game.waitFor();
        return Arrays.asList(new String(output, "UTF-8").split("\n"));
    }

    /** The restarted game: prints the opponents it marks as beaten and the player code it loaded. */
    public static void main(String[] args) throws Exception
    {
        start();
        press(FIRE);
        waitForMenu(1);
        System.out.println("race " + Arrays.toString(GameCanvas.otherUnlocked) + " timed " + Arrays.toString(GameCanvas.sessionUnlocked)
            + " code " + Mid.userCode);
        System.exit(0);
    }

    private static String java()
    {
        return new File(System.getProperty("java.home"), "bin/java").getPath();
    }

    /** Starts the game and goes past the splash to the main menu. */
    static GameCanvas start(String... settings) throws Exception
    {
        boot(settings);
        waitFor(() -> GameCanvas.screenState == 6);
        press(FIRE);
        waitFor(() -> GameCanvas.screenState == 1 && GameCanvas.menuId == 0 && Mid.canvas.overlay == null);
        return Mid.canvas;
    }

    /** Starts the game with the settings given and a board: the opponent (0..3) in the mode (0 timed, 1 race). */
    static GameCanvas play(int opponent, int mode, String... settings) throws Exception
    {
        start(settings);
        press(FIRE);
        waitForMenu(1);
        for (int i = 0; i < opponent; i++)
        {
            press(DOWN);
        }
        press(mode == 0 ? LEFT : RIGHT, FIRE);
        waitFor(() -> GameCanvas.screenState == 2 && GameCanvas.gameState == 1);
        return Mid.canvas;
    }

    /**
     * Pauses the board, lays the tiles given as { layer, row, column, kind } in place of the board's,
     * puts the cursor on the first and goes on playing.
     */
    static GameCanvas lay(int[]... tiles) throws Exception
    {
        GameCanvas game = Mid.canvas;
        press(RIGHT_SOFT);
        waitForMenu(14);
        for (byte[] layer : game.boardCells)
        {
            Arrays.fill(layer, (byte) 0);
        }
        for (int[] tile : tiles)
        {
            byte[] cells = game.boardCells[tile[0]];
            int at = tile[1] * 14 + tile[2];
            cells[at] = (byte) (tile[3] + 3);
            cells[at + 1] = cells[at + 14] = cells[at + 15] = 2;
        }
        game.tilesLeft = tiles.length;
        game.selCol = game.selRow = game.selLayer = -1;
        game.cursorLayer = tiles[0][0];
        game.cursorRow = game.hoverRow = tiles[0][1];
        game.cursorCol = game.hoverCol = tiles[0][2];
        press(FIRE);
        waitFor(() -> GameCanvas.screenState == 2);
        return game;
    }

    /** Says yes to going online, registers the nickname JAM and waits for the ranking that follows. */
    static void registerJam() throws Exception
    {
        waitForDialog("Go online");
        press(FIRE);
        waitForDialog("Your nickname");
        press('5', '2', '6', FIRE);
        waitForRanking();
    }

    static void waitForRanking() throws Exception
    {
        waitFor(() -> Mid.canvas.overlay != null && Mid.canvas.overlay.type == 4);
    }

    static void press(int... keys)
    {
        for (int key : keys)
        {
            Mid.canvas.keyPressed(key);
            Mid.canvas.keyReleased(key);
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000L;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting; screen " + GameCanvas.screenState + ", game " + GameCanvas.gameState + ", menu "
                    + GameCanvas.menuId + ", dialog " + dialogText());
            }
            Thread.sleep(20L);
        }
    }

    /** Waits for a dialog whose text starts with the given text. */
    static Dialog waitForDialog(String text) throws Exception
    {
        waitFor(() -> dialogText() != null && dialogText().startsWith(text));
        return Mid.canvas.overlay;
    }

    static String dialogText()
    {
        Dialog dialog = Mid.canvas.overlay;
        return dialog == null ? null : dialog.text;
    }

    static void waitForMenu(int menu) throws Exception
    {
        waitFor(() -> Mid.canvas.overlay == null && GameCanvas.menuId == menu && (GameCanvas.screenState == 1 || GameCanvas.screenState == 7));
    }
}
