package game.mahjongduels;

import javax.microedition.lcdui.Graphics;

/**
 * A modal dialog run from the game thread: it is painted as the canvas overlay and reads the keys itself
 * until it is answered. Types: 0 message, 1 question, 4 the ranking in GameCanvas.highScores;
 * prompt() enters text with the keypad's multi-tap letters, waitFor() shows a text until a thread ends.
 */
public final class Dialog
{
    /** Time within which pressing the same key again picks its next letter */
    private static final long TAP_MS = 1000L;

    int type;
    int style;
    String text;
    String title;
    BitmapFont font;
    int softKeys;
    StringBuffer entry;

    private Dialog(int type, int style, char[] text, char[] title, BitmapFont font, int softKeys)
    {
        this.type = type;
        this.style = style;
        this.text = new String(text);
        this.title = new String(title);
        this.font = font;
        this.softKeys = softKeys;
    }

    /** Returns 1 when answered with the left soft key or fire, 2 with the right soft key. */
    public static int show(int type, int style, char[] text, char[] title, BitmapFont font, GameCanvas canvas, int softKeys)
    {
        Dialog dialog = new Dialog(type, style, text, title, font, softKeys);
        int answer = 0;
        while (answer == 0 && GameCanvas.running)
        {
            char key = dialog.nextKey(canvas);
            if (key == '\u0000' || key == '\u0002' || key == '5')
            {
                answer = 1;
            }
            else if (key == '\u0001')
            {
                answer = 2;
            }
        }
        canvas.overlay = null;
        return answer == 0 ? 2 : answer;
    }

    /** Returns the text typed, from min to max characters, or "" if given up. */
    public static String prompt(char[] text, char[] title, BitmapFont font, GameCanvas canvas, int min, int max)
    {
        Dialog dialog = new Dialog(1, 1, text, title, font, 5);
        dialog.entry = new StringBuffer();
        char lastKey = 0;
        long lastTime = 0L;
        int tap = 0;
        while (GameCanvas.running)
        {
            char key = dialog.nextKey(canvas);
            int length = dialog.entry.length();
            int keyIndex = "0123456789*#".indexOf(key);
            if (keyIndex >= 0)
            {
                String letters = GameCanvas.keyHandler.letters[keyIndex];
                long now = System.currentTimeMillis();
                if (key == lastKey && now - lastTime < TAP_MS && length > 0)
                {
                    tap = (tap + 1) % letters.length();
                    dialog.entry.setCharAt(length - 1, letters.charAt(tap));
                }
                else if (length < max)
                {
                    tap = 0;
                    dialog.entry.append(letters.charAt(0));
                }
                lastKey = key;
                lastTime = now;
            }
            else if ((key == '\u0000' || key == '\u0002') && length >= min)
            {
                canvas.overlay = null;
                return dialog.entry.toString();
            }
            else if (key == '\u0001')
            {
                if (length == 0)
                {
                    break;
                }
                dialog.entry.setLength(length - 1);
                lastKey = 0;
            }
        }
        canvas.overlay = null;
        return "";
    }

    /** Shows the text until the thread has ended. */
    public static void waitFor(char[] text, char[] title, BitmapFont font, Thread thread, GameCanvas canvas) throws InterruptedException
    {
        canvas.overlay = new Dialog(0, 1, text, title, font, 0);
        canvas.repaint();
        canvas.serviceRepaints();
        thread.join();
        canvas.overlay = null;
        GameCanvas.keyHandler.clear();
    }

    /** Paints the dialog, then waits for the next key pressed. */
    private char nextKey(GameCanvas canvas)
    {
        canvas.overlay = this;
        canvas.repaint();
        canvas.serviceRepaints();
        KeyHandler keys = GameCanvas.keyHandler;
        while (GameCanvas.running)
        {
            while (keys.pending)
            {
                char key = keys.nextKey();
                if (keys.kind == 0)
                {
                    return key;
                }
            }
            try
            {
                Thread.sleep(20L);
            }
            catch (InterruptedException e)
            {
                break;
            }
        }
        return '\u0001';
    }

    public void paint(Graphics g)
    {
        GameCanvas.drawBackground(g);
        GameCanvas.drawButtonBox(g, 4, 18, 120, 120);
        font.setStyle(style);
        font.drawTextBox(g, title, 8, 22, 112, 10, Graphics.HCENTER | Graphics.TOP);
        if (type == 4)
        {
            int y = 36;
            for (int i = 0; i < GameCanvas.highScores.length && y + font.lineHeight < 136; i++, y += font.lineHeight)
            {
                font.drawText(g, (i + 1) + ". " + GameCanvas.highScores[i].name, 10, y, Graphics.TOP | Graphics.LEFT);
                font.drawText(g, "" + GameCanvas.highScores[i].score, 118, y, Graphics.TOP | Graphics.RIGHT);
            }
        }
        else
        {
            String body = entry == null ? text : text + "\n\n" + entry + "_";
            font.drawTextBox(g, body, 10, 34, 108, 100, Graphics.HCENTER | Graphics.VCENTER);
        }
        GameCanvas.drawFlags(g, softKeys);
    }
}
