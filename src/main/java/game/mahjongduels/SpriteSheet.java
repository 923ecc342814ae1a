package game.mahjongduels;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames and animations cut from one image. Its file (.ajo, .aej) holds: u8 state count, u16 frame count
 * (of all states), for each frame u16 x, u16 y, u8 width, u8 height of its region in the image,
 * u8 animation count, for each animation u8 frame count, u16 milliseconds a frame and the u8 frame ids,
 * then the PNG image to the end. A frame id picks the frame within the current state.
 */
public final class SpriteSheet
{
    private final Image image;
    private final short[][] frames;
    private final Image[] frameImages;
    private final byte[][] anims;
    private final int[] animMs;
    private final int framesPerState;
    private int state;

    public SpriteSheet(byte[] data, int colourKey)
    {
        this(data, colourKey, true);
    }

    /**
     * @param colourKey RGB colour drawn as transparent, 0 for none
     * @param cutFrames whether each frame is copied into an image of its own, or drawn from the sheet
     */
    public SpriteSheet(byte[] data, int colourKey, boolean cutFrames)
    {
        int states = data[0] & 0xFF;
        int count = read16(data, 1);
        int at = 3;
        frames = new short[count][4];
        for (int i = 0; i < count; i++, at += 6)
        {
            frames[i][0] = (short) read16(data, at);
            frames[i][1] = (short) read16(data, at + 2);
            frames[i][2] = (short) (data[at + 4] & 0xFF);
            frames[i][3] = (short) (data[at + 5] & 0xFF);
        }
        framesPerState = count / states;
        anims = new byte[data[at++] & 0xFF][];
        animMs = new int[anims.length];
        for (int i = 0; i < anims.length; i++)
        {
            anims[i] = new byte[data[at] & 0xFF];
            animMs[i] = read16(data, at + 1);
            System.arraycopy(data, at + 3, anims[i], 0, anims[i].length);
            at += 3 + anims[i].length;
        }
        Image sheet = Image.createImage(data, at, data.length - at);
        if (colourKey != 0)
        {
            int[] argb = new int[sheet.getWidth() * sheet.getHeight()];
            sheet.getRGB(argb, 0, sheet.getWidth(), 0, 0, sheet.getWidth(), sheet.getHeight());
            for (int i = 0; i < argb.length; i++)
            {
                if ((argb[i] & 0xFFFFFF) == colourKey)
                {
                    argb[i] = 0;
                }
            }
            sheet = Image.createRGBImage(argb, sheet.getWidth(), sheet.getHeight(), true);
        }
        image = sheet;
        frameImages = cutFrames ? new Image[count] : null;
        for (int i = 0; cutFrames && i < count; i++)
        {
            frameImages[i] = Image.createImage(sheet, frames[i][0], frames[i][1], frames[i][2], frames[i][3], 0);
        }
    }

    private static int read16(byte[] data, int at)
    {
        return ((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF);
    }

    public void setFrame(int newState)
    {
        state = newState;
    }

    public int frameWidth(int id)
    {
        return frames[state * framesPerState + id][2];
    }

    public int frameHeight(int id)
    {
        return frames[state * framesPerState + id][3];
    }

    public void drawFrame(Graphics g, int id, int x, int y, byte transform, int anchor)
    {
        int index = state * framesPerState + id;
        short[] frame = frames[index];
        if (frameImages != null)
        {
            g.drawRegion(frameImages[index], 0, 0, frame[2], frame[3], transform, x, y, anchor);
        }
        else
        {
            g.drawRegion(image, frame[0], frame[1], frame[2], frame[3], transform, x, y, anchor);
        }
    }

    public void drawTile(Graphics g, int kind, int x, int y, byte transform)
    {
        drawFrame(g, kind, x, y, transform, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the frame of the animation shown after elapsedMs and returns its step,
     * or -1 once an animation that does not loop has ended.
     */
    public int drawAnim(Graphics g, int anim, long elapsedMs, int x, int y, byte transform, boolean loop)
    {
        int step = (int) (elapsedMs / animMs[anim]);
        if (step >= anims[anim].length)
        {
            if (!loop)
            {
                return -1;
            }
            step %= anims[anim].length;
        }
        drawFrame(g, anims[anim][step], x, y, transform, Graphics.TOP | Graphics.LEFT);
        return step;
    }
}
