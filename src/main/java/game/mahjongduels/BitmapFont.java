/*
 * Turns a .pifont byte image into glyph tables and draws strings with it, one glyph image region
 * at a time. load() lays the glyphs side by side in one horizontal strip, recording each glyph's x
 * offset and width. The first draw in each style renders that strip into an image in the style's
 * colour and caches it. drawText measures and anchors one line, then copies each glyph's region
 * from the strip. drawTextBox word-wraps text into lines, places the block in the box, and hands
 * each line to drawText.
 */
package game.mahjongduels;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font. Its file (.pifont) holds: u8 glyph height, u8 glyph count, then for each glyph
 * u16 character and u8 advance width, then for each glyph one byte a row (bit 7 the leftmost pixel).
 * Each style draws the glyphs in its own colour.
 */
public final class BitmapFont
{
    /**
     * Indexed by the current style, as strips is; setStyle does no range check, so a style outside
     * this table fails when the strip is built.
     */
    private static final int[] STYLE_COLOURS = { 0xFFFFFFFF, 0xFFFFEE99 };

    public int lineHeight;
    private char[] chars;
    private int[] widths;
    private int[] offsets;
    /**
     * Sum of all advance widths, so glyph i spans columns offsets[i] to offsets[i] + widths[i] - 1
     * of the strip.
     */
    private int stripWidth;
    private byte[] rows;
    /**
     * One lazily built strip image per style, reused by every later draw in that style.
     */
    private final Image[] strips = new Image[STYLE_COLOURS.length];
    private int style;

    public static BitmapFont load(byte[] data)
    {
        BitmapFont font = new BitmapFont();
        int height = data[0] & 0xFF;
        int count = data[1] & 0xFF;
        font.lineHeight = height;
        font.chars = new char[count];
        font.widths = new int[count];
        font.offsets = new int[count];
        for (int i = 0; i < count; i++)
        {
            // Each glyph entry is 3 bytes after the 2-byte header; with count 3 the entries sit at
            // 2, 5 and 8, and the row bitmaps start at 11.
            int at = 2 + i * 3;
            font.chars[i] = (char) (((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF));
            font.widths[i] = data[at + 2] & 0xFF;
            // Offsets accumulate the widths: widths 5, 3 and 6 give offsets 0, 5 and 8 and a
            // stripWidth of 14.
            font.offsets[i] = font.stripWidth;
            font.stripWidth += font.widths[i];
        }
        font.rows = new byte[count * height];
        // Rows are stored glyph by glyph, lineHeight bytes each, which is the g * lineHeight + y
        // indexing used in strip().
        System.arraycopy(data, 2 + count * 3, font.rows, 0, font.rows.length);
        return font;
    }

    public void setStyle(int newStyle)
    {
        style = newStyle;
    }

    private int glyph(char c)
    {
        for (int i = 0; i < chars.length; i++)
        {
            if (chars[i] == c)
            {
                return i;
            }
        }
        // Unknown characters fall back to the '?' glyph, and to glyph 0 when the font has no '?';
        // the c == '?' test ends that recursion.
        return c == '?' ? 0 : glyph('?');
    }

    public int measure(char[] text)
    {
        int width = 0;
        for (int i = 0; i < text.length; i++)
        {
            width += widths[glyph(text[i])];
        }
        return width;
    }

    private Image strip()
    {
        // Pixels left unset stay 0 and so are fully transparent once createRGBImage is given alpha
        // processing.
        if (strips[style] == null)
        {
            int[] argb = new int[stripWidth * lineHeight];
            for (int g = 0; g < chars.length; g++)
            {
                for (int y = 0; y < lineHeight; y++)
                {
                    int bits = rows[g * lineHeight + y];
                    // A row is one byte, so at most 8 columns carry pixels; any wider advance is
                    // blank spacing.
                    for (int x = 0; x < widths[g] && x < 8; x++)
                    {
                        if ((bits & (0x80 >> x)) != 0)
                        {
                            argb[y * stripWidth + offsets[g] + x] = STYLE_COLOURS[style];
                        }
                    }
                }
            }
            strips[style] = Image.createRGBImage(argb, stripWidth, lineHeight, true);
        }
        return strips[style];
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        char[] line = text.toCharArray();
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= measure(line) / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= measure(line);
        }
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= lineHeight / 2;
        }
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
        {
            y -= lineHeight;
        }
        Image image = strip();
        for (int i = 0; i < line.length; i++)
        {
            int index = glyph(line[i]);
            g.drawRegion(image, offsets[index], 0, widths[index], lineHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
            x += widths[index];
        }
    }

    /** Draws the text word-wrapped to the box, aligned in it as the anchor says. */
    public void drawTextBox(Graphics g, String text, int x, int y, int w, int h, int anchor)
    {
        Vector lines = new Vector();
        String[] paragraphs = GameCanvas.splitString(text, '\n');
        for (int p = 0; p < paragraphs.length; p++)
        {
            String rest = paragraphs[p] == null ? "" : paragraphs[p];
            // Split while the remaining text is too wide, breaking at the last space where the
            // prefix still fits.
            while (measure(rest.toCharArray()) > w)
            {
                int cut = rest.length() - 1;
                while (cut > 0 && (rest.charAt(cut) != ' ' || measure(rest.substring(0, cut).toCharArray()) > w))
                {
                    cut--;
                }
                // No usable space: cut at the longest prefix that fits, but keep at least one
                // character.
                if (cut == 0)
                {
                    cut = rest.length() - 1;
                    while (cut > 1 && measure(rest.substring(0, cut).toCharArray()) > w)
                    {
                        cut--;
                    }
                }
                lines.addElement(rest.substring(0, cut));
                // The break space, and any leading or trailing blanks, are trimmed from the next
                // line.
                rest = rest.substring(cut).trim();
            }
            // The last piece of each paragraph is added even when empty, so blank paragraphs keep
            // their line.
            lines.addElement(rest);
        }
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0)
        {
            // Vertical placement uses the whole block: with h 100, three lines and lineHeight 10,
            // the first line starts 35 below y.
            top += (h - lines.size() * lineHeight) / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            top += h - lines.size() * lineHeight;
        }
        int left = x;
        // left becomes the anchor point inside the box, and drawText aligns each line about it
        // using the same horizontal anchor bits.
        if ((anchor & Graphics.HCENTER) != 0)
        {
            left += w / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            left += w;
        }
        for (int i = 0; i < lines.size(); i++)
        {
            drawText(g, (String) lines.elementAt(i), left, top + i * lineHeight, Graphics.TOP | (anchor & (Graphics.HCENTER | Graphics.RIGHT)));
        }
    }
}
