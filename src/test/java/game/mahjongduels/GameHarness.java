package game.mahjongduels;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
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
        Headless.main(new String[] { "--rms", "memory", "--propertiesjad", file.getPath(), "--appclassloader", "system",
            "z.playw.mahjongduels.Mid" });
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
