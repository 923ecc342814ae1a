package game.mahjongduels;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.mahjongduels.Mid;

/**
 * One request to the ranking server, run on its own thread: an HTTP POST to the JAD's Ranking-Url whose body is
 * the request type (u8), the player's code (Mid.encodeString) and then the bytes written to output.
 * The reply is a status byte, then its data, left in input. A failed connection gives status 6 with the
 * error number 1 in input, a reply other than HTTP 200 status 6 with the number 2.
 * Types: 3 asks for a code, 2 sends a nickname, 0 sends a score.
 */
public final class NetRequest
implements Runnable
{
    /** Play figures of each slot: milliseconds, count, extra */
    private static final long[][] figures = new long[2][3];

    public final int type;
    public final ByteArrayOutputStream output;
    public ByteArrayInputStream input;
    public volatile int status = -1;
    public HttpConnection connection;

    public NetRequest(int type, ByteArrayOutputStream output)
    {
        this.type = type;
        this.output = output;
    }

    public void run()
    {
        try
        {
            connection = (HttpConnection) Connector.open(Mid.midlet.getAppProperty("Ranking-Url"));
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = connection.openOutputStream();
            out.write(type);
            out.write(Mid.encodeString(Mid.userCode));
            out.write(output.toByteArray());
            out.close();
            if (connection.getResponseCode() != HttpConnection.HTTP_OK)
            {
                fail(2);
                return;
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            int read;
            while ((read = in.read()) != -1)
            {
                reply.write(read);
            }
            in.close();
            byte[] data = reply.toByteArray();
            if (data.length == 0)
            {
                fail(2);
                return;
            }
            input = new ByteArrayInputStream(data, 1, data.length - 1);
            status = data[0];
        }
        catch (IOException e)
        {
            fail(1);
        }
    }

    private void fail(int error)
    {
        input = new ByteArrayInputStream(new byte[] { (byte) error });
        status = 6;
    }

    /** Adds play figures to a slot: 0 level starts, 1 play time. */
    public static void record(long ms, int slot, int count, int extra)
    {
        figures[slot][0] += ms;
        figures[slot][1] += count;
        figures[slot][2] += extra;
    }

    /** Adds the play time of the level under way. */
    public static void flush()
    {
        record(GameCanvas.ticksA, 1, 0, 0);
        GameCanvas.ticksA = 0L;
    }

    /** Writes the figures: u8 slots, then u64 ms, u32 count, u32 extra a slot. */
    public static void writeTo(DataOutputStream out) throws IOException
    {
        out.writeByte(figures.length);
        for (int i = 0; i < figures.length; i++)
        {
            out.writeLong(figures[i][0]);
            out.writeInt((int) figures[i][1]);
            out.writeInt((int) figures[i][2]);
        }
    }
}
