/*
 * Acts as the MIDlet entry point and as a shared store of settings and helpers for the game.
 * startApp reads the JAD properties into static fields, restores saved progress and the player
 * code from two record stores, shows the canvas, and starts a thread that runs the game loop.
 * destroyApp clears GameCanvas.running, which ends that loop; run() then calls notifyDestroyed.
 * Also holds the string, Base64 and URL-escape helpers used when talking to the ranking server.
 */
package z.playw.mahjongduels;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import game.mahjongduels.GameCanvas;

/**
 * The MIDlet: reads the settings from the JAD, loads the saved progress, shows the
 * game canvas and runs its loop on its own thread, and ends when that loop returns.
 */
public final class Mid
extends MIDlet
implements Runnable
{
    public static GameCanvas canvas;
    public static Mid midlet;

    /**
     * Each flag is true only when its JAD property is exactly "true"; an absent property leaves it
     * false.
     */
    public static boolean showPartnerLogo;
    public static boolean purchaseEnabled;
    public static boolean onlineEnabled;
    public static String purchaseUrl;
    public static String purchaseCode;
    public static String version;
    public static String gameId;
    /** Player code given by the ranking server, "" if not registered */
    public static String userCode = "";
    /** Nickname offered to the ranking server */
    public static String pendingCode = "";
    public static String lockedTag;

    /** Entries of the list menu (menu 5) */
    public static short[] listItemIds = new short[0];
    public static String[] listTitles;
    public static int listTitleIndex;
    public static String[] listLabels;

    private static final String PROGRESS_STORE = "sg";
    private static final String SETTINGS_STORE = "st";
    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    protected void startApp()
    {
        // startApp is called again when the app resumes from a pause; the canvas check keeps setup
        // and the game thread from running a second time.
        if (canvas != null)
        {
            return;
        }
        midlet = this;
        showPartnerLogo = "true".equals(getAppProperty("Show-Partner-Logo"));
        purchaseEnabled = "true".equals(getAppProperty("Purchase-Enabled"));
        onlineEnabled = "true".equals(getAppProperty("Online-Enabled"));
        purchaseUrl = getAppProperty("Purchase-Url");
        purchaseCode = getAppProperty("Purchase-Code");
        version = getAppProperty("MIDlet-Version");
        gameId = getAppProperty("Game-Id");
        loadProgress();
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        // The game loop blocks, so it runs on its own thread instead of the one that called
        // startApp.
        new Thread(this).start();
    }

    public void run()
    {
        canvas.runGameLoop();
        // Once the loop returns, the MIDlet ends itself.
        notifyDestroyed();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        // Clearing the shared flag is what makes runGameLoop return, which then leads run() to
        // call notifyDestroyed.
        GameCanvas.running = false;
    }

    private static void loadProgress()
    {
        DataInputStream in = openRecord(PROGRESS_STORE);
        try
        {
            if (in != null)
            {
                // The record begins with the number of saved pairs, followed by one pair of
                // booleans per opponent, in the order saveProgress writes them.
                int count = in.readInt();
                for (int i = 0; i < count; i++)
                {
                    GameCanvas.sessionUnlocked[i] = in.readBoolean();
                    GameCanvas.otherUnlocked[i] = in.readBoolean();
                }
            }
            in = openRecord(SETTINGS_STORE);
            // The player code is read even when no progress record exists; without a settings
            // record userCode keeps "".
            if (in != null)
            {
                userCode = in.readUTF();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /** Opens the first record of a record store, or returns null if there is none. */
    public static DataInputStream openRecord(String name)
    {
        try
        {
            // The store is opened without creating it; a missing store or record lands in the
            // catch block and yields null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static void writeRecord(String name, ByteArrayOutputStream data)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] bytes = data.toByteArray();
            // Each store holds a single record: the first save adds it and later saves overwrite
            // record 1.
            if (store.getNumRecords() == 0)
            {
                store.addRecord(bytes, 0, bytes.length);
            }
            else
            {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Saves which opponents were beaten in each mode. */
    public static void saveProgress()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeInt(GameCanvas.sessionUnlocked.length);
            for (int i = 0; i < GameCanvas.sessionUnlocked.length; i++)
            {
                out.writeBoolean(GameCanvas.sessionUnlocked[i]);
                out.writeBoolean(GameCanvas.otherUnlocked[i]);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        writeRecord(PROGRESS_STORE, bytes);
    }

    /** Saves the player code. */
    public static void saveSettings()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            new DataOutputStream(bytes).writeUTF(userCode);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        writeRecord(SETTINGS_STORE, bytes);
    }

    /** Reads a string written by encodeString: a length byte, then its UTF-8 bytes. */
    public static String readString(InputStream in) throws IOException
    {
        // The length byte is read as 0 to 255; -1 means the stream has ended.
        int length = in.read();
        if (length < 0)
        {
            throw new IOException("end of data");
        }
        byte[] data = new byte[length];
        new DataInputStream(in).readFully(data);
        return new String(data, "UTF-8");
    }

    public static byte[] encodeString(String text)
    {
        try
        {
            byte[] data = text.getBytes("UTF-8");
            byte[] result = new byte[data.length + 1];
            // The length is written as a single byte ahead of the UTF-8 bytes, the layout
            // readString expects.
            result[0] = (byte) data.length;
            System.arraycopy(data, 0, result, 1, data.length);
            return result;
        }
        catch (IOException e)
        {
            return new byte[1];
        }
    }

    /** Base64 form of the data. */
    public static String encodeData(byte[] data)
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < data.length; i += 3)
        {
            // Up to three bytes are packed into 24 bits, and each of the four output characters
            // takes 6 of them from the top.
            int bits = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length)
            {
                bits |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length)
            {
                bits |= data[i + 2] & 0xFF;
            }
            for (int j = 0; j < 4; j++)
            {
                // Characters past the data become '='; the single byte 0x41 gives "QQ==".
                buffer.append(i + j - 1 < data.length ? BASE64.charAt((bits >> (18 - 6 * j)) & 63) : '=');
            }
        }
        return buffer.toString();
    }

    /** URL-escapes the text; spaces become '+' when plusForSpace is set. */
    public static String escape(String text, boolean plusForSpace)
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Letters, digits and "-_.~" are kept as is; every other character becomes '%' and two
            // hex digits.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0)
            {
                buffer.append(c);
            }
            else if (c == ' ' && plusForSpace)
            {
                buffer.append('+');
            }
            else
            {
                // Only the low 8 bits of the character are encoded; a space without plusForSpace
                // becomes "%20".
                buffer.append('%').append("0123456789ABCDEF".charAt((c >> 4) & 15)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return buffer.toString();
    }
}
