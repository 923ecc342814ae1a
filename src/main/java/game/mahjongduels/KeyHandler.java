package game.mahjongduels;

import java.util.Vector;

/**
 * Queues the key events of the canvas for the game thread, as characters:
 * '\u0000' fire, '\u0001' right soft key, '\u0002' left soft key, '\u0003'..'\u0006' left, right, up, down,
 * and the keypad keys as themselves.
 */
public final class KeyHandler
{
    /** Letters of the keypad keys '0'..'9', '*' and '#', for multi-tap text entry */
    public String[] letters;
    public volatile boolean pending;
    /** Kind of the last event taken: 0 pressed, 1 released */
    public int kind;
    private final Vector events = new Vector();

    public KeyHandler(String keypad)
    {
        letters = GameCanvas.splitString(keypad, '^');
    }

    public void press(int keyCode)
    {
        add(keyCode, 0);
    }

    public void release(int keyCode)
    {
        add(keyCode, 1);
    }

    private void add(int keyCode, int eventKind)
    {
        char ch;
        switch (keyCode)
        {
        case -5:
            ch = '\u0000';
            break;
        case -7:
            ch = '\u0001';
            break;
        case -6:
            ch = '\u0002';
            break;
        case -3:
            ch = '\u0003';
            break;
        case -4:
            ch = '\u0004';
            break;
        case -1:
            ch = '\u0005';
            break;
        case -2:
            ch = '\u0006';
            break;
        default:
            if ((keyCode < '0' || keyCode > '9') && keyCode != '*' && keyCode != '#')
            {
                return;
            }
            ch = (char) keyCode;
        }
        synchronized (events)
        {
            events.addElement(new int[] { ch, eventKind });
            pending = true;
        }
    }

    public char nextKey()
    {
        synchronized (events)
        {
            int[] event = (int[]) events.elementAt(0);
            events.removeElementAt(0);
            pending = !events.isEmpty();
            kind = event[1];
            return (char) event[0];
        }
    }

    public void clear()
    {
        synchronized (events)
        {
            events.removeAllElements();
            pending = false;
        }
    }
}
