/*
 * Stand-in for the game's online ranking server, which can't be had: a plain in-memory server on this
 * machine's loopback for the requests that NetRequest sends. Start it with
 *     java stubs/RankingServer.java PORT
 * Request body: u8 type, u8 length + UTF-8 player code, then the type's data.
 * Reply body: u8 status, then the status's data.
 *   3 ask for a code   -> 0 (the player then picks a nickname)
 *   2 nickname (bytes) -> 0 registered (the nickname is the player's code), 3 + suggestion if taken, 5 if not valid
 *   0 score            -> 0 + ranking, 2 if the code is not registered; kind 1 adds the score, kind 0 only reads
 *   other              -> 1
 * Ranking: u8 count, u32 total, then per entry u32 score, u8 length + UTF-8 name, 3-byte tag, u64 date, u32 rank.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RankingServer
{
    static final Set<String> players = new HashSet<>();
    static final List<Object[]> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange ->
        {
            byte[] reply;
            try (InputStream body = exchange.getRequestBody())
            {
                reply = answer(new DataInputStream(body));
            }
            catch (IOException | RuntimeException e)
            {
                e.printStackTrace();
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("Ranking stand-in on 127.0.0.1:" + args[0]);
    }

    static String readString(DataInputStream in) throws IOException
    {
        byte[] data = new byte[in.readUnsignedByte()];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    static void writeString(DataOutputStream out, String text) throws IOException
    {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        out.writeByte(data.length);
        out.write(data);
    }

    static synchronized byte[] answer(DataInputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int type = in.readUnsignedByte();
        String code = readString(in).toUpperCase();
        if (type == 3)
        {
            out.writeByte(0);
        }
        else if (type == 2)
        {
            String name = new String(in.readAllBytes(), StandardCharsets.UTF_8).toUpperCase();
            if (name.length() < 3 || name.length() > 14 || !name.chars().allMatch(Character::isLetterOrDigit))
            {
                out.writeByte(5);
            }
            else if (players.contains(name))
            {
                String suggestion = name;
                for (int n = 1; players.contains(suggestion); n++)
                {
                    String number = String.valueOf(n);
                    suggestion = name.substring(0, Math.min(name.length(), 14 - number.length())) + number;
                }
                out.writeByte(3);
                writeString(out, suggestion);
            }
            else
            {
                players.add(name);
                out.writeByte(0);
            }
        }
        else if (type == 0)
        {
            if (!players.contains(code))
            {
                out.writeByte(2);
                return bytes.toByteArray();
            }
            int kind = in.readUnsignedByte();
            in.readFully(new byte[in.readUnsignedByte() * 16 + 1]);
            String gameId = readString(in);
            readString(in);
            int score = in.readInt();
            if (kind == 1)
            {
                scores.add(new Object[] { score, code, (gameId + "   ").substring(0, 3), System.currentTimeMillis() });
                scores.sort((a, b) -> (Integer) b[0] - (Integer) a[0]);
            }
            out.writeByte(0);
            int count = Math.min(10, scores.size());
            out.writeByte(count);
            out.writeInt(scores.size());
            for (int i = 0; i < count; i++)
            {
                Object[] entry = scores.get(i);
                out.writeInt((Integer) entry[0]);
                writeString(out, (String) entry[1]);
                out.write(((String) entry[2]).getBytes(StandardCharsets.US_ASCII));
                out.writeLong((Long) entry[3]);
                out.writeInt(i + 1);
            }
        }
        else
        {
            out.writeByte(1);
        }
        return bytes.toByteArray();
    }
}
