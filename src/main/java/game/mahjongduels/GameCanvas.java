package game.mahjongduels;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import z.playw.mahjongduels.Mid;

public final class GameCanvas
extends Canvas
{
    /** Current dialog overlay, or null if no dialog is being shown. */
    public Dialog overlay = null;

    public static byte screenState = 0;

    public int phase = -1;
    public static byte menuId = 0;
    public static byte gameState = 0;
    public static byte pendingAction = 0;
    public static Image logoImage;

    public static int logoX;
    public static int logoY;
    public static int logoHeight;

    public static int logoWidth = 59;

    public static Image studioImage;
    public static int studioX;
    public static int studioY;
    public static int studioWidth;
    public static int studioHeight;
    public static int shakeStep;
    public static long stageStartMs;
    public static int introStage = 0;

    public static String[] texts;
    public static BitmapFont font;

    public static KeyHandler keyHandler = new KeyHandler("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    /** Menu background image */
    public static Image backgroundImage;
    /** Soft key labels to draw, as a bit mask */
    public static byte menuFlags = 0;
    public static short menuItemIds[][] = new short[][]
    {
        new short[] { 15, 18, 20, 21, 22, 23 }, new short[] { 71, 72, 73, 74 }, new short[0],
        new short[] { 26, 27 }, new short[] { 29, 30 }, Mid.listItemIds,
        new short[] { 31, 32 }, new short[] { 41, 42 }, new short[] { 33, 34 },
        new short[] { 37, 38, 39 }, new short[0], new short[0],
        new short[0], new short[0], new short[] { 47, 48 }
    };
    public static String menuLabels[];
    public static String subLabels[];
    public static int firstVisible = 0;
    public static int lastVisible = 0;
    /** Menu cursor */
    public static int selectedIndex = 0;
    /** Selected entry of the sub-option row */
    public static int scrollIndex = 0;

    public static int currentMode = 0;

    public static int modeTimed = 0;
    public static int modeRace = 1;
    /** Stack of previously opened menus */
    public byte[] historyIds = new byte[10];
    public byte[] historyFlags = new byte[10];
    public byte[] historyPositions = new byte[10];
    public int historyDepth = -1;
    /** Game time accumulated while playing */
    public static long ticksA = 0L;
    public static long ticksB = 0L;
    public static int visibleCount;
    public static int maxRowsVisible = 4;
    public static int labelX = 5;
    public static int labelY;
    public static int rowGap = 4;
    /** Space for the triangles at the start and end */
    public int rowOffset = 0;
    public static int progressCount = 0;
    public static int progressTotal = 0;
    public static boolean loading = false;
    /**
     * Mahjong board, one buffer of 10 rows x 14 columns for each of the 5 layers.
     * 0 = no tile, 1 = tile not dealt yet, 2 = covered by the tile of a neighbouring cell, 3+ = tile kind + 3
     */
    public byte boardCells[][] = new byte[5][140];
    public static int lastTileKind;
    /** Current streak */
    public int streak;
    /** Added points */
    public int scoreDelta;
    /** Bonus points, lost when a helper is used */
    public int bonus = 100;
    /** Game score */
    public int score = 0;
    /** Points subtracted for using the first helper */
    public int hintCost = 25;
    /** Points subtracted for using the second helper */
    public int shuffleCost = 75;
    /** Points subtracted for using the third helper */
    public int clockCost = 50;
    /** Match counter used for the race mode bonus */
    public int repeatCount;
    /** Number of four-tile groups to deal */
    public int pairCount = 0;

    /** Tile kinds left to deal, each packed as (kind << 3) + count */
    public Vector tileDeck;
    public int tilesLeft;
    public int totalTiles = 0;

    public static boolean dialogOpen;

    public static Image splashImage;

    /** Game background image */
    public static Image gameBackground;

    public static Image titleImage;
    public static Image charactersImage;
    public static Image cursorImage;
    public static Image bottomBarImage;
    public static Image topBarImage;
    /** Horizontal offset of the game board */
    public static int boardOffsetX = 0;
    /** Vertical offset of the game board */
    public static int boardOffsetY = 0;
    /** Counter control for flashing the tiles */
    public int tickCount = 0;
    public int menuCursor = 0;
    public int menuTop = 0;
    /** Coordinates and values of the last removed pair */
    public short[] lastMoveA = new short[4];
    public short[] lastMoveB = new short[4];
    /** Number of tiles removed */
    public int matchedPairs = 0;
    /** Selected tile coords */
    public int selCol = -1;
    public int selRow = -1;
    public int selLayer = -1;
    /** Focus coords in 3D */
    public int cursorCol = 0;
    public int cursorRow = 0;
    public int cursorLayer = 0;
    /** Previous focus coords */
    public int prevCol = 0;
    public int prevRow = 0;
    /** Focus coords in 2D */
    public int hoverCol = 0;
    public int hoverRow = 0;
    public static BitmapFont smallFont;
    public static SpriteSheet tileSprites;
    /** Helper button icons */
    public static SpriteSheet buttonSprites;
    public static SpriteSheet particleSprites;
    public static SpriteSheet uiSprites;
    public static int spriteBadge = 1;
    public static int spriteTimerIcon = 5;
    public static int spriteBadgeBack = 6;
    public static int spriteArrowDown = 8;
    public static int spriteBarTile = 9;
    public static int spriteLeftEnd = 10;
    public static int spriteBoxA = 11;
    public static int spriteBoxB = 12;
    public static int spriteCornerTl = 13;

    public static int spriteBarMid = 14;
    public static int spriteCornerTr = 15;
    public static int spriteSideRight = 16;
    public static int spriteCornerBr = 17;
    public static int spriteBarBottom = 18;
    public static int spriteCornerBl = 19;
    public static int spriteSideLeft = 20;

    public static int spriteLabelA = 27;
    public static int spriteLabelB = 28;
    public static int spriteLabelC = 29;
    public static long elapsedMs;

    public static long pausedOffset;
    public static long lastSecond;
    public static long lastStepIndex;
    public static long startTime;
    /** Seconds waited on the current message */
    public byte waitSeconds = 0;
    public long secondsPart = 0L;
    public long raceSecondsLeft = 16L;
    public long minutesPart = 0L;

    /** Reference time subtracted from the clock */
    public long startMillis = 0L;

    public int initialTiles;
    public static boolean[] sessionUnlocked = new boolean[4];
    public static boolean[] otherUnlocked = new boolean[4];
    public static byte selectedCharacter = -1;
    public static byte selectedEntry;
    public static boolean doubleBonus;
    /** Number of character entries drawn with badges */
    public int visibleRows = 4;
    /** Difficulty level of each character */
    public int characterLevels[] = new int[] { 0, 1, 2, 2 };
    /** Board layout files, one per character */
    public String mahFiles[] = new String[] { "Torres.mah", "Jaula.mah", "Cifras.mah", "Gemelos.mah" };
    public static boolean holdLeft;
    public static boolean holdRight;
    public static boolean holdDown;
    public static boolean holdUp;
    public int visibleMenuCount;
    public static byte phaseNo;

    public static int livesLeft = 3;
    public static int rowsLeft = 3;
    public static int rowSpacing = 12;
    public static int slotWidth = 16;
    public static int bottomIconX = 1;
    public static int timerStockA;
    public static int timerStockB;
    public static int timerStockC;
    public static int usesA;
    public static int usesB;
    public static int usesC;
    public int cooldownA = 15;
    public int cooldownC = 30;
    public int cooldownB = 20;
    public int tileKindLimit = 3;

    public static int powerA;
    public static int powerB;
    public static int powerC;
    public byte hintA[] = new byte[4];
    public byte hintB[] = new byte[4];
    public boolean noSkip = false;
    public boolean titleLoaded = false;
    public boolean gameLoaded = false;
    public boolean drawDone = false;
    public static long gameClock = 0L;
    public int cheatIndex = 0;
    public boolean cheatUnlocked = false;
    public char cheatCode[] = { '9', '7', '1', '0', '3' };
    public static boolean running = false;
    public static boolean frameReadyFlag = false;
    public static long totalTimeMs = 0L;
    public static long lastUpdateMs;
    public static int accumulator;

    private static final int FRAME_MS = 80;
    public static String itemKeys[];
    public static String dataFiles[];
    /** High scores data */
    public static RankingEntry highScores[];
    public static int highScoreCount;
    public Random rng = new Random(System.currentTimeMillis());



    public GameCanvas()
    {
        setFullScreen(true);
    }

    private void setFullScreen(boolean fullScreen)
    {
        super.setFullScreenMode(fullScreen);
    }

    private void refreshScreen()
    {
        if (loading)
        {
            progressCount++;
            repaint();
            serviceRepaints();
        }
    }

    private void loadLogo()
    {
        loading = true;
        progressTotal = 3;
        progressCount = 0;
        refreshScreen();
        studioImage = ResourceLoader.instance().loadImage("playw.png");
        studioWidth = studioImage.getWidth();
        studioHeight = studioImage.getHeight();
        studioX = 64 - (studioWidth >> 1);
        studioY = 80 - (studioHeight >> 1);
        refreshScreen();
        if (Mid.showPartnerLogo)
        {
            logoImage = ResourceLoader.instance().loadImage("zed.png");
        }
        else
        {
            logoImage = studioImage;
            logoWidth = logoImage.getWidth();
        }
        logoHeight = logoImage.getHeight();
        logoX = 64 - (logoWidth >> 1);
        logoY = 80 - (logoHeight >> 1);
        refreshScreen();
        loading = false;
    }

    private static void unloadLogo()
    {
        studioImage = null;
        logoImage = null;
        System.gc();
    }

    private void loadSplashAssets()
    {
        loading = true;
        progressTotal = 10;
        progressCount = 0;
        refreshScreen();
        String[] names = { "splash_1.png", "katana.pifont", "barra_inferior.png", "barra_superior.png", "modo_solitario.ajo" };
        ResourceLoader.instance().preload(names);
        if (splashImage == null)
        {
            splashImage = ResourceLoader.instance().loadImage("splash_1.png");
            ResourceLoader.instance().release("splash_1.png");
        }

        refreshScreen();
        if (smallFont == null)
        {
            smallFont = BitmapFont.load(ResourceLoader.instance().loadBytes("katana.pifont"));
            ResourceLoader.instance().release("katana.pifont");
        }

        refreshScreen();
        font = smallFont;
        refreshScreen();
        if (bottomBarImage == null)
        {
            bottomBarImage = ResourceLoader.instance().loadImage("barra_inferior.png");
            ResourceLoader.instance().release("barra_inferior.png");
        }

        refreshScreen();
        if (topBarImage == null)
        {
            topBarImage = ResourceLoader.instance().loadImage("barra_superior.png");
            ResourceLoader.instance().release("barra_superior.png");
        }

        refreshScreen();
        boardOffsetX = 20;
        boardOffsetY = topBarImage.getHeight() + 12;
        if (uiSprites == null)
        {
            uiSprites = new SpriteSheet(ResourceLoader.instance().loadBytes("modo_solitario.ajo"), 0);
            rowOffset = uiSprites.frameHeight(spriteTimerIcon);
            ResourceLoader.instance().release("modo_solitario.ajo");
        }
    }

    private void loadMenuAssets()
    {
        if (titleLoaded)
        {
            return;
        }
        loading = true;
        progressTotal = 5;
        progressCount = 0;
        refreshScreen();
        String[] names = { "m_bg.png", "personajes.png", "mahjong_duels.png" };
        ResourceLoader.instance().preload(names);
        refreshScreen();
        if (backgroundImage == null)
        {
            backgroundImage = ResourceLoader.instance().loadImage("m_bg.png");
            ResourceLoader.instance().release("m_bg.png");
            refreshScreen();
        }
        if (charactersImage == null)
        {
            charactersImage = ResourceLoader.instance().loadImage("personajes.png");
            ResourceLoader.instance().release("personajes.png");
        }

        refreshScreen();
        if (titleImage == null)
        {
            titleImage = ResourceLoader.instance().loadImage("mahjong_duels.png");
            ResourceLoader.instance().release("mahjong_duels.png");
        }

        refreshScreen();
        titleLoaded = true;
        loading = false;
    }

    private void unloadMenuAssets()
    {
        charactersImage = null;
        titleImage = null;
        System.gc();
        titleLoaded = false;
    }

    private void loadGameAssets()
    {
        if (gameLoaded)
        {
            return;
        }
        loading = true;
        progressTotal = 7;
        progressCount = 0;
        refreshScreen();
        String[] names = { "bg_game.png", "fichas.aej", "magias.aej", "Particulas.aej", "cursor.png" };
        ResourceLoader.instance().preload(names);
        refreshScreen();
        if (gameBackground == null)
        {
            gameBackground = ResourceLoader.instance().loadImage("bg_game.png");
            ResourceLoader.instance().release("bg_game.png");
            refreshScreen();
        }

        refreshScreen();
        if (tileSprites == null)
        {
            tileSprites = new SpriteSheet(ResourceLoader.instance().loadBytes("fichas.aej"), 21420, false);
        }

        refreshScreen();
        if (buttonSprites == null)
        {
            buttonSprites = new SpriteSheet(ResourceLoader.instance().loadBytes("magias.aej"), 0, false);
        }

        refreshScreen();
        if (particleSprites == null)
        {
            particleSprites = new SpriteSheet(ResourceLoader.instance().loadBytes("Particulas.aej"), 0, false);
        }

        refreshScreen();
        if (cursorImage == null)
        {
            cursorImage = ResourceLoader.instance().loadImage("cursor.png");
            ResourceLoader.instance().release("cursor.png");
        }

        refreshScreen();
        gameLoaded = true;
        loading = false;
        lastUpdateMs = System.currentTimeMillis();
    }

    /**
     * Releases global gameplay assets and triggers garbage collection.
     */
    private void unloadGameAssets()
    {
        gameBackground = null;
        tileSprites = null;
        buttonSprites = null;
        particleSprites = null;
        cursorImage = null;
        System.gc();
        gameLoaded = false;
    }

    private static void loadTexts()
    {
        texts = readTextLines("lang.dat");
        dataFiles = readTextLines("highscores.dat");
    }

    private void openMainMenu()
    {
        enterMenu((byte) 14, (byte) 1);
    }

    private static String replaceAll(String text, String target, String replacement)
    {
        if (text.length() == 0)
        {
            return text;
        }
        int len;

        if ((len = target.length()) == 0)
        {
            return text;
        }
        StringBuffer buffer = new StringBuffer();

        int indexOf;

        while ((indexOf = text.indexOf(target)) != -1)
        {
            if (indexOf == 0)
            {
                buffer.append(replacement);
            }

            else {
                buffer.append(text.substring(0, indexOf - len + target.length()) + replacement);
            }

            text = text.substring(indexOf + len);
        }

        buffer.append(text);

        return buffer.toString();
    }

    private static String[] readTextLines(String name)
    {
        String lines[] = null;

        try
        {
            byte[] data = ResourceLoader.instance().loadBytes(name);
            Vector lineBuffer = new Vector();
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int read;

            while ((read = in.read()) != -1)
            {
                buf.write(read);
                if (read == 10)
                {
                    lineBuffer.addElement(new String(buf.toByteArray(), "UTF-8"));
                    buf.reset();
                }
            }
            if (buf.size() > 0)
            {
                lineBuffer.addElement(new String(buf.toByteArray(), "UTF-8"));
            }

            lines = new String[lineBuffer.size()];
            for (int i = 0; i < lineBuffer.size(); i++)
            {
                lines[i] = (String) lineBuffer.elementAt(i);
                if (lines[i].endsWith("\r\n"))
                {
                    lines[i] = lines[i].substring(0, lines[i].length() - 2);
                }

                lines[i] = replaceAll(lines[i], "^", "\n");
            }

        }
        catch (Exception ex)
        {
            return null;
        }

        return lines;
    }

    private static boolean hasSaveData()
    {
        DataInputStream stream;

        if ((stream = Mid.openRecord("sg")) == null)
        {
            return false;
        }
        try
        {
            stream.readInt();
        }
        catch (IOException ex)
        {
            return false;
        }

        return true;
    }

    public final void showNotify()
    {
        hideNotify();
    }

    public final void hideNotify()
    {
        pauseGame();
    }

    private static void pauseGame()
    {
        keyHandler.clear();
        if (screenState != 2 || gameState != 1)
        {
            return;
        }
        screenState = 7;
        Mid.canvas.openMainMenu();
        Mid.canvas.menuCursor = 1;
    }

    public final void paint(Graphics graphics)
    {
        if (!running)
        {
            graphics.setColor(0xff000000);
            graphics.fillRect(0, 0, 128, 160);
            return;
        }

        if (loading)
        {
            drawProgressBar(graphics);
            if (progressCount < progressTotal)
            {
                return;
            }
            loading = false;
        }

        if (overlay != null)
        {
            overlay.paint(graphics);
            return;
        }

        switch (screenState)
        {
        case 0:
            drawScreen(graphics);
            break;

        case 1:
        case 7:
            drawBackground(graphics);
            drawHud(graphics);
            break;

        case 2:
            switch (gameState)
            {
            case 0:
            case 1:
            case 10:
                drawGame(graphics);
                break;
            }
            break;

        case 3:
            drawResults(graphics);
            break;

        case 6:
            graphics.setColor(5073268);
            graphics.fillRect(0, 0, 128, 160);
            graphics.drawImage(splashImage, 64, 80, 3);
            font.drawTextBox(graphics, " - " + texts[109] + " - ", 0, 106, 128, 53, 3);
            break;

        case 4:
            if (pausedOffset == 0L)
            {
                pausedOffset = System.currentTimeMillis() - startMillis;
            }

            int px = cursorCol * 7 - cursorLayer * 3 + boardOffsetX;
            int py = cursorRow * 8 - cursorLayer * 3 + boardOffsetY;
            long elapsed = System.currentTimeMillis() - startMillis - pausedOffset;

            particleSprites.drawAnim(graphics, 0, elapsed, px, py, (byte) 0, false);
            int tx = selCol * 7 - selLayer * 3 + boardOffsetX;
            int ty = selRow * 8 - selLayer * 3 + boardOffsetY;
            int animState;

            if ((animState = particleSprites.drawAnim(graphics, 0, elapsed, tx, ty, (byte) 0, false)) >= 3)
            {
                removeMatchedPair();
            }

            if (animState == -1)
            {
                pendingAction = 1;
            }
            break;
        }
    }


    private void drawScreen(Graphics graphics)
    {
        drawDone = false;
        switch (introStage)
        {
        case 0:
            break;

        case 1:
            if (Mid.showPartnerLogo)
            {
                graphics.setColor(-6369778);
                graphics.fillRect(0, 0, 128, 160);
                graphics.drawImage(logoImage, logoX, logoY, 20);
            }

            else
            {
                graphics.setColor(-26368);
                graphics.fillRect(0, 0, 128, 160);
            }
            break;

        case 2:
            graphics.setColor(-16777216);

            if (Mid.showPartnerLogo)
            {
                drawHatch(graphics, logoX + logoWidth - 9, logoY + logoHeight, 9);
            }

            graphics.drawLine(logoX - (shakeStep >> 10), logoY, logoX + logoWidth + (shakeStep >> 10), logoY);
            graphics.drawLine(logoX - (shakeStep >> 10), logoY + logoHeight, logoX + logoWidth + (shakeStep >> 10), logoY + logoHeight);
            graphics.drawLine(logoX, logoY - (shakeStep >> 10), logoX, logoY + logoHeight + (shakeStep >> 10));
            graphics.drawLine(logoX + logoWidth, logoY - (shakeStep >> 10), logoX + logoWidth, logoY + logoHeight + (shakeStep >> 10));
            break;

        case 3:
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(-16777216);
            int clipX;
            int clipY;
            int clipW;
            int clipH;

            switch (shakeStep)
            {
            case 0:
                clipX = 0;
                clipY = logoY + logoHeight;
                clipW = logoX;
                clipH = 160 - (logoY + logoHeight);
                break;

            case 1:
                clipX = logoX;
                clipY = 0;
                clipW = logoWidth;
                clipH = logoY;
                break;

            case 2:
                clipX = logoX + logoWidth;
                clipY = logoY + logoHeight;
                clipW = 128 - (logoX + logoWidth);
                clipH = 160 - (logoY + logoHeight);
                break;

            case 3:
                clipX = logoX + logoWidth;
                clipY = 0;
                clipW = 128 - (logoX + logoWidth);
                clipH = logoY;
                break;

            case 4:
                clipX = 0;
                clipY = logoY;
                clipW = logoX;
                clipH = logoHeight;
                break;

            case 5:
                clipX = logoX;
                clipY = logoY + logoHeight;
                clipW = logoWidth;
                clipH = 160 - (logoY + logoHeight);
                break;

            case 6:
                clipX = 0;
                clipY = 0;
                clipW = logoX;
                clipH = logoY;
                break;

            case 7:
                clipX = logoX + logoWidth;
                clipY = logoY;
                clipW = 128 - (logoX + logoWidth);
                clipH = logoHeight;
                break;

            default:
                drawDone = true;
                return;
            }

            graphics.fillRect(clipX, clipY, clipW, clipH);
            break;

        case 4:
            graphics.setColor(0);
            drawPanelBox(graphics, logoX, logoY, logoImage.getWidth(), logoHeight);
            break;

        case 5:
            graphics.setColor(0);
            graphics.drawImage(studioImage, studioX, studioY, 20);
            drawPanelBox(graphics, studioX, studioY, studioWidth, studioHeight);
            break;

        case 6:
            graphics.setColor(0);
            graphics.drawImage(studioImage, studioX, studioY, 20);
            break;
        }
        drawDone = true;
    }

    private static void drawHatch(Graphics graphics, int x, int y, int size)
    {
        for (int i = 0; i < size; i++)
        {
            graphics.drawLine(x + i, y - i, x + size, y - i);
        }
    }

    private static void drawPanelBox(Graphics graphics, int x, int y, int w, int h)
    {
        int halfH = h >> 1;

        for (int i = 0; i < halfH; i++)
        {
            graphics.drawLine(x, y + (i << 1), x + w, y + (i << 1));
        }
        int halfW = w >> 1;

        for (int i = 0; i < halfW; i++)
        {
            graphics.drawLine(x + (i << 1), y, x + (i << 1), y + h);
        }
    }

    private void drawHud(Graphics graphics)
    {
        graphics.setClip(0, 0, 128, 160);
        if (menuId == 5)
        {
            font.setStyle(1);
            font.drawTextBox(graphics, Mid.listTitles[Mid.listTitleIndex], 0, 0, 128, 20, 3);
        }
        else if (menuId == 1 || menuId == 2)
        {
            font.drawTextBox(graphics, texts[menuId], 3, 0, 128, topBarImage.getHeight(), 6);
        }
        else {
            font.drawTextBox(graphics, texts[menuId], 0, 0, 128, 20, 3);
        }

        if (menuId == 1 || menuId == 2)
        {
            drawButtonBox(graphics, 10, topBarImage.getHeight() + 5, 108, 160 - 2 * topBarImage.getHeight() - 15);
        }

        int rowY = labelY;
        for (int idx = firstVisible; idx <= lastVisible; idx++)
        {
            if (idx == selectedIndex)
            {
                String[] listLabels;
                if (menuId == 5)
                {
                    font.setStyle(1);
                    listLabels = Mid.listLabels;
                }
                else
                {
                    font.setStyle(1);
                    listLabels = menuLabels;
                }
                int textW = font.measure(listLabels[idx].toCharArray());

                int bw;
                if (menuId == 1)
                {
                    bw = 75;
                }
                else if (menuId == 2)
                {
                    bw = 90;
                }
                else
                {
                    bw = textW + labelX + 5;
                }
                drawSelectionBar(graphics, -5, rowY, bw);
            }
            graphics.setClip(0, 0, 128, 160);

            if (menuId == 5)
            {
                font.drawText(graphics, Mid.listLabels[idx], labelX, rowY, 20);
            }
            else {
                font.setStyle(1);
                if (screenState == 7)
                {
                    font.setStyle(1);
                    font.drawText(graphics, menuLabels[idx], 18, rowY - 9, 20);
                }

                else if (menuId == 1 || menuId == 2 || menuId == 14)
                {
                    font.drawText(graphics, menuLabels[idx], 18, rowY - 9, 20);
                    if (menuId == 1 && idx < visibleRows)
                    {
                        uiSprites.drawFrame(graphics, spriteBadge, 93, rowY - 10 + 2, (byte) 0, 20);
                        int arrowId;
                        if (characterLevels[idx] == 0)
                        {
                            arrowId = spriteBoxA;
                        }
                        else if (characterLevels[idx] == 1)
                        {
                            arrowId = spriteLabelB;
                        }
                        else
                        {
                            arrowId = spriteBoxB;
                        }
                        uiSprites.drawFrame(graphics, arrowId, 103, rowY - 10 + 2, (byte) 0, 20);

                        if (currentMode == modeTimed ? sessionUnlocked[idx] : currentMode == modeRace && otherUnlocked[idx])
                        {
                            uiSprites.drawFrame(graphics, 4, 93, rowY - 10 + 2, (byte) 0, 20);
                        }
                    }
                }
                else {
                    font.drawText(graphics, menuLabels[idx], labelX, rowY + 1, 20);
                }

            }
            rowY += font.lineHeight + rowGap;
        }

        if (!noSkip && subLabels != null)
        {
            int textW;
            int by;
            if (currentMode == modeRace)
            {
                textW = font.measure(subLabels[1].toCharArray());
                by = 110 - uiSprites.frameHeight(spriteBadgeBack) / 2 - 7 + font.lineHeight + rowGap;
            }
            else {
                textW = font.measure(subLabels[0].toCharArray());
                by = 110 - uiSprites.frameHeight(spriteBadgeBack) / 2 - 7;
            }

            graphics.fillRect(18, by - 2, textW, uiSprites.frameHeight(spriteBadgeBack));
            graphics.setColor(2504176);

            for (int k = 0; k < subLabels.length; k++)
            {
                font.drawText(graphics, subLabels[k], 18, 101 + k * (font.lineHeight + rowGap), 6);
            }
        }

        if (firstVisible > 0)
        {
            int baseY;
            int offY;

            if (menuId == 1 || menuId == 2)
            {
                baseY = labelY - 1;
                offY = 10;
            }
            else
            {
                baseY = labelY;
                offY = 1;
            }
            uiSprites.drawFrame(graphics, spriteTimerIcon, 64, baseY - offY, (byte) 0, 33);
        }

        if (lastVisible < menuLabels.length - 1)
        {
            uiSprites.drawFrame(graphics, spriteArrowDown, 64, rowY - rowGap + 1, (byte) 0, 17);
        }

        drawFlags(graphics, menuFlags);
    }

    public static void drawBackground(Graphics graphics)
    {
        if (screenState == 2 && gameState == 9 || screenState == 2 && gameState == 4)
        {
            return;
        }
        graphics.setColor(10897919);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(backgroundImage, 0, topBarImage.getHeight(), 20);
        graphics.drawImage(bottomBarImage, 0, 160, 36);
        graphics.drawImage(topBarImage, 0, 0, 20);
        if ((menuId == 0 || menuId == 3) && !dialogOpen)
        {
            graphics.drawImage(titleImage, 64, topBarImage.getHeight(), 3);
        }

        if (menuId == 1 || menuId == 2)
        {
            graphics.setColor(-1683155);
        }

        if (menuId == 0 && !dialogOpen)
        {
            graphics.drawImage(charactersImage, 128, 160, 40);
        }
    }

    private static void drawSelectionBar(Graphics graphics, int x, int y, int w)
    {
        graphics.setColor(2504176);
        int rx;
        int ry;
        int rw;

        if (menuId == 1 || menuId == 2 || screenState == 7)
        {
            rx = 16;
            ry = y - 10;
            rw = w;
        }
        else
        {
            rx = x;
            ry = y;
            rw = w + 5;
        }
        graphics.fillRoundRect(rx, ry, rw, 9, 5, 5);
    }

    public static void drawFlags(Graphics graphics, int flags)
    {
        if ((flags & 1) == 1 && (screenState != 2 || gameState != 4 && gameState != 9))
        {
            font.drawTextBox(graphics, texts[49], 2, 140, 124, 20, 6);
        }

        if ((flags & 2) == 2)
        {
            font.drawTextBox(graphics, texts[50], 2, 140, 124, 20, 10);
        }

        if ((flags & 4) == 4)
        {
            if (menuId != 14)
            {
                font.drawTextBox(graphics, texts[51], 2, 140, 124, 20, 10);
            }

            else {
                font.drawTextBox(graphics, texts[51], -20, 135, 124, 20, 10);
            }

        }

        if ((flags & 8) == 8)
        {
            font.drawTextBox(graphics, texts[52], 2, 140, 124, 20, 10);
        }
    }

    private static void drawPanel(Graphics graphics, byte style, int x, int y, int w, int h)
    {
        graphics.setClip(0, 0, 128, 160);
        if (style == 0)
        {
            graphics.setColor(11226151);
        }
        else if (style == 1 || style == 2)
        {
            graphics.setColor(5016645);
        }
        graphics.fillRect(x + 8, y + 8, w - 16, h - 16);
    }

    private static void drawProgressBar(Graphics graphics)
    {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(-26368);
        graphics.fillRect(4, 154, 120, 4);
        graphics.setColor(-16777216);
        graphics.fillRect(5, 155, 118, 2);
        graphics.setColor(-26368);
        graphics.fillRect(5, 155, progressCount * 118 / progressTotal, 2);
    }

    private static void drawGameFrame(Graphics graphics)
    {
        graphics.drawImage(gameBackground, 0, topBarImage.getHeight(), 20);
        graphics.drawImage(bottomBarImage, 0, 160, 36);
        graphics.drawImage(topBarImage, 0, 0, 20);
        graphics.setColor(-1683155);
        uiSprites.drawFrame(graphics, spriteLabelC, 0, 160 - bottomBarImage.getHeight() / 2, (byte) 0, 6);
        graphics.setColor(-1683155);
        if (screenState != 3)
            uiSprites.drawFrame(graphics, spriteLabelC, 0, topBarImage.getHeight() / 2, (byte) 0, 6);

        uiSprites.drawFrame(graphics, spriteArrowDown, 128 - slotWidth / 2, 160 - bottomBarImage.getHeight() / 2, (byte) 0, 3);
        uiSprites.drawFrame(graphics, spriteLabelA, bottomIconX, 160 - bottomBarImage.getHeight() / 2, (byte) 0, 6);

        if (currentMode == modeRace || currentMode == modeTimed)
        {
            if (currentMode == modeRace)
            {
                for (int i = 0; i < livesLeft; i++)
                {
                    uiSprites.drawFrame(graphics, spriteLeftEnd, 128 - rowSpacing - rowSpacing * i, topBarImage.getHeight() / 2, (byte) 0, 3);
                }
            }
            for (int i = 0; i < rowsLeft; i++)
            {
                uiSprites.drawFrame(graphics, spriteBarTile, 128 - 2 * slotWidth - slotWidth * i, 160 - bottomBarImage.getHeight() / 2, (byte) 0, 3);
            }
            buttonSprites.setFrame(1);
            int shuffleFrame;
            if (powerB == 1)
            {
                shuffleFrame = 0;
            }
            else {
                shuffleFrame = 1;
            }
            buttonSprites.setFrame(shuffleFrame);
            buttonSprites.drawFrame(graphics, 2, 128 - 2 * slotWidth, 160 - bottomBarImage.getHeight() / 2, (byte) 0, 3);
            int clockFrame;
            if (powerC == 1)
            {
                clockFrame = 0;
            }
            else {
                clockFrame = 1;
            }
            buttonSprites.setFrame(clockFrame);
            buttonSprites.drawFrame(graphics, 1, 128 - 2 * slotWidth - slotWidth, 160 - bottomBarImage.getHeight() / 2, (byte) 0, 3);
            int hintFrame;
            if (powerA == 1)
            {
                hintFrame = 0;
            }
            else {
                hintFrame = 1;
            }
            buttonSprites.setFrame(hintFrame);
            buttonSprites.drawFrame(graphics, 0, 128 - 2 * slotWidth - slotWidth * 2, 160 - bottomBarImage.getHeight() / 2, (byte) 0, 3);
        }
    }

    private void drawTiles(Graphics graphics)
    {
        int offX = -3;
        int offY = -3;

        for (int layer = 0; layer < 5; layer++)
        {

            offX += 3;
            offY += 3;
            for (int row = 0; row < 23; row++)
            {
                for (int col = (row >= 10) ? (row - 10 + 1) : 0; row - col >= 0 && col < 13; col++)
                {
                    if (boardCells[layer][(row - col) * 14 + col] >= tileKindLimit && !isBlocked(layer, row - col, col))
                    {
                        int sx = col * 7 - offX + boardOffsetX;
                        int sy = (row - col) * 8 - offY + boardOffsetY;
                        int state;
                        if (selCol == col && selRow == row - col && layer == selLayer)
                        {
                            state = 1;
                            tileSprites.setFrame(state);
                        }
                        else if (cursorCol == col && cursorRow == row - col && layer == cursorLayer)
                        {
                            if (isFreeSide(layer, row - col, col) && !isCovered(layer, row - col, col))
                            {
                                state = 2;
                            }
                            else {
                                state = 3;
                            }
                            tileSprites.setFrame(state);
                        }
                        if (powerA == 1 && (layer == hintA[3] && row - col == hintA[2] && col == hintA[1] || layer == hintB[3] && row - col == hintB[2] && col == hintB[1]))
                        {
                            int hintState;
                            if (selCol == col && selRow == row - col && layer == selLayer)
                            {
                                hintState = 1;
                            }
                            else {
                                hintState = 3;
                            }
                            tileSprites.setFrame(hintState);
                        }
                        tileSprites.drawTile(graphics, boardCells[layer][(row - col) * 14 + col] - tileKindLimit, sx, sy, (byte) 0);
                        tileSprites.setFrame(0);
                    }
                }
            }
        }
    }

    private void drawFlashTiles(Graphics graphics)
    {
        int offX = -3;
        int offY = -3;
        int shown = 0;

        for (int layer = 0; layer < 5; layer++)
        {

            offX += 3;
            offY += 3;
            for (int row = 0; row < 23; row++)
            {
                for (int col = (row >= 10) ? (row - 10 + 1) : 0; row - col >= 0 && col < 13; col++)
                {
                    if (boardCells[layer][(row - col) * 14 + col] >= tileKindLimit && shown <= tickCount)
                    {
                        int sx = col * 7 - offX + boardOffsetX;
                        int sy = (row - col) * 8 - offY + boardOffsetY;
                        tileSprites.setFrame(3);
                        tileSprites.drawTile(graphics, boardCells[layer][(row - col) * 14 + col] - tileKindLimit, sx, sy, (byte) 0);
                        shown++;
                    }
                }
            }
        }
        if (lastUpdateMs - pausedOffset > 100L)
        {
            pausedOffset = lastUpdateMs;
            tickCount++;
        }

        if (tickCount > totalTiles + 2)
        {
            gameState = 10;
            waitSeconds = 0;
        }
    }

    private void drawGame(Graphics graphics)
    {
        drawGameFrame(graphics);
        if (gameState == 10)
        {
            drawPanel(graphics, (byte) 1, 16, 72, 96, 15);
            smallFont.drawText(graphics, texts[59], 64, 79, 3);
            return;
        }
        else if (gameState == 1 || gameState == 7 || gameState == 8 || gameState == 2 || gameState == 3)
        {
            drawTiles(graphics);
            if (isTile(cursorLayer, cursorRow, cursorCol))
            {
                int color;
                if (isFreeSide(cursorLayer, cursorRow, cursorCol) && !isCovered(cursorLayer, cursorRow, cursorCol))
                {
                    color = 65280;
                }
                else
                {
                    color = 16711680;
                }

                graphics.setColor(color);
                graphics.drawRect(cursorCol * 7 - cursorLayer * 3 + boardOffsetX, cursorRow * 8 - cursorLayer * 3 + boardOffsetY, 14, 16);
            }
            else
            {
                int hx = (prevCol == cursorCol) ? prevCol : hoverCol;
                int hy = (prevRow == cursorRow) ? prevRow : hoverRow;
                int bx = hx * 7 - cursorLayer * 3 + boardOffsetX;
                int by = hy * 8 - cursorLayer * 3 + boardOffsetY;
                graphics.setColor(11975858);
                graphics.drawRect(bx, by, 14, 16);
                graphics.drawLine(bx + 3, by + 17 - 1 + 3, bx + 3 + 15 - 1, by + 17 - 1 + 3);
                graphics.drawLine(bx + 15 - 1 + 3, by + 3, bx + 15 - 1 + 3, by + 17 - 1 + 3);
                graphics.drawLine(bx + 15 - 1, by, bx + 15 - 1 + 3, by + 3);
                graphics.drawLine(bx, by + 17 - 1, bx + 3, by + 17 - 1 + 3);
                graphics.drawLine(bx + 15 - 1, by + 17 - 1, bx + 15 - 1 + 3, by + 17 - 1 + 3);
            }
            int cx = hoverCol * 7 - cursorLayer * 3 + boardOffsetX + 3;
            int cy = hoverRow * 8 - cursorLayer * 3 + boardOffsetY + 4;
            graphics.drawImage(cursorImage, cx, cy, 20);
        }
        else if (gameState == 0)
        {
            drawFlashTiles(graphics);
        }
        drawStats(graphics);
    }

    private void drawStats(Graphics graphics)
    {
        int y = 160 - bottomBarImage.getHeight() / 2;
        smallFont.setStyle(1);
        smallFont.drawText(graphics, "" + tilesLeft / 2, 19, y, 3);
        smallFont.drawText(graphics, "" + score, 19, topBarImage.getHeight() / 2, 10);

        smallFont.setStyle(1);
        if (currentMode == modeTimed)
        {
            if (minutesPart < 10L)
            {
                if (secondsPart < 10L)
                {
                    smallFont.drawText(graphics, "0" + minutesPart + ":0" + secondsPart, 64, topBarImage.getHeight() / 2, 3);
                }
                else {
                    smallFont.drawText(graphics, "0" + minutesPart + ":" + secondsPart, 64, topBarImage.getHeight() / 2, 3);
                }

            }
            else if (secondsPart < 10L)
            {
                smallFont.drawText(graphics, minutesPart + ":0" + secondsPart, 64, topBarImage.getHeight() / 2, 3);
            }
            else
            {
                smallFont.drawText(graphics, minutesPart + ":" + secondsPart, 64, topBarImage.getHeight() / 2, 3);
            }

        }
        else if (raceSecondsLeft < 17L)
        {
            if (raceSecondsLeft < 10L)
            {
                smallFont.drawText(graphics, "0:0" + raceSecondsLeft, 64, topBarImage.getHeight() / 2, 3);
            }
            else {
                smallFont.drawText(graphics, "0:" + raceSecondsLeft, 64, topBarImage.getHeight() / 2, 3);
            }

        }
        else {
            smallFont.drawText(graphics, "0:0", 64, topBarImage.getHeight() / 2, 3);
        }

    }

    private void drawResults(Graphics graphics)
    {
        drawBackground(graphics);
        drawButtonBox(graphics, 0, topBarImage.getHeight(), 128, 160 - 2 * bottomBarImage.getHeight());
        drawTileRow(graphics, uiSprites.frameWidth(spriteSideRight), 2 * topBarImage.getHeight(), 128 - 2 * uiSprites.frameWidth(spriteSideRight));
        drawTileRow(graphics, uiSprites.frameWidth(spriteSideRight), 160 - 2 * topBarImage.getHeight(), 128 - 2 * uiSprites.frameWidth(spriteSideRight));
        smallFont.setStyle(1);
        smallFont.drawText(graphics, texts[71 + selectedCharacter], 3, topBarImage.getHeight() / 2, 6);
        if (currentMode == modeTimed)
        {
            smallFont.drawText(graphics, texts[58] + " X " + (characterLevels[selectedCharacter] + 1), 20, topBarImage.getHeight() + topBarImage.getHeight() / 2, 6);
            smallFont.drawText(graphics, "+" + (score * (characterLevels[selectedCharacter] + 1)), 108, topBarImage.getHeight() + topBarImage.getHeight() / 2, 10);
        }
        else {
            smallFont.drawText(graphics, texts[58] + " X " + (characterLevels[selectedCharacter] + 1), 20, topBarImage.getHeight() + topBarImage.getHeight() / 2, 6);
            smallFont.drawText(graphics, "+" + (score * (characterLevels[selectedCharacter] + 1)), 108, topBarImage.getHeight() + topBarImage.getHeight() / 2, 10);
        }

        if (currentMode == modeTimed)
        {
            if (secondsPart < 10L)
            {
                smallFont.drawText(graphics, texts[61] + ": " + "0" + minutesPart + ":0" + secondsPart, 20, topBarImage.getHeight() + topBarImage.getHeight() / 2 + 22, 6);
            }
            else {
                smallFont.drawText(graphics, texts[61] + ": " + "0" + minutesPart + ":" + secondsPart, 20, topBarImage.getHeight() + topBarImage.getHeight() / 2 + 22, 6);

            }

            if (doubleBonus)
            {
                smallFont.drawText(graphics, "X 2", 108, topBarImage.getHeight() + topBarImage.getHeight() / 2 + 22, 10);
            }
            else {
                smallFont.drawText(graphics, "X 1", 108, topBarImage.getHeight() + topBarImage.getHeight() / 2 + 22, 10);
            }

        }
        else {
            smallFont.drawText(graphics, texts[68], 20, topBarImage.getHeight() + topBarImage.getHeight() / 2 + 22, 6);
            if (livesLeft == 3)
            {
                smallFont.drawText(graphics, "X 2", 108, topBarImage.getHeight() + topBarImage.getHeight() / 2 + 22, 10);
            }
            else {
                smallFont.drawText(graphics, "X 1", 108, topBarImage.getHeight() + topBarImage.getHeight() / 2 + 22, 10);

            }

        }

        smallFont.drawText(graphics, texts[65] + " X " + usesA, 20, topBarImage.getHeight() + topBarImage.getHeight() / 2 + 22 + 9, 6);
        smallFont.drawText(graphics, "-" + usesA * hintCost, 108, topBarImage.getHeight() + topBarImage.getHeight() / 2 + 22 + 9, 10);
        smallFont.drawText(graphics, texts[66] + " X " + usesB, 20, topBarImage.getHeight() + topBarImage.getHeight() / 2 + 22 + 18, 6);
        smallFont.drawText(graphics, "-" + usesB * shuffleCost, 108, topBarImage.getHeight() + topBarImage.getHeight() / 2 + 22 + 18, 10);
        smallFont.drawText(graphics, texts[67] + " X " + usesC, 20, topBarImage.getHeight() + topBarImage.getHeight() / 2 + 22 + 27, 6);
        smallFont.drawText(graphics, "-" + usesC * clockCost, 108, topBarImage.getHeight() + topBarImage.getHeight() / 2 + 22 + 27, 10);
        smallFont.drawText(graphics, texts[69], 20, topBarImage.getHeight() + topBarImage.getHeight() / 2 + 22 + 36, 6);
        smallFont.drawText(graphics, "+" + bonus, 108, topBarImage.getHeight() + topBarImage.getHeight() / 2 + 22 + 36, 10);
        smallFont.drawText(graphics, texts[63], 20, 160 - (topBarImage.getHeight() + topBarImage.getHeight() / 2), 6);
        if (currentMode == modeTimed)
        {
            if (!doubleBonus)
            {
                if (score * (characterLevels[selectedCharacter] + 1) - usesA * hintCost - usesB * shuffleCost - usesC * clockCost + bonus < 0)
                {
                    score = 0;
                    smallFont.drawText(graphics, "" + score, 108, 160 - topBarImage.getHeight() - topBarImage.getHeight() / 2, 10);
                }
                else {
                    smallFont.drawText(graphics, "" + (score * (characterLevels[selectedCharacter] + 1) - usesA * hintCost - usesB * shuffleCost - usesC * clockCost + bonus), 108, 160 - topBarImage.getHeight() - topBarImage.getHeight() / 2, 10);
                }

            }
            else if (score * (characterLevels[selectedCharacter] + 1) * 2 - usesA * hintCost - usesB * shuffleCost - usesC * clockCost + bonus < 0)
            {
                score = 0;
                smallFont.drawText(graphics, "" + score, 108, 160 - topBarImage.getHeight() - topBarImage.getHeight() / 2, 10);
            }
            else {
                smallFont.drawText(graphics, "" + (score * (characterLevels[selectedCharacter] + 1) * 2 - usesA * hintCost - usesB * shuffleCost - usesC * clockCost + bonus), 108, 160 - topBarImage.getHeight() - topBarImage.getHeight() / 2, 10);
            }

        }
        else if (livesLeft < 3)
        {
            if (score * (characterLevels[selectedCharacter] + 1) - usesA * hintCost - usesB * shuffleCost - usesC * clockCost + bonus < 0)
            {
                smallFont.drawText(graphics, "0", 108, 160 - topBarImage.getHeight() - topBarImage.getHeight() / 2, 10);
            }
            else {
                smallFont.drawText(graphics, "" + (score * (characterLevels[selectedCharacter] + 1) - usesA * hintCost - usesB * shuffleCost - usesC * clockCost + bonus), 108, 160 - topBarImage.getHeight() - topBarImage.getHeight() / 2, 10);
            }

        }
        else if (score * (characterLevels[selectedCharacter] + 1) * 2 - usesA * hintCost - usesB * shuffleCost - usesC * clockCost + bonus < 0)
        {
            smallFont.drawText(graphics, "0", 108, 160 - topBarImage.getHeight() - topBarImage.getHeight() / 2, 10);
        }
        else {
            smallFont.drawText(graphics, "" + (score * (characterLevels[selectedCharacter] + 1) * 2 - usesA * hintCost - usesB * shuffleCost - usesC * clockCost + bonus), 108, 160 - topBarImage.getHeight() - topBarImage.getHeight() / 2, 10);
        }

        drawFlags(graphics, 1);
    }

    public static void drawButtonBox(Graphics graphics, int x, int y, int w, int h)
    {
        graphics.setColor(7899834);
        graphics.fillRect(x + uiSprites.frameWidth(spriteSideRight), y, w - 2 * uiSprites.frameWidth(spriteSideRight), h);
        int cx = x;
        int topId = spriteCornerTl;
        int nx;

        while ((nx = cx + uiSprites.frameWidth(topId)) < x + w - uiSprites.frameWidth(spriteCornerTr))
        {
            uiSprites.drawFrame(graphics, spriteBarMid, nx, y, (byte) 0, 20);
            cx = nx;
            topId = spriteBarMid;
        }
        int bx = x;
        int bottomId = spriteCornerBr;
        int nbx;

        while ((nbx = bx + uiSprites.frameWidth(bottomId)) < x + w - uiSprites.frameWidth(spriteCornerBl))
        {
            uiSprites.drawFrame(graphics, spriteBarBottom, nbx, y + h, (byte) 0, 36);
            bx = nbx;
            bottomId = spriteBarBottom;
        }
        int sideLeftW = uiSprites.frameWidth(spriteSideLeft);
        int nextY;

        for (int sy = y; (nextY = sy + sideLeftW) < y + h - uiSprites.frameHeight(spriteCornerBl); sy = nextY, sideLeftW = uiSprites.frameHeight(spriteSideLeft))
        {
            uiSprites.drawFrame(graphics, spriteSideLeft, x, nextY, (byte) 0, 20);
        }
        int sideRightW = uiSprites.frameWidth(spriteSideRight);
        int nextY2;
        for (int sy2 = y; (nextY2 = sy2 + sideRightW) < y + h - uiSprites.frameHeight(spriteCornerBl); sy2 = nextY2, sideRightW = uiSprites.frameHeight(spriteSideRight))
        {
            uiSprites.drawFrame(graphics, spriteSideRight, x + w, nextY2, (byte) 0, 24);
        }
        uiSprites.drawFrame(graphics, spriteCornerTl, x, y, (byte) 0, 20);
        uiSprites.drawFrame(graphics, spriteCornerTr, x + w, y, (byte) 0, 24);
        uiSprites.drawFrame(graphics, spriteCornerBr, x + w, y + h, (byte) 0, 40);
        uiSprites.drawFrame(graphics, spriteCornerBl, x, y + h, (byte) 0, 36);
    }

    private static void drawTileRow(Graphics graphics, int startX, int y, int endX)
    {
        for (int sx = startX; sx < endX; sx += uiSprites.frameWidth(spriteBarMid))
        {
            uiSprites.drawFrame(graphics, spriteBarMid, sx, y, (byte) 0, 20);
        }
    }

    private void updateTick()
    {
        gameClock += FRAME_MS;
        processKeys();
        byte nextState;
        switch (screenState)
        {
        case 0:
            updateLoadStage();
            return;

        case 1:
            loadMenuAssets();
            return;

        case 2:
            ticksA += FRAME_MS;
            ticksB += FRAME_MS;
            switch (gameState)
            {
            case 10:
                if (lastSecond != System.currentTimeMillis() / 1000L)
                {
                    lastSecond = System.currentTimeMillis() / 1000L;
                    waitSeconds++;
                    if (waitSeconds >= 5)
                    {
                        nextState = 1;
                        break;
                    }
                }
                return;

            case 1:
                if (currentMode == modeTimed)
                {
                    if (lastSecond != System.currentTimeMillis() / 1000L)
                    {
                        lastSecond = System.currentTimeMillis() / 1000L;

                        if (powerC == 0)
                        {
                            secondsPart--;
                            if (secondsPart == -1L)
                            {
                                secondsPart = 59L;
                                minutesPart--;
                            }
                            if (secondsPart == 0L && minutesPart == 0L)
                            {
                                gameState = 9;
                            }
                        }
                        if (powerC == 1)
                        {
                            timerStockC--;
                            if (timerStockC == 0)
                            {
                                powerC = 0;
                            }
                        }

                        if (powerA == 1)
                        {
                            timerStockA--;
                            if (timerStockA == 0)
                            {
                                powerA = 0;
                            }
                        }

                        if (powerB == 1)
                        {
                            timerStockB--;
                            if (timerStockB == 0)
                            {
                                powerB = 0;
                            }
                        }
                    }
                    StageTimer.update();
                }
                else if (currentMode == modeRace)
                {
                    if (lastSecond != System.currentTimeMillis() / 1000L)
                    {
                        lastSecond = System.currentTimeMillis() / 1000L;

                        if (powerC == 0)
                        {
                            --raceSecondsLeft;
                            if (raceSecondsLeft == 0L)
                            {
                                raceSecondsLeft = 16L;
                                livesLeft--;
                                if (livesLeft == 0)
                                {
                                    gameState = 9;
                                }
                            }
                        }

                        if (powerC == 1)
                        {
                            timerStockC--;
                            if (timerStockC == 0)
                            {
                                powerC = 0;
                            }
                        }

                        if (powerA == 1)
                        {
                            timerStockA--;
                            if (timerStockA == 0)
                            {
                                powerA = 0;
                            }
                        }

                        if (powerB == 1)
                        {
                            timerStockB--;
                            if (timerStockB == 0)
                            {
                                powerB = 0;
                            }
                        }
                    }
                    StageTimer.update();
                }

                // Repeat the held cursor key every half second
                elapsedMs = System.currentTimeMillis() - startMillis;
                if (lastStepIndex != (elapsedMs - startTime) / 500L)
                {
                    lastStepIndex = (elapsedMs - startTime) / 500L;
                    if (holdUp)
                    {
                        cursorUp(false);
                        return;
                    }
                    if (holdDown)
                    {
                        cursorDown(false);
                        return;
                    }
                    if (holdLeft)
                    {
                        cursorLeft(false);
                        return;
                    }
                    if (holdRight)
                    {
                        cursorRight(false);
                        return;
                    }
                }
                return;

            case 4:
                Dialog.show(0, 1, texts[57].toCharArray(), texts[57].toCharArray(), font, this, 1);

                onWin();
                return;

            case 9:
                Dialog.show(0, 1, texts[56].toCharArray(), texts[56].toCharArray(), font, this, 1);
                onLose();
                return;

            case 5:
                nextState = 6;
                break;

            case 6:
                gameState = 4;
                return;

            case 7:
                nextState = 8;
                break;

            case 8:
                gameState = 9;
                return;

            case 2:
                gameState = 3;
                return;

            case 3:
                return;

            default:
                return;
            }

            gameState = nextState;
            waitSeconds = 0;
            return;

        case 3:
            return;

        case 4:
            switch (pendingAction)
            {
            case 1:
                selRow = selCol = selLayer = -1;
                pausedOffset = 0L;
                screenState = 2;
                if (tilesLeft == 0)
                {
                    nextState = 5;
                    break;
                }

                if (hasMatchablePair())
                {
                    moveCursorToFree();

                    nextState = 1;
                    break;
                }
                nextState = 7;
                break;

            default:
                return;
            }
            gameState = nextState;
            return;

        case 5:
            switch (phaseNo)
            {
            case 0:
                if (phase == -1)
                {
                    screenState = 2;
                }
                else {
                    screenState = 2;
                    gameState = 1;
                }
                elapsedMs = System.currentTimeMillis() - startMillis;
                break;
            }

            return;

        case 6:
            if (lastSecond != System.currentTimeMillis() / 1000L)
            {
                lastSecond = System.currentTimeMillis() / 1000L;
                waitSeconds++;
                if (waitSeconds >= 5)
                {
                    splashImage = null;
                    screenState = 1;
                    nextState = 1;
                    break;
                }
            }
            return;

        default:
            return;
        }
        gameState = nextState;
    }

    private static void advanceStage(int amount)
    {
        stageStartMs = gameClock;
        introStage += amount;
    }

    private void updateLoadStage()
    {
        switch (introStage)
        {
        case 3:
            if (drawDone)
            {
                if (gameClock - stageStartMs > 100L)
                {
                    if (shakeStep < 8)
                    {
                        shakeStep++;
                        stageStartMs = gameClock;
                    }

                }
            }

            if (Mid.showPartnerLogo)
            {
                if (shakeStep >= 8)
                {
                    if (gameClock - stageStartMs > 1000L)
                    {
                        advanceStage(1);
                        return;
                    }
                }
            }
            else if (shakeStep >= 8)
            {
                advanceStage(3);
                return;
            }
            return;

        case 2:
            shakeStep += 2621;
            if (shakeStep >> 10 > logoX && shakeStep >> 10 > logoY)
            {
                advanceStage(1);
                shakeStep = 0;
                return;
            }
            return;

        case 4:
            if (drawDone && gameClock - stageStartMs > 100L)
            {
                advanceStage(1);
                return;
            }
            return;

        case 5:
            if (drawDone && gameClock - stageStartMs > 100L)
            {
                advanceStage(1);
                return;
            }
            return;

        case 7:
            unloadLogo();
            loadSplashAssets();
            loadMenuAssets();
            loadTexts();
            enterMenu((byte) 0, (byte) 1);
            screenState = 6;
            return;

        case 6:
            if (drawDone && gameClock - stageStartMs > 1000L)
            {
                advanceStage(1);
                return;
            }
            return;

        case 0:
            loadLogo();
            advanceStage(1);
            return;

        case 1:
            if (drawDone && gameClock - stageStartMs > 1000L)
            {
                if (Mid.showPartnerLogo)
                {
                    advanceStage(1);
                    return;
                }
                advanceStage(2);
                return;
            }
            return;
        }
    }

    private void enterMenu(byte newMenu, byte flags)
    {
        if (newMenu == 0)
        {
            historyDepth = -1;
        }
        if ((flags & 4) == 4 && menuId != newMenu)
        {
            pushMenuState();
        }
        firstVisible = scrollIndex = selectedIndex = 0;
        menuId = newMenu;
        loadMenuItems(newMenu);
        menuFlags = flags;
        layoutList();
    }

    private void restoreMenuState()
    {
        firstVisible = (historyPositions[historyDepth] & 0xFF) >> 4;
        selectedIndex = historyPositions[historyDepth] & 0xF;
        menuId = historyIds[historyDepth];
        loadMenuItems(historyIds[historyDepth]);
        menuFlags = historyFlags[historyDepth];
        layoutList();
        historyDepth--;
    }

    private static void loadMenuItems(byte menu)
    {
        String labels[] = new String[menuItemIds[menu].length];
        for (int i = 0; i < labels.length; i++)
        {
            labels[i] = texts[menuItemIds[menu][i]];
        }
        menuLabels = labels;
        if (menu == 1 || menu == 2)
        {
            subLabels = new String[]{texts[24], texts[25]};

        }
        else {
            subLabels = null;
        }

    }

    private void layoutList()
    {
        if (menuId == 1 || menuId == 2)
        {
            visibleCount = maxRowsVisible;
        }
        else {
            visibleCount = (120 - (rowOffset + 2 << 1)) / (font.lineHeight + rowGap);
        }

        if (visibleCount > menuLabels.length)
        {
            visibleCount = menuLabels.length;
        }

        labelY = 20 + ((120 - (visibleCount * (font.lineHeight + rowGap) - rowGap)) >> 1);
        clampLastVisible();
    }

    private void pushMenuState()
    {
        historyDepth++;
        historyIds[historyDepth] = menuId;
        historyFlags[historyDepth] = menuFlags;
        historyPositions[historyDepth] = (byte) (firstVisible << 4);
        historyPositions[historyDepth] = (byte) (historyPositions[historyDepth] | selectedIndex & 0xF);
    }

    private static void clampLastVisible()
    {
        lastVisible = ((firstVisible + visibleCount - 1 < menuLabels.length) ?
            firstVisible + visibleCount :
            menuLabels.length) - 1;
    }

    private void resetBoard()
    {
        lastMoveB[3] = lastMoveB[2] = lastMoveB[1] = lastMoveB[0] = lastMoveA[3] = lastMoveA[2] = lastMoveA[1] = lastMoveA[0] = -1;
        selRow = selCol = selLayer = -1;
        raceSecondsLeft = 16L;
        matchedPairs = 0;
        tilesLeft = 0;
        cursorRow = cursorLayer = cursorCol = -1;
        totalTiles = tickCount = score = usesC = usesB = usesA = 0;
        powerA = powerC = powerB = timerStockA = timerStockB = timerStockC = 0;
        livesLeft = 3;
        doubleBonus = false;
        bonus = 100;
    }

    private void loadLevel(byte[] data)
    {
        NetRequest.record(0L, 0, 1, 0);
        NetRequest.record(ticksA, 1, 0, 0);
        ticksA = 0L;
        parseBoard(data);
        fillBoard();
        if (characterLevels[selectedCharacter] == 1)
        {
            minutesPart = 7L;
        }
        else if (characterLevels[selectedCharacter] == 2)
        {
            minutesPart = 9L;
        }
        else
        {
            if (menuId == 2)
            {
                setTimeLimit();
                return;
            }
            minutesPart = 5L;
        }
        secondsPart = 59L;
    }

    private void setTimeLimit()
    {
        if (60 <= tilesLeft && tilesLeft < 80)
        {
            minutesPart = 7L;
        }
        else if (tilesLeft >= 80)
        {
            minutesPart = 9L;
        }
        else {
            minutesPart = 5L;
        }

        secondsPart = 59L;
    }

    private void startLevel(int index)
    {
        loading = true;
        screenState = 5;
        phaseNo = 0;
        resetBoard();
        if (menuId == 1)
        {
            loadLevel(ResourceLoader.instance().loadBytes(mahFiles[index]));
        }

        cursorLayer = cursorCol = hoverCol = cursorRow = hoverRow = 0;
        moveCursorToFree();
        computeBoardOffsetX();
        unloadMenuAssets();
        loadGameAssets();
        menuCursor = 0;
        repaint();
        Mid.canvas.serviceRepaints();
    }

    private void parseBoard(byte[] data)
    {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        DataInputStream buf = new DataInputStream(in);
        int count = 0;

        try
        {
            buf.readByte();
            buf.readByte();
            for (int layer = 0; layer < 5; layer++)
            {
                for (int row = 0; row < 10; row++)
                {
                    for (int col = 0; col < 14; col++)
                    {
                        short raw = buf.readShort();
                        byte[] cells;
                        int index;
                        int value;
                        if (menuId == 1)
                        {
                            cells = boardCells[layer];
                            index = row * 14 + col;
                            value = (raw << 8) | (raw >> 8);
                        }
                        else
                        {
                            if (menuId != 2)
                            {
                                continue;
                            }
                            cells = boardCells[layer];
                            index = row * 14 + col;
                            value = raw;
                        }
                        cells[index] = (byte) value;
                    }
                }
            }
            countLoadedTiles();
            buf.close();
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }



    /** Kinds 34-37 and 38-41 each match any kind of their own group. */
    private static int normalizeTile(int tile)
    {
        if (38 <= tile && tile <= 41)
        {
            return 38;
        }
        if (34 <= tile && tile <= 37)
        {
            return 34;
        }
        return tile;
    }

    private void handleCursorSelect()
    {
        if (isFreeSide(cursorLayer, cursorRow, cursorCol) && !isCovered(cursorLayer, cursorRow, cursorCol))
        {
            if (selCol != -1)
            {
                if (normalizeTile(boardCells[cursorLayer][cursorRow * 14 + cursorCol] - tileKindLimit) == normalizeTile(boardCells[selLayer][selRow * 14 + selCol] - tileKindLimit))
                {
                    if (cursorCol != selCol || cursorRow != selRow || cursorLayer != selLayer)
                    {
                        recordScore(boardCells[selLayer][selRow * 14 + selCol] - tileKindLimit);
                        screenState = 4;
                        pendingAction = 0;
                        pausedOffset = 0L;
                        return;
                    }
                    selCol = -1;
                    selRow = -1;
                    selLayer = -1;
                }
                else {
                    selCol = cursorCol;
                    selRow = cursorRow;
                    selLayer = cursorLayer;
                }
                return;
            }
            else {
                if (boardCells[cursorLayer][cursorRow * 14 + cursorCol] < tileKindLimit)
                {
                    return;
                }

                selCol = cursorCol;
                selRow = cursorRow;
                selLayer = cursorLayer;
            }
        }
        else {
            selCol = -1;
            selRow = -1;
            selLayer = -1;
        }
    }

    private void moveCursorToFree()
    {
        if (cursorRow == -1)
        {
            cursorRow = 0;
        }
        if (cursorCol == -1)
        {
            cursorCol = 0;
        }
        int found = 0;

        for (int d = 0; d < 14 && found == 0; d++)
        {
            for (int e = 0; e < 2 + d * 2 && found == 0; e++)
            {
                int layer = 0;
                while (layer < 5)
                {
                    if (!isTile(layer, cursorRow - d, cursorCol + e - d) || isBlocked(layer, cursorRow - d, cursorCol + e - d) || isCovered(layer, cursorRow - d, cursorCol + e - d))
                    {
                        layer++;
                        continue;
                    }
                    cursorLayer = layer;
                    cursorCol = cursorCol + e - d;
                    cursorRow -= d;
                    hoverCol = cursorCol;
                    hoverRow = cursorRow;
                    found = 1;
                    break;
                }

            }
            if (found != 0)
            {
                return;
            }

            for (int e = 0; e < 2 + d * 2 && found == 0; e++)
            {
                for (int layer = 0; layer < 5; layer++)
                {
                    if (isTile(layer, cursorRow - d + e, cursorCol + 2 + d * 2) && !isBlocked(layer, cursorRow - d + e, cursorCol + 2 + d * 2) && !isCovered(layer, cursorRow - d + e, cursorCol + 2 + d * 2))
                    {
                        cursorLayer = layer;
                        cursorCol = cursorCol + 2 + d * 2;
                        cursorRow = cursorRow - d + e;
                        hoverCol = cursorCol;
                        hoverRow = cursorRow;
                        found = 1;
                    }
                }

            }
            if (found != 0)
            {
                return;
            }

            for (int e = 0; e < 2 + d * 2 && found == 0; e++)
            {
                for (int layer = 0; layer < 5; layer++)
                {
                    if (isTile(layer, cursorRow + (2 + d * 2), cursorCol + (2 + d * 2) - e) && !isBlocked(layer, cursorRow + (2 + d * 2), cursorCol + (2 + d * 2) - e) && !isCovered(layer, cursorRow + (2 + d * 2), cursorCol + (2 + d * 2) - e))
                    {
                        cursorLayer = layer;
                        cursorCol = cursorCol + (2 + d * 2) - e;
                        cursorRow += 2 + d * 2;
                        hoverCol = cursorCol;
                        hoverRow = cursorRow;
                        found = 1;
                    }
                }

            }
            if (found != 0)
            {
                return;
            }

            for (int e = 0; e < 2 + d * 2 && found == 0; e++)
            {
                for (int layer = 0; layer < 5; layer++)
                {
                    if (isTile(layer, cursorRow + (2 + d * 2) - e, cursorCol - d) && !isBlocked(layer, cursorRow + (2 + d * 2) - e, cursorCol - d) && !isCovered(layer, cursorRow + (2 + d * 2) - e, cursorCol - d))
                    {
                        cursorLayer = layer;
                        cursorCol -= d;
                        cursorRow = cursorRow + (2 + d * 2) - e;
                        hoverCol = cursorCol;
                        hoverRow = cursorRow;
                        found = 1;
                    }
                }

            }
            if (found != 0)
            {
                return;
            }
        }

    }

    /** Returns true if two free tiles of the same kind are on the board. */
    private boolean hasMatchablePair()
    {
        boolean seen[] = new boolean[42];
        boolean dead = false;
        int count = 0;

        for (int layer = 4; layer >= 0 && !dead; --layer)
        {
            for (int row = 0; row < 9 && !dead; row++)
            {
                for (int col = 0; col < 13 && !dead; col++)
                {
                    int cell = row * 14 + col;
                    int cellBelow = (row + 1) * 14 + col;

                    if (boardCells[layer][cell] >= tileKindLimit && (layer == 4
                            || boardCells[layer + 1][cell] == 0
                            && boardCells[layer + 1][cell + 1] == 0
                            && boardCells[layer + 1][cellBelow] == 0
                            && boardCells[layer + 1][cellBelow + 1] == 0)
                            && (col < 2
                            || col >= 12
                            || boardCells[layer][cell + 2] == 0
                            && boardCells[layer][cellBelow + 2] == 0
                            || boardCells[layer][cell - 1] == 0
                            && boardCells[layer][cellBelow - 1] == 0))
                    {
                        int kind = normalizeTile(boardCells[layer][cell] - tileKindLimit);

                        if (!seen[kind])
                        {
                            seen[kind] = true;
                        }
                        else {
                            dead = true;
                        }
                    }
                }
            }
        }
        return dead;
    }

    private void clearBlock(int layer, int row, int col)
    {
        boardCells[layer][row * 14 + col] = 0;
        boardCells[layer][row * 14 + col + 1] = 0;
        boardCells[layer][(row + 1) * 14 + col] = 0;
        boardCells[layer][(row + 1) * 14 + col + 1] = 0;
        if (currentMode == modeRace)
        {
            raceSecondsLeft = 16L;
        }
    }

    private boolean isCovered(int layer, int row, int col)
    {
        if (col < 13 && row < 9 && layer < 4)
        {
            int cell = row * 14 + col;
            int cellBelow = (row + 1) * 14 + col;
            if (boardCells[layer + 1][cell] == 0 && boardCells[layer + 1][cell + 1] == 0 && boardCells[layer + 1][cellBelow] == 0 && boardCells[layer + 1][cellBelow + 1] == 0)
            {
                return false;
            }
            return true;
        }
        else {
            return false;
        }
    }

    private boolean isTile(int layer, int row, int col)
    {
        if (row >= 0 && row <= 9 && col >= 0 && col <= 13)
        {
            if (boardCells[layer][row * 14 + col] >= tileKindLimit)
            {
                return true;
            }
            return false;
        }
        else {
            return false;
        }
    }

    private boolean isBlocked(int layer, int row, int col)
    {
        boolean blocked = false;

        if (layer < 4 && col > 0 && col < 14 && row > 0 && row < 10)
        {
            blocked = isTile(layer + 1, row - 1, col - 1) && isTile(layer + 1, row + 1, col - 1) && isTile(layer + 1, row - 1, col + 1) && isTile(layer + 1, row + 1, col + 1);
        }

        return blocked;
    }

    private boolean isFreeSide(int layer, int row, int col)
    {
        try
        {
            if (col < 2 || col >= 12)
            {
                return true;
            }
            if (boardCells[layer][row * 14 + col + 2] == 0 && boardCells[layer][(row + 1) * 14 + col + 2] == 0 || boardCells[layer][row * 14 + col - 1] == 0 && boardCells[layer][(row + 1) * 14 + col - 1] == 0)
            {
                return true;
            }
            return false;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    private void removeMatchedPair()
    {
        if (selRow != -1 && boardCells[selLayer][selRow * 14 + selCol] != 0)
        {
            lastMoveA[0] = (short) cursorCol;
            lastMoveA[1] = (short) cursorRow;
            lastMoveA[2] = (short) cursorLayer;
            lastMoveA[3] = boardCells[cursorLayer][cursorRow * 14 + cursorCol];
            lastMoveB[0] = (short) selCol;
            lastMoveB[1] = (short) selRow;
            lastMoveB[2] = (short) selLayer;
            lastMoveB[3] = boardCells[selLayer][selRow * 14 + selCol];
            clearBlock(cursorLayer, cursorRow, cursorCol);
            clearBlock(selLayer, selRow, selCol);
            matchedPairs++;
            tilesLeft -= 2;
        }
    }

    private void computeBoardOffsetX()
    {
        int best = -1;

        for (int col = 0; col < 10 && best != 4; col++)
        {
            for (int layer = 4; layer >= 0 && layer > best; --layer)
            {
                if (boardCells[layer][col * 14] >= tileKindLimit)
                {
                    best = layer;
                }
            }
        }
        boardOffsetX = (((122 - (98 + 3 * best)) >> 1) + 3 + 3 * best) - 1;
    }

    private boolean stepCursor(int layer, int row, int col)
    {
        if (isTile(layer, row, col - 1))
        {
            if (row != cursorRow || col - 1 != cursorCol)
            {
                cursorRow = row;
                cursorCol = col - 1;
                cursorLayer = layer;
                return true;
            }
        }
        else if (isTile(layer, row - 1, col))
        {
            if (cursorRow != row - 1 || cursorCol != col)
            {
                cursorRow = row - 1;
                cursorCol = col;
                cursorLayer = layer;
                return true;
            }
        }
        else if (isTile(layer, row - 1, col - 1) && (cursorRow != row - 1 || cursorCol != col - 1))
        {
            cursorRow = row - 1;
            cursorCol = col - 1;
            cursorLayer = layer;
            return true;
        }
        return false;
    }

    private void cursorDown(boolean fromStart)
    {
        if (!fromStart)
        {
            prevCol = cursorCol;
            prevRow = cursorRow;
        }
        if (hoverRow < 9)
        {
            hoverRow++;
        }
        else {
            hoverRow = 0;
        }
        if (snapCursorToTile())
        {
            return;
        }
        if (!fromStart)
        {
            cursorDown(true);
            if (boardCells[cursorLayer][hoverRow * 14 + hoverCol] == 0)
            {
                cursorCol = hoverCol;
                cursorRow = hoverRow;
                return;
            }
        }
        else if (boardCells[cursorLayer][hoverRow * 14 + hoverCol] == 0)
        {
            cursorLayer = 0;
        }
    }

    private void cursorUp(boolean fromStart)
    {
        if (!fromStart)
        {
            prevCol = cursorCol;
            prevRow = cursorRow;
        }
        if (hoverRow > 0)
        {
            hoverRow--;
        }
        else {
            hoverRow = 9;
        }
        if (snapCursorToTile())
        {
            return;
        }
        if (!fromStart)
        {
            cursorUp(true);
            if (boardCells[cursorLayer][hoverRow * 14 + hoverCol] == 0)
            {
                cursorCol = hoverCol;
                cursorRow = hoverRow;
                return;
            }
        }
        else if (boardCells[cursorLayer][hoverRow * 14 + hoverCol] == 0)
        {
            cursorLayer = 0;
        }
    }

    private void cursorRight(boolean fromStart)
    {
        if (!fromStart)
        {
            prevCol = cursorCol;
            prevRow = cursorRow;
        }
        if (hoverCol < 13)
        {
            hoverCol++;
        }
        else {
            hoverCol = 0;
        }
        if (snapCursorToTile())
        {
            return;
        }
        if (!fromStart)
        {
            cursorRight(true);
            if (boardCells[cursorLayer][hoverRow * 14 + hoverCol] == 0)
            {
                cursorCol = hoverCol;
                cursorRow = hoverRow;
                return;
            }
        }
        else if (boardCells[cursorLayer][hoverRow * 14 + hoverCol] == 0)
        {
            cursorLayer = 0;
        }
    }

    private void cursorLeft(boolean fromStart)
    {
        if (!fromStart)
        {
            prevCol = cursorCol;
            prevRow = cursorRow;
        }
        if (hoverCol > 0)
        {
            hoverCol--;
        }
        else {
            hoverCol = 13;
        }
        if (snapCursorToTile())
        {
            return;
        }
        if (!fromStart)
        {
            cursorLeft(true);
            if (boardCells[cursorLayer][hoverRow * 14 + hoverCol] == 0)
            {
                cursorCol = hoverCol;
                cursorRow = hoverRow;
                return;
            }
        }
        else if (boardCells[cursorLayer][hoverRow * 14 + hoverCol] == 0)
        {
            cursorLayer = 0;
        }
    }

    private boolean snapCursorToTile()
    {
        int layer = 4;

        while (layer >= 0)
        {
            if (boardCells[layer][hoverRow * 14 + hoverCol] == 2)
            {
                if (stepCursor(layer, hoverRow, hoverCol))
                {
                    return true;
                }
                break;
            }

            if (boardCells[layer][hoverRow * 14 + hoverCol] >= tileKindLimit)
            {
                if (cursorRow != hoverRow || cursorCol != hoverCol || cursorLayer != layer)
                {
                    cursorRow = hoverRow;
                    cursorCol = hoverCol;
                    cursorLayer = layer;
                    return true;
                }
                break;
            }
            layer--;
        }
        return false;
    }

    private void onWin()
    {
        phase = 4;
        screenState = 3;
        boolean[] unlocked;
        if (currentMode == modeTimed)
        {
            unlocked = sessionUnlocked;
            unlocked[selectedEntry] = true;
        }
        else if (currentMode == modeRace)
        {
            unlocked = otherUnlocked;
            unlocked[selectedEntry] = true;
        }
        Mid.saveProgress();
        unloadGameAssets();
        loadMenuAssets();
    }

    private void onLose()
    {
        phase = 9;
        screenState = 1;
        enterMenu((byte) 0, (byte) 1);
        unloadGameAssets();
        loadMenuAssets();
        currentMode = modeTimed;
    }

    private void nextRound()
    {
        byte nextMenu;
        if (phase == 4)
        {
            phase = 4;
            screenState = 1;
            nextMenu = 1;
        }
        else if (phase == 9)
        {
            phase = 9;
            screenState = 1;
            nextMenu = 0;
        }
        else {
            return;
        }
        enterMenu(nextMenu, (byte) 3);
        unloadGameAssets();
        loadMenuAssets();
        currentMode = modeTimed;
    }

    private void useHint()
    {
        if (timerStockA > 0 && timerStockA < cooldownA)
        {
            return;
        }
        usesA++;
        timerStockA = cooldownA;
        findHintPairs();
        bonus = 0;
    }

    private void useShuffle()
    {
        if (timerStockB > 0 && timerStockB < cooldownB)
        {
            return;
        }
        usesB++;
        timerStockB = cooldownB;
        shuffleBoard();
        bonus = 0;
    }

    private void useClock()
    {
        if (timerStockC > 0 && timerStockC < cooldownC)
        {
            return;
        }
        usesC++;
        timerStockC = cooldownC;
        powerC = 1;
        bonus = 0;
    }

    private void findHintPairs()
    {
        byte found[][] = new byte[42][4];

        for (int i = 0; i < 42; i++)
        {
            found[i][3] = found[i][2] = found[i][1] = found[i][0] = 0;
        }

        boolean done = false;
        byte layer0 = 4;

        while (layer0 >= 0 && !done)
        {
            byte row0 = 0;
            while (row0 < 9 && !done)
            {
                byte col0 = 0;
                while (col0 < 13 && !done)
                {
                    int cell = row0 * 14 + col0;
                    int cellBelow = (row0 + 1) * 14 + col0;

                    if (boardCells[layer0][cell] >= tileKindLimit && (layer0 == 4
                            || boardCells[layer0 + 1][cell] == 0
                            && boardCells[layer0 + 1][cell + 1] == 0
                            && boardCells[layer0 + 1][cellBelow] == 0
                            && boardCells[layer0 + 1][cellBelow + 1] == 0)
                            && (col0 < 2
                            || col0 >= 12
                            || boardCells[layer0][cell + 2] == 0
                            && boardCells[layer0][cellBelow + 2] == 0
                            || boardCells[layer0][cell - 1] == 0
                            && boardCells[layer0][cellBelow - 1] == 0))
                    {
                        int kind = normalizeTile(boardCells[layer0][cell] - tileKindLimit);

                        if (found[kind][0] == 0)
                        {
                            found[kind][0] = 1;
                            found[kind][1] = col0;
                            found[kind][2] = row0;
                            found[kind][3] = layer0;
                        }
                        else {
                            hintA[3] = layer0;
                            hintA[2] = row0;
                            hintA[1] = col0;
                            hintB[3] = found[kind][3];
                            hintB[2] = found[kind][2];
                            hintB[1] = found[kind][1];
                            done = true;
                        }
                    }
                    col0 = (byte) (col0 + 1);
                }
                row0 = (byte) (row0 + 1);
            }
            layer0 = (byte) (layer0 - 1);
        }

        powerA = 1;
    }

    private int countPairs()
    {
        boolean seen[] = new boolean[42];
        for (int i = 0; i < 42; i++)
        {
            seen[i] = false;
        }
        int pairs = 0;

        for (int layer = 4; layer >= 0; --layer)
        {
            for (int row = 0; row < 9; row++)
            {
                for (int col = 0; col < 13; col++)
                {
                    int cell = row * 14 + col;
                    int cellBelow = (row + 1) * 14 + col;

                    if (boardCells[layer][cell] >= tileKindLimit && (layer == 4
                            || boardCells[layer + 1][cell] == 0
                            && boardCells[layer + 1][cell + 1] == 0
                            && boardCells[layer + 1][cellBelow] == 0
                            && boardCells[layer + 1][cellBelow + 1] == 0)
                            && (col < 2
                            || col >= 12
                            || boardCells[layer][cell + 2] == 0
                            && boardCells[layer][cellBelow + 2] == 0
                            || boardCells[layer][cell - 1] == 0
                            && boardCells[layer][cellBelow - 1] == 0))
                    {
                        int kind = normalizeTile(boardCells[layer][cell] - tileKindLimit);

                        if (!seen[kind])
                        {
                            seen[kind] = true;
                        }
                        else {
                            seen[kind] = false;
                            pairs++;
                        }
                    }
                }
            }
        }
        return pairs;
    }

    private void shuffleBoard()
    {
        byte counts[] = new byte[42];
        for (int i = 0; i < 42; i++)
        {
            counts[i] = 0;
        }

        Vector entries = new Vector();

        for (int layer = 4; layer >= 0; --layer)
        {
            for (int row = 0; row < 23; row++)
            {
                for (int col = row > 10 ? row - 10 : 0; row - col >= 0 && col < 13; col++)
                {
                    if (row - col >= 0 && col >= 0 && row - col < 9 && col < 14 && boardCells[layer][(row - col) * 14 + col] >= tileKindLimit)
                    {
                        counts[boardCells[layer][(row - col) * 14 + col] - tileKindLimit]++;
                        boardCells[layer][(row - col) * 14 + col] = 1;
                    }
                }
            }
        }

        for (int kindIndex = 0; kindIndex < 42; kindIndex++)
        {
            if (counts[kindIndex] > 0)
            {
                byte[] entry;
                (entry = new byte[2])[0] = (byte) kindIndex;
                entry[1] = counts[kindIndex];
                entries.addElement(entry);
            }
        }

        for (int layer = 4; layer >= 0; --layer)
        {
            for (int row = 0; row < 23; row++)
            {
                for (int col = row > 10 ? row - 10 : 0; row - col >= 0 && col < 13; col++)
                {
                    if (row - col >= 0 && col >= 0 && row - col < 9 && col < 14 && boardCells[layer][(row - col) * 14 + col] == 1)
                    {
                        int pick = Math.abs(randomIndex(entries.size()));
                        byte[] entry = (byte[]) entries.elementAt(pick);
                        boardCells[layer][(row - col) * 14 + col] = (byte) (entry[0] + tileKindLimit);
                        entry[1]--;

                        if (entry[1] <= 0)
                        {
                            entries.removeElementAt(pick);
                        }
                    }
                }
            }
        }

        if (countPairs() == 0)
        {
            shuffleBoard();
        }

        countPairs();
        powerB = 1;
    }

    public final void keyPressed(int key)
    {
        keyHandler.press(key);
    }

    public final void keyReleased(int key)
    {
        keyHandler.release(key);
    }

    private void processKeys()
    {
        if (keyHandler == null)
        {
            return;
        }

        while (keyHandler.pending)
        {
            char ch = keyHandler.nextKey();
            switch (keyHandler.kind)
            {
            case 0:
                checkCheatCode(ch);
                handlePressedKey(ch);
                break;

            case 1:
                handleReleasedKey(ch);
                break;

            default:
                continue;
            }
            keyHandler.kind = -100;
        }
    }

    private void handleReleasedKey(char ch)
    {
        switch (screenState)
        {
        case 1:
            return;

        case 2:
            releaseKey(ch);
            break;
        }
    }

    private static void releaseKey(char ch)
    {
        switch (ch)
        {
        case '\u0003':
        case '4':
            holdLeft = false;
            return;

        case '\u0004':
        case '6':
            holdRight = false;
            return;

        case '\u0005':
        case '2':
            holdUp = false;
            return;

        case '\u0006':
        case '8':
            holdDown = false;
            break;
        }
    }

    private void handlePressedKey(char ch)
    {
        switch (screenState)
        {
        case 0:
            return;

        case 1:
        case 7:
            handleMenuKey(ch);
            return;

        case 2:
            handleGameKey(ch);
            return;

        case 3:
            handleResultsKey(ch);
            break;

        case 6:
            handleSplashKey(ch);
            return;
        }
    }

    private static void handleSplashKey(char ch)
    {
        switch (ch)
        {
        case '\u0000':
        case '\u0002':
        case '5':
            screenState = 1;
            gameState = 1;
            break;
        }
    }

    private void handleMenuKey(char ch)
    {
        if (subLabels != null)
        {
            switch (ch)
            {
            case '\u0003':
            case '4':
                scrollIndex = --scrollIndex >= 0 ? scrollIndex : 0;
                currentMode = modeTimed;
                break;

            case '\u0004':
            case '6':
                scrollIndex = ++scrollIndex < subLabels.length ? scrollIndex : subLabels.length - 1;
                currentMode = modeRace;
                break;
            }
        }
        switch (ch)
        {
        case '\u0000':
        case '\u0002':
        case '5':
            if (handleItemSelect(selectedIndex))
            {
                return;
            }
            selectLabel(menuLabels[selectedIndex]);
            break;

        case '\u0001':
            switch (screenState)
            {
            case 1:
                if (historyDepth >= 0)
                {
                    if (menuId == 2 || menuId == 1)
                    {
                        currentMode = modeTimed;
                    }
                    restoreMenuState();
                }
                break;
            }
            return;

        case '\u0003':
        case '4':
            return;

        case '\u0004':
        case '6':
            return;

        case '\u0006':
        case '8':
            selectedIndex = ++selectedIndex < menuLabels.length ? selectedIndex : menuLabels.length - 1;
            if (selectedIndex >= lastVisible && menuLabels.length > lastVisible + 1)
            {
                firstVisible = ++firstVisible < menuLabels.length - visibleCount ? firstVisible : menuLabels.length - visibleCount;
                clampLastVisible();
                return;
            }
            break;

        case '\u0005':
        case '2':
            selectedIndex = --selectedIndex >= 0 ? selectedIndex : 0;
            if (selectedIndex <= firstVisible)
            {
                firstVisible = --firstVisible >= 0 ? firstVisible : 0;
                clampLastVisible();
                return;
            }
            break;
        }
    }

    private boolean handleItemSelect(int index)
    {
        if (menuId == 1)
        {
            currentMode = scrollIndex;
            selectedEntry = (byte) index;
            if (index < 15)
            {
                startCharacter(index);
            }

            else {
                currentMode = modeTimed;
                enterMenu((byte) 2, (byte) 5);
            }

            return true;
        }
        if (menuId == 2)
        {
            if (!noSkip && !itemKeys[index].equals(Mid.lockedTag))
            {
                startCharacter(index);
            }
            return true;
        }
        if (menuId == 12 || menuId != 13)
        {
            return false;
        }
        return true;
    }

    private void startCharacter(int index)
    {
        selectedCharacter = (byte) index;
        startLevel(selectedCharacter);
    }

    private void selectLabel(String label)
    {
        if (menuId == 5)
        {
            return;
        }
        short id = -1;

        for (int i = 0; i < menuItemIds[menuId].length; i++)
        {
            if (texts[menuItemIds[menuId][i]].equals(label))
            {
                id = menuItemIds[menuId][i];
                break;
            }
        }

        if (id != -1)
        {
            switch (id)
            {
            case 15:
                enterMenu((byte) 1, (byte) 5);
                return;

            case 17:
                enterMenu((byte) 4, (byte) 5);
                return;

            case 18:
                enterMenu((byte) 8, (byte) 5);
                return;

            case 47:
                screenState = 2;
                return;

            case 48:
                unloadGameAssets();
                loadMenuAssets();
                screenState = 1;
                break;

            case 30:
                enterMenu((byte) 5, (byte) 5);
                return;

            case 20:
                if (Mid.purchaseEnabled)
                {
                    try
                    {
                        dialogOpen = true;
                        int result;
                        if ((result = Dialog.show(1, 1, texts[53].toCharArray(), texts[20].toCharArray(), font, this, 3)) == 1)
                        {
                            openPurchasePage();
                        }
                        else {
                            enterMenu((byte) 0, (byte) 1);
                        }
                    }
                    catch (Exception ex)
                    {
                        enterMenu((byte) 0, (byte) 1);
                    }

                    dialogOpen = false;
                    return;
                }
                dialogOpen = true;
                Dialog.show(0, 1, texts[54].toCharArray(), texts[20].toCharArray(), font, this, 4);
                dialogOpen = false;
                break;

            case 21:
                enterMenu((byte) 7, (byte) 5);
                return;

            case 22:
                dialogOpen = true;
                Dialog.show(0, 1, new StringBuffer().append(texts[45]).append("\n\nV.").append(Mid.version).append(texts[46]).toString().toCharArray(), texts[22].toCharArray(), font, this, 4);

                dialogOpen = false;
                return;

            case 23:
                dialogOpen = true;
                smallFont.setStyle(1);
                int result = Dialog.show(1, 1, texts[55].toCharArray(), texts[23].toCharArray(), smallFont, this, 3);
                dialogOpen = false;
                if (result == 1)
                {
                    running = false;
                    return;
                }
                break;

            case 26:
                return;

            case 27:
                return;

            case 24:
                if (hasSaveData())
                {
                    enterMenu((byte) 3, (byte) 5);
                    return;
                }
                screenState = 5;
                gameState = 0;
                cursorUp(false);
                holdUp = true;
                return;

            case 33:
                if (connectOnline() && sendScore((byte) 1))
                {
                    score = 0;
                    Dialog.show(4, 1, texts[18].toCharArray(), texts[33].toCharArray(), font, this, 1);

                    return;
                }
                return;

            case 34:
                if (connectOnline() && sendScore((byte) 0))
                {
                    score = 0;
                    Dialog.show(4, 1, texts[18].toCharArray(), texts[34].toCharArray(), font, this, 1);

                    return;
                }
                return;

            case 41:
                Dialog.show(0, 1, texts[43].toCharArray(), texts[41].toCharArray(), font, this, 4);

                return;

            case 42:
                Dialog.show(0, 1, texts[44].toCharArray(), texts[42].toCharArray(), font, this, 4);

                return;

            default:
                return;
            }

            enterMenu((byte) 0, (byte) 1);
        }
    }

    private void handleGameKey(char ch)
    {
        startTime = System.currentTimeMillis() - startMillis;
        lastStepIndex = 0L;
        switch (ch)
        {
        case '0':
            switch (screenState)
            {
            case 2:
                if (powerC == 0)
                {
                    useClock();
                }
                break;
            }

            return;

        case '#':
            switch (screenState)
            {
            case 2:
                if (powerB == 0)
                {
                    useShuffle();
                }
                break;
            }

            return;

        case '*':
            switch (screenState)
            {
            case 2:
                if (powerA == 0)
                {
                    useHint();
                }
                break;
            }

            return;

        case '\u0006':
        case '8':
            switch (screenState)
            {
            case 1:
            case 5:
                menuCursor++;
                menuCursor = menuCursor == menuLabels.length ? menuLabels.length - 1 : menuCursor;
                if (menuCursor >= visibleMenuCount - 1 && menuTop < menuLabels.length - 1 - (visibleMenuCount - 1) && menuCursor - menuTop == visibleMenuCount - 1)
                {
                    menuTop++;
                }
                break;

            case 2:
                if (gameState == 1)
                {
                    cursorDown(false);
                    holdDown = true;
                }
                break;
            }

            return;

        case '\u0004':
        case '6':
            switch (screenState)
            {
            case 2:
                if (gameState == 1)
                {
                    cursorRight(false);
                    holdRight = true;
                }
                break;
            }

            return;

        case '\u0005':
        case '2':
            switch (screenState)
            {
            case 1:
            case 5:
                menuCursor--;
                menuCursor = menuCursor == -1 ? 0 : menuCursor;
                if (menuCursor <= menuLabels.length - 1 - (visibleMenuCount - 1) && menuTop > 0 && menuCursor - menuTop == 0)
                {
                    menuTop--;
                }
                break;

            case 2:
                if (gameState == 1)
                {
                    cursorUp(false);
                    holdUp = true;
                }
                break;
            }

            return;

        case '\u0003':
        case '4':
            switch (screenState)
            {
            case 2:
                if (gameState == 1)
                {
                    cursorLeft(false);
                    holdLeft = true;
                }
                break;
            }

            return;

        case '\u0000':
        case '\u0002':
        case '5':
            switch (screenState)
            {
            case 2:
                switch (gameState)
                {
                case 1:
                    handleCursorSelect();
                    if (powerA == 1)
                    {
                        tileSprites.setFrame(1);
                    }
                    return;

                case 10:
                    screenState = 2;
                    gameState = 1;
                    break;
                }

            default:
                return;
            }

        case '\u0001':
            switch (screenState)
            {
            case 2:
                if (gameState == 1)
                {
                    screenState = 7;
                    openMainMenu();
                    menuCursor = 0;
                }
                break;
            }

            return;
        }
    }

    private void handleResultsKey(char ch)
    {
        switch (ch)
        {
        case '\u0000':
        case '\u0002':
        case '5':
            switch (screenState)
            {
            case 3:
                if (Mid.onlineEnabled && score != 0 && showPromptResult(dataFiles[0]) == 1 && connectOnline() && sendScore((byte) 1))
                {
                    Dialog.show(4, 1, texts[18].toCharArray(), texts[33].toCharArray(), font, this, 1);
                }
                break;
            }

            nextRound();
            break;
        }
    }

    private void checkCheatCode(char ch)
    {
        if (cheatUnlocked)
        {
            return;
        }

        if (ch == cheatCode[cheatIndex])
        {
            cheatIndex++;

            if (cheatIndex != cheatCode.length)
            {
                return;
            }
            cheatUnlocked = true;
        }
        cheatIndex = 0;
    }

    public final void runGameLoop()
    {
        keyHandler.clear();
        lastUpdateMs = System.currentTimeMillis();
        accumulator = 0;
        running = true;

        while (running)
        {
            frameReadyFlag = false;
            long delta = measureFrameDelta();
            int steps = (int) (accumulator + delta);
            while (steps >= FRAME_MS && running)
            {
                accumulator = steps;
                frameReadyFlag = true;
                updateTick();
                steps = accumulator - FRAME_MS;
            }

            accumulator = steps;
            if (frameReadyFlag)
            {
                repaint();
                serviceRepaints();
            }

            try
            {
                Thread.sleep(5L);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        keyHandler.clear();
    }

    public static long measureFrameDelta()
    {
        long now;
        long delta = (now = System.currentTimeMillis()) - lastUpdateMs;
        lastUpdateMs = now;
        totalTimeMs += delta;
        if (delta > 2000L)
        {
            pauseGame();
        }

        if (delta < 160L)
        {
            return delta;
        }

        return 160L;
    }

    private void shuffleBag()
    {
        boolean[] kindChosen = new boolean[42];
        for (int i = 0; i < pairCount; i++)
        {
            int kind = Math.abs(rng.nextInt() % 42);
            while (kindChosen[kind])
            {
                kind = (kind + 1) % 42;
            }
            kindChosen[kind] = true;
            if (38 <= kind && kind <= 41)
            {
                for (int j = 38; j <= 41; j++)
                {
                    kindChosen[j] = true;
                }

            }
            if (34 <= kind && kind <= 37)
            {
                for (int j = 34; j <= 37; j++)
                {
                    kindChosen[j] = true;
                }

            }

        }

        tileDeck = new Vector(pairCount);
        for (int i = 0; i < pairCount; i++)
        {
            int kind = Math.abs(rng.nextInt() % 42);
            while (!kindChosen[kind])
            {
                kind = (kind + 1) % 42;
            }
            if (38 <= kind && kind <= 41)
            {
                kind = 38;
                for (int j = 38; j <= 41; j++)
                {
                    kindChosen[j] = false;
                }
            }
            else if (34 <= kind && kind <= 37)
            {
                kind = 34;
                for (int j = 34; j <= 37; j++)
                {
                    kindChosen[j] = false;
                }
            }
            else
            {
                kindChosen[kind] = false;
            }
            tileDeck.addElement(new Short((short) ((kind << 3) + 4)));
        }
        tilesLeft = pairCount * 4 + initialTiles;

    }

    private short drawTileFromBag()
    {
        int randomKindIndex = Math.abs(rng.nextInt() % tileDeck.size());
        short entry = ((Short) tileDeck.elementAt(randomKindIndex)).shortValue();
        int count = entry & 7;
        short kind = (short) ((entry >> 3 != 38 && entry >> 3 != 34) ? entry >> 3 : (entry >> 3) + (count - 1));
        if (--count > 0)
        {
            tileDeck.setElementAt(new Short((short) (entry - 1)), randomKindIndex);
        }
        else {
            tileDeck.removeElementAt(randomKindIndex);
        }

        return kind;
    }

    private void fillBoard()
    {
        shuffleBag();

        for (int layer = 4; layer >= 0; --layer)
        {
            for (int row = 0; row < 23; row++)
            {
                for (int col = row > 10 ? row - 10 : 0; row - col >= 0 && col < 13; col++)
                {
                    if (row - col >= 0 && col >= 0 && row - col < 9 && col < 14 && boardCells[layer][(row - col) * 14 + col] == 1)
                    {
                        boardCells[layer][(row - col) * 14 + col] = (byte) (drawTileFromBag() + tileKindLimit);
                    }
                }
            }
        }
    }

    private void countLoadedTiles()
    {
        int loaded = 0;
        initialTiles = 0;
        for (int layer = 0; layer < 5; layer++)
        {
            for (int row = 0; row < 9; row++)
            {
                for (int col = 0; col < 13; col++)
                {
                    if (boardCells[layer][row * 14 + col] != 1 && boardCells[layer][row * 14 + col] < tileKindLimit)
                    {
                        continue;
                    }

                    if (boardCells[layer][row * 14 + col] == 1)
                    {
                        loaded++;
                    }
                    else if (boardCells[layer][row * 14 + col] >= tileKindLimit)
                    {
                        initialTiles++;
                    }

                    boardCells[layer][(row + 1) * 14 + col] = 2;
                    boardCells[layer][(row + 1) * 14 + col + 1] = 2;
                    boardCells[layer][row * 14 + col + 1] = 2;
                }
            }
        }
        if (totalTiles == 0)
        {
            totalTiles = loaded;
            pairCount = loaded / 4;
        }
    }

    public static String[] splitString(String str, char sep)
    {
        Vector parts = new Vector();
        int start = 0;
        int end = str.indexOf(sep);
        while (end >= 0)
        {
            String piece;
            if ((piece = str.substring(start, end)).equals(""))
            {
                piece = null;
            }
            parts.addElement(piece);
            start = end + 1;
            end = str.indexOf(sep, start);
        }
        String last;
        if ((last = str.substring(start, str.length())).equals(""))
        {
            last = null;
        }
        parts.addElement(last);
        String result[] = new String[parts.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    private void writeScore(byte kind, DataOutputStream stream) throws IOException
    {
        stream.writeByte(kind);
        NetRequest.flush();
        NetRequest.writeTo(stream);
        stream.writeByte(5);
        stream.write(Mid.encodeString(Mid.gameId));
        stream.write(Mid.encodeString(Mid.version));
        int value;
        if (score > 0)
        {
            if (currentMode == modeTimed)
            {
                if (!doubleBonus)
                {
                    value = score * (characterLevels[selectedCharacter] + 1) - usesA * hintCost - usesB * shuffleCost - usesC * clockCost + bonus;
                }
                else {
                    value = score * (characterLevels[selectedCharacter] + 1) * 2 - usesA * hintCost - usesB * shuffleCost - usesC * clockCost + bonus;
                }

            }
            else if (livesLeft < 3)
            {
                value = score * (characterLevels[selectedCharacter] + 1) - usesA * hintCost - usesB * shuffleCost - usesC * clockCost + bonus;
            }

            else {
                value = score * (characterLevels[selectedCharacter] + 1) * 2 - usesA * hintCost - usesB * shuffleCost - usesC * clockCost + bonus;
            }

        }
        else {
            value = 0;
        }

        stream.writeInt(value);
    }

    private boolean readRanking(ByteArrayInputStream stream) throws IOException
    {
        DataInputStream buf;
        byte count;
        if ((count = (buf = new DataInputStream(stream)).readByte()) == 0)
        {
            highScores = new RankingEntry[0];
        }
        if (count != 0)
        {
            highScoreCount = buf.readInt();
            highScores = new RankingEntry[count];
            for (int i = 0; i < highScores.length; i++)
            {
                highScores[i] = new RankingEntry();
                highScores[i].score = buf.readInt();
                highScores[i].name = Mid.readString(stream).toUpperCase();
                byte tagBytes[] = new byte[3];
                buf.read(tagBytes);
                highScores[i].tag = new String(tagBytes);
                highScores[i].date = buf.readLong();
                buf.readInt();
            }

        }

        return true;
    }

    private int showPromptResult(String text)
    {
        return Dialog.show(1, 1, text.toCharArray(), texts[18].toCharArray(), font, this, 3);
    }

    private void waitForRequest(String text, Thread thread) throws Exception
    {
        Dialog.waitFor(text.toCharArray(), texts[18].toCharArray(), font, thread, this);
    }

    private void showMessage(String text)
    {
        Dialog.show(0, 1, text.toCharArray(), texts[18].toCharArray(), font, this, 1);
    }

    private String promptText(String text, int min, int max)
    {
        return Dialog.prompt(text.toCharArray(), texts[18].toCharArray(), font, this, min, max);
    }

    private static void closeConnection(NetRequest request)
    {
        if (request != null && request.input != null)
        {
            try
            {
                request.input.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if (request != null && request.connection != null)
        {
            try
            {
                request.connection.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        System.gc();
    }

    private boolean connectOnline()
    {
        if (!Mid.userCode.equals(""))
        {
            return true;
        }

        if (showPromptResult(dataFiles[2]) == 2)
        {
            return false;
        }
        NetRequest request = null;
        gaveUp:
        {
            try
            {
                boolean retry = false;
                do
                {
                    if (retry)
                    {
                        break gaveUp;
                    }

                    request = new NetRequest(3, new ByteArrayOutputStream());
                    Thread thread;
                    (thread = new Thread(request)).start();
                    waitForRequest(dataFiles[8], thread);
                    if (request.status == 0)
                    {
                        closeConnection(request);
                        return requestCode();
                    }

                    retry = handleResponse(request);
                    closeConnection(request);
                }
                while (Mid.userCode.equals(""));
                Mid.saveSettings();
                return true;
            }
            catch (Exception e)
            {
                showMessage(new StringBuffer().append("-1: ").append(dataFiles[7]).toString());
                closeConnection(request);
                return false;
            }
        }
        closeConnection(request);
        return false;
    }

    private boolean requestCode()
    {
        Mid.pendingCode = promptText(dataFiles[5], 3, 14);
        if (!Mid.pendingCode.equals(""))
        {
            return submitCode();
        }
        return false;
    }

    private boolean submitCode()
    {
        NetRequest request = null;
        try
        {
            boolean retry = false;
            while (!retry)
            {
                request = new NetRequest(2, new ByteArrayOutputStream());
                Thread thread = new Thread(request);
                request.output.write(Mid.pendingCode.getBytes());
                thread.start();
                waitForRequest(dataFiles[6], thread);
                if (request.status == 0)
                {
                    Mid.userCode = Mid.pendingCode;
                    Mid.saveSettings();
                    closeConnection(request);
                    return true;
                }

                retry = handleResponse(request);
                closeConnection(request);
            }
        }
        catch (Exception e)
        {
            showMessage(new StringBuffer().append("-2: ").append(dataFiles[7]).toString());
            closeConnection(request);
            return false;
        }

        closeConnection(request);
        return false;
    }

    private boolean sendScore(byte kind)
    {
        NetRequest request = null;
        try
        {
            boolean retry = false;
            while (!retry)
            {
                request = new NetRequest(0, new ByteArrayOutputStream());
                Thread thread = new Thread(request);
                DataOutputStream stream = new DataOutputStream(request.output);
                writeScore(kind, stream);
                thread.start();
                waitForRequest(dataFiles[6], thread);
                stream.close();
                if (request.status == 0)
                {
                    boolean accepted = readRanking(request.input);
                    closeConnection(request);
                    return accepted;
                }

                retry = handleResponse(request);
                closeConnection(request);
            }
        }
        catch (Exception e)
        {
            showMessage(new StringBuffer().append("-3: ").append(dataFiles[7]).toString());
            closeConnection(request);
            return false;
        }

        closeConnection(request);
        return false;
    }

    private boolean handleResponse(NetRequest request) throws Exception
    {
        switch (request.status)
        {
        case 1:
            showMessage(dataFiles[9]);
            return true;

        case 2:
            showMessage(dataFiles[10]);
            requestCode();
            return true;

        case 3:
        {
            Mid.pendingCode = Mid.readString(request.input).toUpperCase();
            if (showPromptResult(new StringBuffer().append(dataFiles[11]).append(" ").append(Mid.pendingCode).toString()) == 2)
            {
                requestCode();
                return true;
            }
            break;
        }

        case 4:
            Mid.userCode = Mid.readString(request.input).toUpperCase();
            Mid.saveSettings();
            showMessage(new StringBuffer().append(dataFiles[13]).append(" ").append(Mid.userCode).toString());
            return true;

        case 5:
            showMessage(dataFiles[12]);
            Mid.pendingCode = "";
            return true;

        case 6:
        {
            if (showPromptResult(new StringBuffer().append((byte) request.input.read()).append(": ").append(dataFiles[7]).append(". ").append(dataFiles[14]).toString()) == 2)
            {
                return true;
            }
            break;
        }

        default:
        {
            if (showPromptResult(new StringBuffer().append(dataFiles[7]).append(". ").append(dataFiles[14]).toString()) == 2)
            {
                return true;
            }
            break;
        }
        }

        return false;
    }

    private static void openPurchasePage() throws Exception
    {
        int parseInt = Integer.parseInt(Mid.purchaseCode.substring(0, 3));
        byte[] bs = hexToBytes(Mid.purchaseCode.substring(3));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream stream1;
        (stream1 = new DataOutputStream(stream)).writeShort(parseInt);
        stream1.write(bs);
        stream1.write(102);
        stream1.write(1);
        stream1.writeInt(1001);
        String s = Mid.escape(Mid.encodeData(stream.toByteArray()), false);
        ((MIDlet) Mid.midlet).platformRequest(new StringBuffer().append(Mid.purchaseUrl).append("?dat=").append(s).toString());
        running = false;
    }

    private static byte[] hexToBytes(String hex)
    {
        byte bs[] = new byte[hex.length() / 2];

        for (int i = 0; i < bs.length; i++)
        {
            int index = i << 1;
            bs[i] = (byte) Integer.parseInt(hex.substring(index, index + 2), 16);
        }

        return bs;
    }

    private int randomIndex(int bound)
    {
        return rng.nextInt() % bound;
    }

    private static int tileGroup(int kind)
    {
        if (kind >= 0 && kind <= 8)
        {
            return 0;
        }
        if (kind >= 9 && kind <= 17)
        {
            return 1;
        }
        if (kind >= 18 && kind <= 26)
        {
            return 2;
        }
        if (kind >= 27 && kind <= 29)
        {
            return 3;
        }
        if (kind >= 30 && kind <= 33)
        {
            return 4;
        }
        if (kind >= 34 && kind <= 37)
        {
            return 5;
        }
        if (kind >= 38 && kind <= 41)
        {
            return 6;
        }
        return -1;
    }

    private void recordScore(int kind)
    {
        int group = tileGroup(kind);
        int lastGroup = tileGroup(lastTileKind);
        int points = 0;
        if (group == lastGroup)
        {
            streak++;
            if (streak > 4)
            {
                streak = 4;
            }
        }
        else {
            streak = 1;
        }

        switch (group)
        {
        case 0:
            points += (kind + 1 - 0) * streak * 2;
            break;
        case 1:
            points += (kind + 1 - 9) * streak * 2;
            break;
        case 2:
            points += (kind + 1 - 18) * streak * 2;
            break;

        case 3:
            points += 10;
            break;

        case 4:
            points += 10;
            break;

        case 5:
            points += 10;
            break;

        case 6:
            points += 10;
            break;
        }

        if ((group == 3 || group == 4 || group == 5 || group == 6) && streak == 4)
        {
            points += 100;
        }
        scoreDelta = points;
        if (currentMode == modeRace)
        {
            if (repeatCount == 0)
            {
                repeatCount++;
            }
            else if (group != lastGroup)
            {
                repeatCount = 1;
            }
            else
            {
                repeatCount++;
                if (repeatCount >= 4)
                {
                    scoreDelta = 100;
                    score += scoreDelta;
                    repeatCount = 0;
                }
            }
        }
        if (currentMode == modeTimed && gameState == 1)
        {
            doubleBonus = characterLevels[selectedCharacter] == 0 ? minutesPart > 4L : characterLevels[selectedCharacter] == 1 ? minutesPart > 6L : characterLevels[selectedCharacter] == 2 ? minutesPart > 7L : false;
        }
        score += points;
        lastTileKind = kind;
    }


    static class RankingEntry
    {
        public int score;
        public String name;
        public String tag;
        public long date;
    }
}
