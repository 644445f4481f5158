/*
 * Runs a MIDP canvas game in which seven racers move through a tile map toward a finish line, with
 * menus, a title intro and persistent scores. A single game thread loops over the timer, the key
 * queue, either menu logic or race logic, and a requested repaint. The platform's key and paint
 * callbacks share all of that static state with the thread: keys go through a locked queue, and
 * paints through the paintRequested/paintDone handshake, so drawing happens only inside paint.
 * Strings, sounds, level maps and packed images are loaded on demand from application resources,
 * and the images are rebuilt as PNG data before the platform decodes them. Menus are driven by
 * records in indexTable. Options and score tables are kept in record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Filled on first use by updateCrc; entry n is the CRC-32 remainder for byte value n.
     */
    public static int[] crcTable;

    /**
     * Running CRC-32 register for the chunk being written; writeChunk sets it to all ones and
     * stores its complement after the chunk data.
     */
    public static int crc;

    /**
     * Next write position in pngBuffer while encodePng builds an image.
     */
    public static int pngPos;

    /**
     * Length of the finished PNG in pngBuffer, which decodeImage passes to Image.createImage.
     */
    public static int pngSize;

    /**
     * Four-byte chunk type names; writeChunk writes each one before the data and includes it in
     * the chunk's CRC.
     */
    public static final byte[] chunkIhdr = "IHDR".getBytes();

    public static final byte[] chunkPlte = "PLTE".getBytes();

    public static final byte[] chunkTrns = "tRNS".getBytes();

    public static final byte[] chunkIend = "IEND".getBytes();

    public static final byte[] chunkIdat = "IDAT".getBytes();

    /**
     * One colour table per palette id, read from resource "p"; slot 0 of each table is never
     * filled or read. unloadPalettes drops the tables once the level images are decoded.
     */
    public static short[][] palettes;

    public static boolean palettesLoaded = false;

    /**
     * Scratch space for one chunk's data; its 4096 bytes limit each stored deflate block to 4087
     * data bytes plus a 5-byte block header.
     */
    public static byte[] chunkBuffer = new byte[4096];

    /**
     * Holds both the packed source image, read into its tail by decodeImage, and the PNG being
     * written from its start.
     */
    public static byte[] pngBuffer = new byte[16270];

    /**
     * Decoded images by global index; each image group fills a contiguous range, and null marks a
     * slot that is not loaded.
     */
    public static Image[] images = new Image[86];

    /**
     * One flag per sound bank (two banks); set only once the whole bank has been read.
     */
    public static boolean[] soundBankLoaded;

    /**
     * Index of the sound last started, or -1; stopPlayer does nothing while it is -1.
     */
    public static int currentSound;

    /**
     * Raw MIDI or tone-sequence bytes, indexed by the slot indexTable[46 + sound] rather than by
     * the sound index itself.
     */
    public static byte[][] soundData;

    /**
     * Listener added to every MIDI player; its playerUpdate ignores all events.
     */
    public static PlayerListener playerListener = new PlayerListener() {

        public final void playerUpdate(Player player, String s,
                Object obj) {

        }

    };

    /**
     * The single active Player; stopPlayer closes it before a new one is created.
     */
    public static Player player;

    /**
     * Set by initSound; loadSound initialises lazily, while stopPlayer and releaseSound do nothing
     * before that.
     */
    public static boolean soundReady = false;

    /**
     * Font.getFont(face, style, size) with MIDP constants: smallFont and tinyFont are system,
     * plain, small; boldFont is proportional, bold, medium; titleFont is proportional, bold,
     * large.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);

    public static Font boldFont = Font.getFont(64, 1, 0);

    public static Font titleFont = Font.getFont(64, 1, 16);

    public static Font tinyFont = Font.getFont(0, 0, 8);

    /**
     * Colour drawText uses for its shadow or outline passes; callers set it before drawing.
     */
    public static int outlineColor;

    /**
     * Font cache key for setFontFor; paint resets it to -1, so the first text drawn in each paint
     * always sets the font.
     */
    public static int lastFontKey = -1;

    public static int lastFontLevel = -1;

    public static Graphics lastGraphics = null;

    /**
     * Current clip rectangle; the defaults are the 176 x 204 screen size used throughout the
     * drawing code.
     */
    public static int clipX = 0;

    public static int clipY = 0;

    public static int clipWidth = 176;

    public static int clipHeight = 204;

    /**
     * Incremented by updateTimer; setFontFor uses it to refresh its cache each frame, and
     * updateEffects uses its low bits for jitter.
     */
    public static int frameCount;

    /**
     * Smoothed milliseconds since startTime, advanced by updateTimer; menus, blinking and intro
     * animation read it.
     */
    public static int time;

    /**
     * Race clock in ms. It advances by frameDelta only while playing and not paused, so messages
     * and menus freeze race timers.
     */
    public static int gameTicks;

    /**
     * How far time moved on the latest updateTimer call; never negative, and forced to 10 after a
     * real jump of over one second.
     */
    public static int frameDelta;

    /**
     * Toggles every 300 ms of time; key handlers set it back on and restart blinkTimer, so a
     * highlight stays visible right after a key.
     */
    public static boolean blinkOn;

    public static int blinkTimer;

    /**
     * Stops gameTicks; set by waiting messages, the level map and the standings screens.
     */
    public static boolean paused;

    public static int nowTime;

    public static int lastTime;

    /**
     * Number of valid entries in timeSamples, from 0 up to 4.
     */
    public static int sampleCount;

    public static int averageDelta;

    public static int startTime;

    /**
     * The last four real timestamps, oldest first; updateTimer shifts them left and appends the
     * newest.
     */
    public static int[] timeSamples = new int[4];

    public static byte[] options;

    /**
     * Type per sound, read from resource "i": 1 is MIDI, 11 is a tone sequence and 0 is silent.
     * Data for other types is skipped on load.
     */
    public static byte[] soundTypes;

    /**
     * 223 shorts from resource "i" used as lookup tables: key lists from 0, string group bounds
     * from 25, image group counts and first indices from 30 and 36, sound bank counts, first
     * sounds and data slots from 42, 44 and 46, menu records from 56 and 115, and four-short menu
     * item records from 127.
     */
    public static short[] indexTable;

    /**
     * 110 ints from resource "i": offsets[k] is string group k's position in "l", offsets[4 + k]
     * is image k's packed size, offsets[90 + i] is a bank's start in "s", and offsets[100 + i] is
     * sound i's size.
     */
    public static int[] offsets;

    public static boolean initialized;

    public static boolean showLoading;

    public static int loadingDots;

    /**
     * The only open resource stream; openResource closes any previous one, so two resources cannot
     * be read at the same time.
     */
    public static DataInputStream resourceStream;

    /**
     * Strings by global index, filled one group at a time by loadStrings; null marks a group that
     * is not loaded.
     */
    public static String[] strings = new String[115];

    /**
     * Pending key events stored as keyDown indices (key code + 30); the platform callbacks fill it
     * and processKeys drains it. Its monitor guards keyQueueSize.
     */
    public static int[] keyQueue = new int[20];

    /**
     * Held state for key codes -30 to 99, stored at code + 30.
     */
    public static boolean[] keyDown = new boolean[130];

    /**
     * Parallel to keyQueue: true for a press event, false for a release.
     */
    public static boolean[] keyQueuePressed = new boolean[20];

    public static int keyQueueSize = 0;

    /**
     * Set by the key callbacks; run keeps waiting after a paint while this keeps getting set.
     */
    public static boolean keyReceived;

    /**
     * Graphics of the paint in progress. Every draw helper uses it, so drawing only works inside
     * paint.
     */
    public static Graphics graphics;

    /**
     * Set by requestPaint; paint draws nothing unless it is set, and clears it.
     */
    public static boolean paintRequested = false;

    /**
     * Set when a requested paint has finished drawing; the game thread waits on it.
     */
    public static boolean paintDone;

    /**
     * Temporary streams used while a score table is written; set back to null once the bytes are
     * taken.
     */
    public static ByteArrayOutputStream scoreOut;

    public static DataOutputStream scoreDataOut;

    public static ByteArrayInputStream scoreIn;

    public static DataInputStream scoreDataIn;

    /**
     * True once a session has begun. The menus then offer resume, and play resumes without calling
     * startLevel again.
     */
    public static boolean started;

    /**
     * Selects which logic run calls each pass: updateGame when true, updateState when false.
     */
    public static boolean playing;

    /**
     * Set by waitForPaint so drawFrame draws loading visuals instead of the normal screen.
     */
    public static boolean loadingPaint;

    /**
     * Set by hideNotify; run only sleeps while it is true.
     */
    public static boolean hidden;

    /**
     * Asks run to request a paint this pass and wait for it.
     */
    public static boolean yieldRequested;

    public static GameMidlet host;

    /**
     * The game loop thread; stopGame sets it to null, and run returns at its next check.
     */
    public static Thread gameThread;

    public static GameScreen instance;

    /**
     * Time of the last key press in ms, cast to int; run waits when this is over 10 s old.
     */
    public static int lastKeyTime;

    /**
     * Monitor run waits on while idle in the menus; keyPressed notifies it.
     */
    public static Object lock = new Object();

    /**
     * Set by drawScreen when it draws a plain menu, so run may wait for keys.
     */
    public static boolean idleCandidate;

    /**
     * Set by menu actions to leave the menus; updateState then returns false.
     */
    public static boolean gotoGame;

    /**
     * True from resetFlags until a key leaves the intro.
     */
    public static boolean titleScreen;

    /**
     * A confirmation text is shown; keys confirm, cancel or page it.
     */
    public static boolean showingText;

    /**
     * Set once updateState has prepared the intro; the title ignores keys until then.
     */
    public static boolean titleLoaded;

    /**
     * Makes refreshMenu apply the options to the menu items only once.
     */
    public static boolean optionsLoaded;

    /**
     * Menu item that runs when its confirmation text is confirmed.
     */
    public static int pendingAction;

    /**
     * Text of the confirmation being shown.
     */
    public static String currentText;

    /**
     * Menu ids from the root to the current menu, with menuDepth indexing the top; it holds at
     * most five levels.
     */
    public static int[] menuStack = new int[5];

    /**
     * Selected row of each level, saved by pushMenu and restored by popMenu.
     */
    public static int[] menuStackSaved = new int[5];

    /**
     * Ids of the current list menu's items that are not hidden, at most eight.
     */
    public static int[] menuItems = new int[8];

    /**
     * Index of the top of menuStack, -1 when empty.
     */
    public static int menuDepth;

    /**
     * Selected row in a list menu, or the selected group in the level choice.
     */
    public static int menuIndex;

    public static int menuItemCount;

    /**
     * Menu mode: 0 is a list of items, 1 is scrolling text, 2 is the level choice.
     */
    public static int menuMode;

    /**
     * String index of the current menu's title.
     */
    public static int menuTitle;

    /**
     * First list row drawn; updateState keeps menuIndex inside the window.
     */
    public static int scrollOffset;

    /**
     * Menu pushed above the root the next time the menus are built for a session that has not
     * started; -1 for none.
     */
    public static int pendingMenu;

    public static int queuedMenu;

    /**
     * First text line shown in a text menu.
     */
    public static int textLine;

    /**
     * Number of list rows that fit on screen; computed in refreshMenu.
     */
    public static int visibleCount;

    /**
     * Page of the confirmation text being shown.
     */
    public static int textPage;

    /**
     * Table currently held in scoreValues and scoreNames, or -1 before any is loaded.
     */
    public static int scoreTableId;

    /**
     * Score table: 50 ints as five columns of 10 rows, holding score, rank, extra value, time in
     * seconds and owner id.
     */
    public static int[] scoreValues;

    /**
     * Two columns of 10: the row's name and its note.
     */
    public static String[] scoreNames;

    /**
     * Lines of wrapped text per page, at least 1.
     */
    public static int linesPerPage;

    /**
     * Number of lines produced by the last showText.
     */
    public static int lineCount;

    /**
     * Number of pages in the last wrapped text, rounded up.
     */
    public static int pageCount;

    /**
     * lineCount - linesPerPage for the last wrap, or 65536 when the racer showcase text was
     * wrapped last.
     */
    public static int lastScrollLine;

    /**
     * Drawing anchor of each wrapped line; -65535 marks a line split into two columns.
     */
    public static int[] lineStyles = new int[100];

    /**
     * Left column, or the whole text, of each wrapped line.
     */
    public static String[] lineLeft = new String[100];

    /**
     * Right column of each split line.
     */
    public static String[] lineRight = new String[100];

    /**
     * False while showText is rebuilding the lines, so drawTextPage skips them.
     */
    public static boolean textReady;

    /**
     * Wrap width in pixels of the last text; also the column width used for alignment.
     */
    public static int wrapWidth;

    /**
     * Arguments of the last showText call made with its save flag, so the message can be wrapped
     * again.
     */
    public static int savedFont;

    public static int savedWidth;

    public static int savedHeight;

    public static String savedText;

    /**
     * Seconds into the day, set by splitDate.
     */
    public static int clockSeconds;

    public static int clockDay;

    public static int clockMonth;

    public static int clockYear;

    /**
     * Working copy that formatDate fills placeholder by placeholder.
     */
    public static String dateText;

    /**
     * Local offset from UTC in seconds; -1 until insertScore first computes it.
     */
    public static int timeZoneOffset;

    /**
     * Makes updateGame return false on the next pass, ending the session.
     */
    public static boolean gameOver;

    /**
     * Milliseconds not yet used by the fixed 30 ms physics steps.
     */
    public static int physicsAccumulator;

    /**
     * Race phase: 1 is the level map, 2 the countdown, 3 racing, 4 the result message, 5 the stage
     * standings, 6 the series totals.
     */
    public static int gamePhase;

    /**
     * Last phase seen by updateGame; -1 forces a new phaseStartTime.
     */
    public static int phaseStart;

    /**
     * gameTicks value when the current phase began.
     */
    public static int phaseStartTime;

    /**
     * gameTicks value at level setup; the countdown messages count from it.
     */
    public static int startTick;

    /**
     * Place given to the next racer that crosses the finish, starting at 1.
     */
    public static byte nextRank;

    /**
     * Level number; levelIndex % 9 picks the map, and levelIndex / 9 the theme in run mode.
     */
    public static int levelIndex;

    /**
     * Stage within a series, 0 to 2.
     */
    public static int stageIndex;

    /**
     * Run identifier, saved in options 12 to 15 and used as the score row's id.
     */
    public static int sessionId;

    /**
     * 28 slots: three stages of seven racers' places, then the seven series ranks from 21.
     */
    public static int[] stagePlaces;

    /**
     * Points in the same layout: per stage, then series totals from 21.
     */
    public static int[] levelScores;

    /**
     * Racer index by place in the current stage.
     */
    public static int[] stageRanks;

    /**
     * Racer index by series total, best first.
     */
    public static int[] rankOrder;

    /**
     * Eased view lead toward the steering direction, in world units.
     */
    public static int cameraX;

    public static int cameraY;

    /**
     * Sprite choice for the face on the status bar and intro; changes at random intervals.
     */
    public static int faceIcon;

    /**
     * Time of the next random face and phone icon change.
     */
    public static int nextFaceTime;

    /**
     * 0 or 1 shows a phone sprite on the status bar; 2 and 3 show none.
     */
    public static int phoneIcon;

    /**
     * 0 is a three-stage series; otherwise a run of levels that is saved for continuing.
     */
    public static int gameMode;

    /**
     * Series group, 0 to 2; in run mode the start level, cleared to 0 once used.
     */
    public static int selectedLevel;

    /**
     * 0 or 1; it scales stage points and computer racer power.
     */
    public static int difficulty;

    /**
     * A message box is shown.
     */
    public static boolean messageActive;

    /**
     * The message waits for keys and pauses the race.
     */
    public static boolean messageStaysUp;

    /**
     * Page of the current message.
     */
    public static int messageCounter;

    /**
     * time when the message or its current page appeared; used for the timeout.
     */
    public static int messageStart;

    /**
     * Top of the message box; it sits above y 117.
     */
    public static int messageY;

    /**
     * Height of the message box in pixels.
     */
    public static int messageHeight;

    /**
     * Action advanceMessage runs when the message closes.
     */
    public static int messageNext;

    /**
     * Milliseconds before a message closes by itself, or -1 to wait.
     */
    public static int messageTimeout;

    /**
     * Racer with the top series total, marked in the race; -1 for none.
     */
    public static int leader;

    /**
     * 1024 values from 0 to 4 choosing the intro's row sprites.
     */
    public static byte[] randomSequence;

    /**
     * Lets the loading screen show the racer showcase; set once a game action has run.
     */
    public static boolean showRacers;

    /**
     * The run resumes the saved level and session.
     */
    public static boolean continuing;

    /**
     * time when the intro began, or -1 before it starts.
     */
    public static int introStart;

    /**
     * Best-score text shown under the level choice.
     */
    public static String selectionText;

    /**
     * Position reached in the six-key sequence on the level choice.
     */
    public static int cheatIndex;

    /**
     * Flipped each time the six-key sequence is completed.
     */
    public static boolean cheatUnlocked;

    /**
     * Shared generator, created on first use by nextRandom.
     */
    public static Random random;

    /**
     * Sprite offset per animation frame, 17 entries; a racer's sprite is 19 plus this value.
     */
    public static byte[] animFrameIds;

    /**
     * x, y pixel shift pairs per animation sprite.
     */
    public static byte[] animOffsets;

    /**
     * 140 x 20 tile ids of the current level, row by row.
     */
    public static byte[] tileMap1;

    /**
     * Flow map of the same size; computer racers steer by its direction codes.
     */
    public static byte[] tileMap2;

    /**
     * Top-left of the view in world units: 256 units are one tile and 32 pixels.
     */
    public static int viewX;

    public static int viewY;

    /**
     * Image index for tile id 1; tile t uses image firstTileImage + t - 1.
     */
    public static int firstTileImage;

    /**
     * Start offsets in world units from the racers' base start point.
     */
    public static short[] startX;

    public static short[] startY;

    /**
     * Visual theme, 1 to 3.
     */
    public static int themeId;

    /**
     * All racer physics in one array; see initPhysics for the block layout.
     */
    public static int[] physicsState;

    /**
     * Racers touching another racer in this frame.
     */
    public static boolean[] collided;

    /**
     * Contact state from the previous frame; velocities are exchanged only on new contact.
     */
    public static boolean[] wasCollided;

    public static boolean physicsReady;

    /**
     * time of the last bump effect involving the player.
     */
    public static int lastImpactTime;

    /**
     * Per animation sprite, the x, y shift of sprite 43 relative to the racer sprite.
     */
    public static byte[] spriteOffsets;

    /**
     * First standings row shown.
     */
    public static int scrollPos;

    /**
     * Number of 63 px standings rows that fit on screen.
     */
    public static int visibleRows;

    /**
     * Makes the next drawBackdrop use the white line colour.
     */
    public static boolean cupBackdrop;

    /**
     * Nine x, y points for the level map.
     */
    public static short[] mapPoints;

    /**
     * Marker level drawn last; a change restarts the marker slide.
     */
    public static int lastMarker;

    /**
     * time when the marker slide began.
     */
    public static int markerStart;

    /**
     * Effect particles: 15 slots of position, velocity and start time in race ms.
     */
    public static int[] effectX;

    public static int[] effectY;

    public static int[] effectDX;

    public static int[] effectDY;

    public static int[] effectTime;

    /**
     * Last whole second of the countdown handled, so each message fires once.
     */
    public static int lastCountdownSecond;

    /**
     * Shows the blinking continue sprite; recomputed by updateGame each pass.
     */
    public static boolean showContinue;

    /**
     * Collision type per tile id: 3 is a wall, 1 slows, other values are free.
     */
    public static int[] tileTypes;

    /**
     * time of the last repaint from updateLoadingScreen.
     */
    public static int lastLoadingPaint;

    /**
     * time when the showcase page last changed.
     */
    public static int lastHintTime;

    /**
     * First line of the showcase text shown.
     */
    public static int hintLine;

    /**
     * Lines per showcase page, -1 before the first wrap.
     */
    public static int hintPageLines;

    /**
     * Fills the table by shifting each byte value right eight times, folding in the reflected
     * CRC-32 polynomial 0xedb88320 whenever the bit shifted out was 1.
     */
    private static void buildCrcTable() {
        crcTable = new int[256];
        for (int k = 0; k < 256; k++) {
            int i = k;
            for (int j = 0; j < 8; j++)
                if ((i & 1) != 0)
                    i = 0xedb88320 ^ i >>> 1;
                else
                    i >>>= 1;

            crcTable[k] = i;
        }

    }

    /**
     * Folds the first k bytes of abyte0 into crc through the table; the caller must set crc to all
     * ones first and complement it afterwards, as writeChunk does.
     */
    private static void updateCrc(byte abyte0[], int k) {
        if (crcTable == null)
            buildCrcTable();
        for (int i = 0; i < k; i++)
            crc = crcTable[(crc ^ abyte0[i]) & 0xff] ^ crc >>> 8;

    }

    /**
     * Stores i big-endian in chunkBuffer at k; PNG stores all multi-byte integers most significant
     * byte first.
     */
    private static void putIntAt(int k, int i) {
        chunkBuffer[k] = (byte) (i >>> 24);
        chunkBuffer[k + 1] = (byte) (i >>> 16 & 0xff);
        chunkBuffer[k + 2] = (byte) (i >>> 8 & 0xff);
        chunkBuffer[k + 3] = (byte) (i & 0xff);
    }

    /**
     * Copies k bytes to pngBuffer at pngPos and moves pngPos past them.
     */
    private static void appendBytes(byte abyte0[], int k) {
        for (int i = 0; i < k; i++)
            pngBuffer[pngPos++] = abyte0[i];

    }

    private static void appendInt(int k) {
        pngBuffer[pngPos++] = (byte) (k >>> 24);
        pngBuffer[pngPos++] = (byte) (k >>> 16);
        pngBuffer[pngPos++] = (byte) (k >>> 8);
        pngBuffer[pngPos++] = (byte) k;
    }

    /**
     * Writes one chunk: length, type name, k data bytes from chunkBuffer, then the CRC over type
     * and data only; the PNG format leaves the length out of the CRC.
     */
    private static void writeChunk(byte abyte0[], int k) {
        crc = 0xffffffff;
        appendInt(k);
        appendBytes(abyte0, 4);
        appendBytes(chunkBuffer, k);
        updateCrc(abyte0, 4);
        updateCrc(chunkBuffer, k);
        appendInt(~crc);
    }

    // Rebuilds a PNG image in pngBuffer from the packed image data starting at offset k.
    private static int encodePng(int k)
            throws Exception {
        // Output grows from the front of pngBuffer while the packed input is read forward from k
        // near its end, so the method depends on pngPos staying behind k.
        pngPos = 0;
        // The eight fixed bytes that open every PNG file come first.
        appendBytes(new byte[] {
                -119, 80, 78, 71, 13, 10, 26, 10
        }, 8);
        // Packed header: width and height as big-endian unsigned shorts, then one unsigned byte
        // naming the palette.
        int j = readUnsignedShort(k);
        k += 2;
        int i = readUnsignedShort(k);
        k += 2;
        int l = pngBuffer[k++];
        if (l < 0)
            l += 256;
        // IHDR data: width, height, bit depth 8, colour type 3 (one palette index per pixel), then
        // compression, filter and interlace method 0.
        putIntAt(0, j);
        putIntAt(4, i);
        chunkBuffer[8] = 8;
        chunkBuffer[9] = 3;
        chunkBuffer[10] = 0;
        chunkBuffer[11] = 0;
        chunkBuffer[12] = 0;
        writeChunk(chunkIhdr, 13);
        // Each palette entry packs three colour fields of 5, 6 and 5 bits. Each field is widened
        // to 8 bits by shifting it up and copying its top bits into the gap, so a 5-bit 31 becomes
        // 248 + 7 = 255 and a 6-bit 63 becomes 252 + 3 = 255. Entry n lands at byte 3n.
        for (int i1 = 1; i1 < palettes[l].length; i1++) {
            short word0;
            int j2 = ((word0 = palettes[l][i1]) >> 11) & 0x1f;
            chunkBuffer[i1 * 3] = (byte) ((j2 << 3) + (j2 >> 2));
            int k1 = (word0 >> 5) & 0x3f;
            chunkBuffer[i1 * 3 + 1] = (byte) ((k1 << 2) + (k1 >> 4));
            j2 = word0 & 0x1f;
            chunkBuffer[i1 * 3 + 2] = (byte) ((j2 << 3) + (j2 >> 2));
        }

        writeChunk(chunkPlte, palettes[l].length * 3 + 3);
        // A tRNS chunk with a single byte sets the alpha of palette entry 0 only; under the PNG
        // rules, entries without a tRNS byte stay opaque.
        writeChunk(chunkTrns, 1);
        // The zlib stream opens with its two header bytes in an IDAT chunk of their own; decoders
        // join consecutive IDAT chunks into one stream, so splitting it across chunks does not
        // change the data.
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
        writeChunk(chunkIdat, 2);
        // l1 and j1 are the two Adler-32 sums (starting at 1 and 0), i2 counts the raw bytes still
        // to emit, and l2 is the position within the raw image data.
        int l1 = 1;
        int j1 = 0;
        // Each row is one filter byte (0, no filter) followed by width pixel bytes: width 3 and
        // height 2 give 8 bytes, with filter bytes at positions 0 and 4.
        int i2 = (j + 1) * i;
        int l2 = 0;
        // stored (uncompressed) deflate blocks with an Adler-32 checksum
        do {
            // A stored block holds at most 4087 bytes so that the block and its 5-byte header fit
            // in chunkBuffer.
            int j3 = i2;
            if (i2 > 4087)
                j3 = 4087;
            i2 -= j3;
            for (int k2 = 0; k2 < j3; k2++) {
                int i3 = 0;
                // Positions that are multiples of width + 1 start a row and get the zero filter
                // byte; all other positions take the next packed pixel.
                if (l2 % (j + 1) != 0) {
                    i3 = pngBuffer[k++];
                }
                l2++;
                chunkBuffer[k2 + 5] = (byte) i3;
                // Java bytes are signed, so each value is lifted to 0..255 before it is added to
                // the sums.
                if (i3 < 0)
                    i3 += 256;
                l1 += i3;
                j1 += l1;
                l1 %= 65521;
                j1 %= 65521;
            }

            // Stored block header: 1 marks the final block and 0 a block with more to follow; then
            // LEN little-endian and its one's complement NLEN, as deflate stored blocks require.
            if (i2 == 0)
                chunkBuffer[0] = 1;
            else
                chunkBuffer[0] = 0;
            chunkBuffer[1] = (byte) (j3 & 0xff);
            chunkBuffer[2] = (byte) ((j3 >>> 8) & 0xff);
            chunkBuffer[3] = (byte) (0xffff - j3 & 0xff);
            chunkBuffer[4] = (byte) ((0xffff - j3 >>> 8) & 0xff);
            writeChunk(chunkIdat, j3 + 5);
        } while (i2 > 0);
        // Adler-32 trailer: the second sum in the high half and the first in the low half,
        // big-endian, in a last IDAT chunk.
        putIntAt(0, (j1 << 16) + l1);
        writeChunk(chunkIdat, 4);
        writeChunk(chunkIend, 0);
        pngSize = pngPos;
        // Returns the offset just past the packed data consumed.
        return k;
    }

    /**
     * Reads a big-endian unsigned 16-bit value from pngBuffer at k; each signed byte is mapped to
     * 0..255 first, so bytes 0x01 and 0xFF give 511.
     */
    private static int readUnsignedShort(int k) {
        int j = pngBuffer[k];
        int i;
        i = pngBuffer[k + 1];

        if (j < 0)
            j += 256;
        if (i < 0)
            i += 256;
        return (j << 8) + i;
    }

    /**
     * Reads resource "p" once: a count byte, then for each palette a size byte and size - 1 shorts
     * for entries 1 onward. Sizes are unsigned bytes, so 0xFF means 255. A failure leaves
     * palettesLoaded false, so a later call tries again.
     */
    private static void loadPalettes() {
        if (palettesLoaded)
            return;
        try {
            openResource("p", 0L);
            int j;
            if ((j = resourceStream.readByte()) < 0)
                j += 256;
            palettes = new short[j][];
            for (int i = 0; i < j; i++) {
                int k;
                if ((k = resourceStream.readByte()) < 0)
                    k += 256;
                palettes[i] = new short[k];
                for (int l = 1; l < k; l++)
                    palettes[i][l] = resourceStream.readShort();

            }

            palettesLoaded = true;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Drops the colour tables; the next loadPalettes call reads them again.
     */
    private static void unloadPalettes() {
        palettes = null;
        palettesLoaded = false;
    }

    private static Image createImage(byte abyte0[], int k,
            int i) {
        return Image.createImage(abyte0, k, i);
    }

    private static int getImageHeight(int k) {
        return images[k].getHeight();
    }

    private static int getImageWidth(int k) {
        return images[k].getWidth();
    }

    /**
     * Decodes image group k from resource "g" + k: indexTable[30 + k] images, stored from the
     * global index indexTable[36 + k] upward in file order. Only the first slot is checked, so a
     * group counts as loaded when its first image is. Each image ticks the loading screen, and
     * decodeImage swallows its own failures, leaving that slot null while the loop goes on.
     */
    private static void loadImageGroup(int k) {
        short word0 = indexTable[30 + k];
        int i = indexTable[36 + k];
        // Palettes load before the early return, so any group load also restores them after
        // unloadPalettes.
        loadPalettes();
        if (images[i] != null)
            return;
        try {
            openResource("g".concat(String.valueOf(k)), 0L);
            for (int l = 0; l < word0; l++) {
                tickFrame(2, i);
                decodeImage(i);
                i++;
            }

            closeStream();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Nulls the group's slots so the images can be collected; loadImageGroup decodes them again
     * later.
     */
    private static void unloadImageGroup(int k) {
        short word0 = indexTable[30 + k];
        int i = indexTable[36 + k];
        for (int l = 0; l < word0; l++) {
            images[i] = null;
            i++;
        }

    }

    /**
     * offsets[4 + k] is image k's packed size. The packed data is read into the end of pngBuffer,
     * from 16270 - size - 1 up to the second-to-last byte, then encodePng rebuilds a PNG at the
     * front and the platform decodes it. Images must be read in file order, since the stream only
     * moves forward.
     */
    private static void decodeImage(int k) {
        try {
            int j = offsets[4 + k];
            int i;
            readFully(i = 16270 - j - 1, j, pngBuffer);
            encodePng(i);
            images[k] = createImage(pngBuffer, 0, pngSize);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws image k with its anchor point at (j, i). The anchor bits l work as in Graphics: 1
     * centres and 8 right-aligns horizontally, 2 centres and 32 bottom-aligns vertically. The
     * position is shifted here and drawImage gets anchor 0, so a 20 x 10 image with anchor 3 at
     * (88, 102) has its top-left at (78, 97). Transform codes 1, 3, 6 and 7 only swap width and
     * height in that shift.
     */
    private static void drawSprite(int k, int j, int i, int l, int i1) {
        int k1 = getImageWidth(k);
        int j1 = getImageHeight(k);
        if (i1 == 1 || i1 == 3 || i1 == 6 || i1 == 7) {
            int l1 = k1;
            k1 = j1;
            j1 = l1;
        }
        j -= alignX(l, k1);
        i -= alignY(l, j1);
        graphics.drawImage(images[k], j, i, 0);
    }

    /**
     * Resets sound state: no player, no current sound, both banks unloaded and five empty data
     * slots.
     */
    private static void initSound() {
        player = null;
        currentSound = -1;
        soundBankLoaded = new boolean[2];
        soundData = new byte[5][];
        for (int i = 0; i < 2; i++)
            soundBankLoaded[i] = false;

        soundReady = true;
    }

    /**
     * Loads bank k from resource "s". indexTable[44 + k] is its first sound and indexTable[42 + k]
     * its count, and the bank starts at offsets[90 + first]. Each sound takes offsets[100 + i]
     * bytes; only MIDI (type 1) and tone (type 11) data is kept, in slot indexTable[46 + i], and
     * other types are skipped. After a failure the bank stays marked unloaded.
     */
    private static void loadSound(int k) {
        if (!soundReady)
            initSound();
        if (soundBankLoaded[k])
            return;
        short word0 = indexTable[44 + k];
        short word1 = indexTable[42 + k];
        int j = offsets[90 + word0];
        try {
            openResource("s", j);
            for (int i = word0; i < word0 + word1; i++) {
                tickFrame(3, i);
                byte byte0 = soundTypes[i];
                int l = offsets[100 + i];
                if (byte0 != 1 && byte0 != 11) {
                    skipFully(l);
                } else {
                    short word2 = indexTable[46 + i];
                    soundData[word2] = new byte[l];
                    readFully(0, l, soundData[word2]);
                }
            }

            soundBankLoaded[k] = true;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Stops the current sound if it belongs to the bank, then clears its type-1 and type-11
     * entries from soundData.
     */
    private static void releaseSound(int k) {
        if (!soundReady)
            return;
        stopSoundIfPlaying(k);
        if (soundBankLoaded[k]) {
            short word0 = indexTable[44 + k];
            short word1 = indexTable[42 + k];
            for (int i = word0; i < word0 + word1; i++) {
                byte byte0;
                if ((byte0 = soundTypes[i]) == 1 || byte0 == 11) {
                    short word2 = indexTable[46 + i];
                    soundData[word2] = null;
                }
            }

            soundBankLoaded[k] = false;
        }
    }

    /**
     * Creates a MIDI player on the bytes in slot k. j is the play count: 1 keeps the player's
     * default single play, 0 becomes -1, which MMAPI treats as looping without end, and other
     * counts are passed on.
     */
    private static void playMidi(int k, int j) {
        stopPlayer();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[k]), "audio/midi");
            player.prefetch();
            player.addPlayerListener(playerListener);
            if (j != 1) {
                if (j == 0)
                    j = -1;
                player.setLoopCount(j);
            }
            player.start();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Plays slot k as a tone sequence on the device tone player; the player must be realized
     * before its ToneControl accepts the sequence, and the sequence is set before start.
     */
    private static void playTone(int k) {
        stopPlayer();
        try {
            player = Manager.createPlayer("device://tone");
            player.realize();
            ((ToneControl) player.getControl("ToneControl")).setSequence(soundData[k]);
            player.start();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Plays sound k with play count j when sound is on (options[0] non-zero) and the sound's type
     * is not 0. Type 1 goes to playMidi and type 11 to playTone, both through the data slot
     * indexTable[46 + k]. currentSound is set afterwards, so a later stopPlayer closes this
     * player.
     */
    private static void playSound(int k, int j) {
        byte byte0 = soundTypes[k];
        if (options[0] == 0 || byte0 == 0)
            return;
        stopPlayer();
        short word0 = indexTable[46 + k];
        if (byte0 == 1)
            playMidi(word0, j);
        else if (byte0 == 11)
            playTone(word0);
        currentSound = k;
    }

    /**
     * Stops playback only when the current sound lies in bank k, that is first <= currentSound <
     * first + count; first 3 and count 2 cover sounds 3 and 4.
     */
    private static void stopSoundIfPlaying(int k) {
        if (soundBankLoaded[k]) {
            short word0 = indexTable[44 + k];
            short word1 = indexTable[42 + k];

            if (word0 <= currentSound && word0 + word1 > currentSound)
                stopPlayer();
        }
    }

    /**
     * Stops and closes the current player, ignoring errors, then marks nothing as playing. It does
     * nothing before initSound or when no sound has been started.
     */
    private static void stopPlayer() {
        if (currentSound == -1 || !soundReady)
            return;
        try {
            player.stop();
            player.close();
        } catch (Exception e) {
        }
        player = null;
        currentSound = -1;
    }

    /**
     * Distance from the anchor x to the left edge: half the width for HCENTER (1), the whole width
     * for RIGHT (8), otherwise 0.
     */
    private static int alignX(int k, int j) {
        if ((k & 1) != 0)
            return j >> 1;
        if ((k & 8) != 0)
            return j;
        return 0;
    }

    /**
     * Distance from the anchor y to the top edge: half the height for VCENTER (2), the whole
     * height for BOTTOM (32), otherwise 0.
     */
    private static int alignY(int k, int j) {
        if ((k & 2) != 0)
            return j >> 1;
        if ((k & 0x20) != 0)
            return j;
        return 0;
    }

    /**
     * Draws s in the font chosen by the low seven bits of k. Bit 512 adds a shadow one pixel
     * down-left and bit 1024 an outline drawn at the four neighbouring positions, both in
     * outlineColor; the caller's colour is then restored for the main text. So 1025 gives bold
     * text with an outline and 1024 small text with one.
     */
    private static void drawText(int k, String s, int j, int i, int l) {
        setFontFor(graphics, k & 127);
        int i1 = graphics.getColor();
        graphics.setColor(outlineColor);
        if ((k & 512) != 0)
            graphics.drawString(s, j - 1, i + 1, l);
        if ((k & 1024) != 0) {
            graphics.drawString(s, j - 1, i, l);
            graphics.drawString(s, j, i - 1, l);
            graphics.drawString(s, j + 1, i, l);
            graphics.drawString(s, j, i + 1, l);
        }
        graphics.setColor(i1);
        graphics.drawString(s, j, i, l);
    }

    /**
     * Width of s in the font chosen by k; getFont ignores the flag bits above 127.
     */
    private static int textWidth(int k, String s) {
        Font font;
        return (font = getFont(k)).stringWidth(s);
    }

    /**
     * Maps font keys 0, 1, 2 and 16 to the four fonts; any other key yields null.
     */
    private static Font getFont(int k) {
        int i;
        switch (i = k & 127) {
            case 0:
                return smallFont;
            case 1:
                return boldFont;
            case 2:
                return titleFont;
            case 16:
                return tinyFont;
        }
        return null;
    }

    /**
     * Sets the font on graphics1 unless the same key was already set on the same Graphics during
     * the same frame; paint clears lastFontKey because a new paint may bring a Graphics with
     * another font.
     */
    private static void setFontFor(Graphics graphics1, int k) {
        int i = k & 127;
        if (lastGraphics == graphics1 && lastFontLevel == frameCount && lastFontKey == i)
            return;
        lastGraphics = graphics1;
        lastFontLevel = frameCount;
        lastFontKey = i;
        graphics1.setFont(getFont(i));
    }

    /**
     * Height of the font for key k & 127, or -1 for an unknown key; keys 1024 and 1025 therefore
     * give the small and bold heights.
     */
    private static int getFontHeight(int k) {
        int i;
        switch (i = k & 127) {
            case 0:
                return smallFont.getHeight();
            case 1:
                return boldFont.getHeight();
            case 2:
                return titleFont.getHeight();
            case 16:
                return tinyFont.getHeight();
        }
        return -1;
    }

    /**
     * Records and applies a clip rectangle, so applyClip can restore it.
     */
    private static void setClip(int k, int j, int i, int l) {
        clipX = k;
        clipY = j;
        clipWidth = i;
        clipHeight = l;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Fills a one-pixel-high span from the smaller x to the larger; the end pixel itself is not
     * filled, so k == i draws nothing.
     */
    private static void drawHLine(int k, int j, int i) {
        if (i < k) {
            int l = i;
            i = k;
            k = l;
        }
        graphics.fillRect(k, j, i - k, 1);
    }

    /**
     * Fills a triangle as horizontal spans. The three compare-swaps sort the vertices by y, making
     * (k, j) the top, (i, l) the middle and (i1, j1) the bottom. Edge slopes are x change per row
     * in 8.8 fixed point; rows from top to middle run between the top-middle and top-bottom edges,
     * and rows below the middle between the middle-bottom edge and the continuing long edge. For
     * (0,0), (10,10), (0,20) the slopes are 256, 0 and -256, so row 5 spans x 0 to 5.
     */
    private static void fillTriangle(int k, int j, int i, int l, int i1, int j1) {
        if (l < j) {
            int k1 = l;
            l = j;
            j = k1;
            int i2 = i;
            i = k;
            k = i2;
        }
        if (j1 < l) {
            int l1 = j1;
            j1 = l;
            l = l1;
            int j2 = i1;
            i1 = i;
            i = j2;
        }
        if (l < j) {
            int i2 = l;
            l = j;
            j = i2;
            int k2 = i;
            i = k;
            k = k2;
        }
        // Skips triangles lying wholly above the screen or wholly below y 204.
        if (j1 < 0 || j > 204)
            return;
        int l2 = l - j;
        int i3 = j1 - j;
        int j3 = j1 - l;
        int l3 = 0;
        int i4 = 0;
        int j4 = 0;
        // Edges of zero height keep slope 0, which avoids a division by zero; their loops then run
        // no rows.
        if (l2 != 0)
            l3 = ((i - k) << 8) / l2;
        if (i3 != 0)
            i4 = ((i1 - k) << 8) / i3;
        if (j3 != 0)
            j4 = ((i1 - i) << 8) / j3;
        int k4 = 0;
        int k5 = 0;
        for (int i5 = j; i5 < l; i5++) {
            drawHLine(k + (k4 >> 8), i5, k + (k5 >> 8));
            k4 += l3;
            k5 += i4;
        }

        k4 = 0;
        for (int i5 = l; i5 < j1; i5++) {
            drawHLine(i + (k4 >> 8), i5, k + (k5 >> 8));
            k4 += j4;
            k5 += i4;
        }

    }

    /**
     * Takes the current time as the millisecond origin, so later values fit int arithmetic, then
     * clears the frame state.
     */
    private static void initTimer() {
        startTime = (int) System.currentTimeMillis();
        time = 0;
        nowTime = 0;
        lastTime = 0;
        resetTimer();
    }

    /**
     * Clears frame and sample counts and the race clock, and restarts the blink in the on state;
     * time jumps straight to the real elapsed time, so smoothing starts from the true clock.
     */
    private static void resetTimer() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        gameTicks = 0;
        paused = false;
        time = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; i++)
            timeSamples[i] = 0;

        blinkOn = true;
        blinkTimer = 0;
    }

    /**
     * timeSamples keeps the last four real timestamps. time advances by their average interval,
     * then by a quarter of its lag behind the real clock. For example, time 60, nowTime 90 and
     * averageDelta 22 give 82, then 82 + (8>>2) = 84, so frameDelta is 24.
     */
    private static void updateTimer() {
        frameCount++;
        lastTime = time;
        nowTime = (int) System.currentTimeMillis() - startTime;
        // Real gap since the previous smoothed time, used below to detect a clock jump.
        int j = nowTime - lastTime;
        for (int i1 = 0; i1 < 3; i1++)
            timeSamples[i1] = timeSamples[i1 + 1];

        timeSamples[3] = nowTime;
        if (sampleCount < 4)
            sampleCount++;
        // Spreads the span from the oldest held sample to now over sampleCount; on the first call
        // the only sample is now itself, so the result is 0.
        averageDelta = (nowTime - timeSamples[4 - sampleCount]) / sampleCount;
        frameDelta = time;
        time += averageDelta;
        time += nowTime - time >> 2;
        frameDelta = time - frameDelta;
        // A real gap of over one second either way, as after the application was hidden, is
        // replaced by a 10 ms step so timers do not leap.
        if (j < -1000 || j > 1000)
            frameDelta = 10;
        if (frameDelta < 0)
            frameDelta = 0;
        if (playing && !paused)
            gameTicks += frameDelta;
        // blinkOn flips every 300 ms of smoothed time.
        if (time - blinkTimer > 300) {
            blinkOn = !blinkOn;
            blinkTimer = time;
        }
    }

    /**
     * Record "ropt" must be exactly 16 bytes, or all options reset with sound (options[0]) on.
     * Uses in this file: 3-5 group flags, 6-8 best scores, 9 showcase racer, 10 saved level+1 (0 =
     * none), 11 last selection, 12-15 saved sessionId.
     */
    private static void loadOptions() {
        options = readRecordStore("ropt");
        if (options == null || options.length != 16) {
            options = new byte[16];
            for (int i = 0; i < 16; i++)
                options[i] = 0;

            options[0] = 1;
        }
    }

    /**
     * Writes the 16 option bytes to record store "ropt"; a failed write is ignored.
     */
    private static void saveOptions() {
        writeRecordStore("ropt", options);
    }

    /**
     * Reads resource "i" in order: 10 sound type bytes, 223 big-endian shorts for indexTable and
     * 110 ints for offsets. It runs before initialized is set, so the tickFrame in openResource
     * does nothing here.
     */
    private static void loadIndexTables() {
        try {
            openResource("i", 0L);
            soundTypes = new byte[10];
            readFully(0, 10, soundTypes);
            indexTable = new short[223];
            for (int i = 0; i < 223; i++)
                indexTable[i] = resourceStream.readShort();

            offsets = new int[110];
            for (int i = 0; i < 110; i++)
                offsets[i] = resourceStream.readInt();

            closeStream();
        } catch (IOException e) {
            return;
        }
    }

    /**
     * loadingPaint marks a paint from waitForPaint. It draws the loading box when showLoading is
     * set, otherwise drawLoadingScreen.
     */
    private static void drawFrame() {
        if (loadingPaint) {
            if (showLoading) {
                String s = strings[44];
                // One to three dots cycle, one step per paint: loadingDots 0 gives one dot, 2
                // gives three and 3 gives one again.
                for (int k = 0; k < 1 + loadingDots % 3; k++)
                    s = "".concat(String.valueOf(String.valueOf(s))).concat(".");

                loadingDots++;
                int j;
                // The box is sized for the text with three dots plus a quarter, so its width does
                // not change as dots are added; it is two lines tall and centred on x 88.
                int i = (j = textWidth(0, "".concat(String.valueOf(String.valueOf(strings[44]))).concat("..."))) + (j >> 2);
                int l = smallFont.getHeight();
                int i1 = 102 - (l >> 1) - l;
                graphics.setColor(0);
                // A black copy one pixel left and two down, under the red box, acts as a shadow.
                graphics.fillRect((88 - (i >> 1)) - 1, i1 + 2, i, l << 1);
                graphics.setColor(0xa00000);
                graphics.fillRect(88 - (i >> 1), i1, i, l << 1);
                graphics.setColor(0xffffff);
                graphics.drawRect(88 - (i >> 1), i1, i, l << 1);
                graphics.setColor(0xffffff);
                // The text is placed where the three-dot version would start when centred, so the
                // dots grow to the right without moving the words.
                drawText(0, s, 88 - (textWidth(0, "".concat(String.valueOf(String.valueOf(strings[44]))).concat("...")) >> 1), 102, 36);
                // The box is drawn once per showLoadingDialog; the next loading paint draws
                // drawLoadingScreen instead.
                showLoading = false;
            } else {
                drawLoadingScreen();
            }
        } else if (!playing) {
            drawScreen();
        } else {
            drawGame();
        }
    }

    /**
     * Called between loading steps: it advances the timer and lets updateLoadingScreen repaint,
     * keeping the loading screen moving during long loads. The arguments are not used, and before
     * initialized is set the call does nothing.
     */
    private static void tickFrame(int k, int j) {
        if (!initialized)
            return;
        updateTimer();
        updateLoadingScreen();
    }

    /**
     * Forces one loading paint with the box; waitForPaint returns after that paint, or at once if
     * a paint is already pending.
     */
    private static void showLoadingDialog() {
        showLoading = true;
        waitForPaint();
    }

    /**
     * On hiding, the title screen is sent key indexTable[4] (keyPressed adds the 30 back), sound
     * stops, a running race drops to the game menu, and run sleeps until showNotify.
     */
    public final void hideNotify() {
        if (titleScreen && !showingText)
            instance.keyPressed(indexTable[4] - 30);
        stopPlayer();
        if (playing)
            openGameMenu();
        hidden = true;
    }

    /**
     * Releases keys held before hiding and asks for a repaint; the title screen gets key
     * indexTable[4] again.
     */
    public final void showNotify() {
        resetKeys();
        yieldRequested = true;
        if (titleScreen && !showingText)
            instance.keyPressed(indexTable[4] - 30);
        hidden = false;
    }

    /**
     * Returns record 1 of the named store, or null when the store is missing or unreadable;
     * opening with false never creates the store. The store is closed either way.
     */
    private static byte[] readRecordStore(String s) {
        RecordStore recordstore = null;
        byte abyte0[] = null;
        try {
            recordstore = RecordStore.openRecordStore(s, false);
            abyte0 = recordstore.getRecord(1);
        } catch (Exception _ex) {
        }
        try {
            if (recordstore != null)
                recordstore.closeRecordStore();
        } catch (Exception _ex) {
        }
        return abyte0;
    }

    /**
     * Creates the store if needed, then adds the data as record 1 or overwrites record 1. Returns
     * false on any failure; the store is closed either way.
     */
    private static boolean writeRecordStore(String s, byte abyte0[]) {
        RecordStore recordstore = null;
        boolean flag = true;
        try {
            recordstore = RecordStore.openRecordStore(s, true);
            ByteArrayOutputStream bytearrayoutputstream;
            (bytearrayoutputstream = new ByteArrayOutputStream()).write(abyte0, 0, abyte0.length);
            abyte0 = bytearrayoutputstream.toByteArray();
            if (recordstore.getNumRecords() == 0)
                recordstore.addRecord(abyte0, 0, abyte0.length);
            else
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
        } catch (Exception _ex) {
            flag = false;
        }
        try {
            if (recordstore != null)
                recordstore.closeRecordStore();
        } catch (Exception _ex) {
        }
        return flag;
    }

    private static void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception _ex) {
            }
            resourceStream = null;
        }
    }

    /**
     * Opens resource "/" + s as resourceStream, closing the old stream first, and skips l bytes;
     * skip may move fewer bytes than asked, so it loops until l reaches 0. Exceptions are
     * swallowed.
     */
    private static void openResource(String s, long l) {
        try {
            // tickFrame here lets every resource open refresh the loading screen.
            tickFrame(4, (int) l);
            closeStream();
            DataInputStream datainputstream = new DataInputStream(instance.getClass().getResourceAsStream("/".concat(String.valueOf(String.valueOf(s)))));
            for (; l > 0L; l -= datainputstream.skip(l))
                ;
            resourceStream = datainputstream;
        } catch (Exception _ex) {
            return;
        }
    }

    /**
     * Reads exactly j bytes into abyte0 from offset k, looping because read may return fewer bytes
     * than asked.
     */
    private static void readFully(int k, int j, byte abyte0[])
            throws IOException {
        int i;
        for (; j > 0; j -= i) {
            i = resourceStream.read(abyte0, k, j);
            k += i;
        }

    }

    /**
     * Skips l bytes of resourceStream, looping for the same reason.
     */
    private static void skipFully(long l)
            throws IOException {
        for (; l > 0L; l -= resourceStream.skip(l))
            ;
    }

    /**
     * Reads i bytes at offset j of resource "b" + k into abyte0, allocating only when abyte0 is
     * null or shorter than i, so the level maps reuse their arrays. On a read error the array is
     * still returned.
     */
    private static byte[] loadByteBlock(int k, int j, int i, byte abyte0[]) {
        if (abyte0 == null || abyte0.length < i)
            abyte0 = new byte[i];
        try {
            openResource("b".concat(String.valueOf(k)), j);
            readFully(0, i, abyte0);
            closeStream();
        } catch (IOException _ex) {
        }
        return abyte0;
    }

    /**
     * Like loadByteBlock, but reads the i bytes as i / 2 big-endian shorts; loadShortBlock(0, 91,
     * 36, null) gives 18 shorts, the nine x, y pairs of mapPoints.
     */
    private static short[] loadShortBlock(int k, int j, int i, short aword0[]) {
        if (aword0 == null || aword0.length < i >> 1)
            aword0 = new short[i >> 1];
        try {
            openResource("b".concat(String.valueOf(k)), j);
            for (int l = 0; l < i >> 1; l++)
                aword0[l] = resourceStream.readShort();

            closeStream();
            return aword0;
        } catch (Exception _ex) {
        }
        return aword0;
    }

    /**
     * String group k spans strings[indexTable[25 + k]] up to but not including
     * strings[indexTable[26 + k]]; nulling them frees the memory and marks the group unloaded.
     */
    private static void clearStrings(int k) {
        for (int j = indexTable[25 + k]; j < indexTable[25 + (k + 1)]; j++)
            strings[j] = null;

    }

    /**
     * Reads group k as UTF strings from resource "l" at offsets[k]. Only the group's first entry
     * is checked, so a group whose first string is set counts as loaded.
     */
    private static void loadStrings(int k) {
        if (strings[indexTable[25 + k]] != null)
            return;
        try {
            openResource("l", offsets[k]);
            for (int j = indexTable[25 + k]; j < indexTable[25 + (k + 1)]; j++)
                strings[j] = resourceStream.readUTF();

            closeStream();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Replaces the first "%k" in s with s1, consuming one digit after the %, so k must be 1 to 9.
     * replacePlaceholder("%1 of %2", "3", 1) gives "3 of %2"; with no match s comes back
     * unchanged.
     */
    private static String replacePlaceholder(String s, String s1, int k) {
        int j;
        if ((j = s.indexOf("%".concat(String.valueOf(k)))) == -1)
            return s;
        String s2 = s.substring(0, j).concat(String.valueOf(s1)).concat(s.substring(j + 2, s.length()));
        return s2;
    }

    /**
     * Fills %1, %2 and so on from as in order: with as = {"3", "7"}, "%1 of %2" becomes "3 of 7".
     */
    private static String formatString(String s, String as[]) {
        for (int i = 0; i < as.length; i++)
            s = replacePlaceholder(s, as[i], i + 1);

        return s;
    }

    /**
     * Empties the event queue under its lock and releases all held keys; screen changes call it so
     * that a key held across the change does not keep acting.
     */
    private static void resetKeys() {
        synchronized (keyQueue) {
            keyQueueSize = 0;
        }
        for (int i = 0; i < 130; i++)
            keyDown[i] = false;

    }

    /**
     * Records a press; any press also wakes the idle wait in run. Key codes are stored plus 30 so
     * codes from -30 to 99 index keyDown's 130 slots, and codes outside that range are dropped.
     * When 19 or more events are pending, the queue is cleared first, losing those events and all
     * held keys.
     */
    public final void keyPressed(int i) {
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (lock) {
            lock.notifyAll();
        }
        int flag1 = 0;
        if (i + 30 >= 130)
            flag1 = 1;
        int flag = 0;
        if (i < -30)
            flag = 1;
        if ((flag1 | flag) != 0)
            return;
        keyReceived = true;
        synchronized (keyQueue) {
            if (keyQueueSize >= 19)
                resetKeys();
            i += 30;
            keyQueue[keyQueueSize] = i;
            keyQueuePressed[keyQueueSize] = true;
            keyQueueSize++;
        }
    }

    /**
     * Queues a release the same way as keyPressed, without touching lastKeyTime or the idle lock.
     */
    public final void keyReleased(int i) {
        int flag1 = 0;
        if (i + 30 >= 130)
            flag1 = 1;
        int flag = 0;
        if (i < -30)
            flag = 1;
        if ((flag1 | flag) != 0)
            return;
        keyReceived = true;
        synchronized (keyQueue) {
            if (keyQueueSize >= 19)
                resetKeys();
            i += 30;
            keyQueue[keyQueueSize] = i;
            keyQueuePressed[keyQueueSize] = false;
            keyQueueSize++;
        }
    }

    /**
     * Runs on the game thread and handles the queued events in order, emptying the queue at the
     * end. Only the size check is locked. Presses set keyDown and go to the menu or race handler;
     * releases clear keyDown. A handler that calls resetKeys sets the size to 0, which ends the
     * loop.
     */
    private static void processKeys() {
        for (int i = 0; ; i++) {
            synchronized (keyQueue) {
                if (i >= keyQueueSize) {
                    keyQueueSize = 0;
                    return;
                }
            }
            int k = keyQueue[i];
            if (keyQueuePressed[i]) {
                keyDown[k] = true;
                if (!playing)
                    handleKey(k);
                else
                    handleGameKey(k);
            } else if (keyDown[k]) {
                keyDown[k] = false;
            }
        }
    }

    // Values of 65536 and above encode a count (high half) and an offset into indexTable (low half).
    private static boolean isKeyDown(int i) {
        if (i < 65536)
            return keyDown[i];
        // For example, 131093 is 2 << 16 | 21, so indexTable[21] and indexTable[22] are checked.
        for (int j = 0; j < i >> 16; j++) {
            int k = indexTable[(i & 0xffff) + j];
            if (keyDown[k])
                return true;
        }

        return false;
    }

    /**
     * Same encoding as isKeyDown, but compares the event's key i instead of held state: 196612 (3
     * << 16 | 4) matches any of indexTable[4] to indexTable[6].
     */
    private static boolean keyMatches(int i, int j) {
        if (j < 65536) {
            boolean flag = false;
            if (i == j)
                flag = true;
            return flag;
        }
        for (int k = 0; k < j >> 16; k++) {
            int l = indexTable[(j & 0xffff) + k];
            if (l == i)
                return true;
        }

        return false;
    }

    /**
     * Marks a paint as requested and not done, then asks the canvas to repaint, with
     * serviceRepaints running the paint now.
     */
    private void requestPaint() {
        paintDone = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Draws only when requestPaint asked for it; any other paint call returns without drawing.
     * graphics is kept for the draw helpers, and paintDone releases the thread waiting in run or
     * waitForPaint.
     */
    public final void paint(Graphics g2) {
        lastFontKey = -1;
        if (!paintRequested)
            return;
        paintRequested = false;
        graphics = g2;
        drawFrame();
        paintDone = true;
    }

    /**
     * Makes a loading paint from the game thread during long loads. If a paint is still
     * outstanding it returns at once; otherwise it sets loadingPaint so drawFrame draws loading
     * visuals, requests the paint and yields until paintDone.
     */
    private static void waitForPaint() {
        if (!paintDone)
            return;
        yieldRequested = false;
        loadingPaint = true;
        instance.requestPaint();
        do
            try {
                Thread.yield();
            } catch (Exception _ex) {
            }
        while (!paintDone);
        loadingPaint = false;
    }

    /**
     * One-time setup, guarded by initialized. The flag is set only after string group 1 has
     * loaded; from then on, resource loads advance the timer and may repaint.
     */
    private static void initGame() {
        if (initialized)
            return;
        initTimer();
        loadOptions();
        // -1 makes insertScore compute the local time zone offset on its first dated entry.
        timeZoneOffset = -1;
        loadStrings(1);
        initialized = true;
        loadImageGroup(1);
        loadSound(0);
        resetFlags();
        initGameData();
    }

    /**
     * The game loop. Each pass advances the timer, handles keys, runs either the race (updateGame)
     * or the menus (updateState), then paints when asked. stopGame sets gameThread to null, so the
     * loop checks it after each step that can take time.
     */
    public final void run() {
        initialized = false;
        scoreTableId = -1;
        // paintDone starts true so the first waitForPaint may request a paint.
        paintDone = true;
        loadIndexTables();
        initGame();
        started = false;
        playing = false;
        loadingPaint = false;
        yieldRequested = false;
        showLoading = false;
        hidden = false;
        refreshMenu();
        resetKeys();
        while (true) {
            if (gameThread == null)
                return;
            idleCandidate = false;
            // While hidden the loop only sleeps in 100 ms steps, still watching for a stop.
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception _ex) {
                }
                if (gameThread == null)
                    return;
            }
            updateTimer();
            processKeys();
            if (gameThread == null)
                return;
            if (playing) {
                // updateGame returns false once the game is over: level resources are freed, the
                // race clock is reset and the menus are rebuilt for a new session.
                if (!updateGame()) {
                    if (gameThread == null)
                        return;
                    resetLevel();
                    resetTimer();
                    started = false;
                    playing = false;
                    yieldRequested = false;
                    refreshMenu();
                    resetKeys();
                }
            } else if (!updateState()) {
                if (gameThread == null)
                    return;
                yieldRequested = false;
                playing = true;
                if (!started) {
                    clearMenuText();
                    resetTimer();
                    started = true;
                    startLevel();
                } else if (savedText != null)
                    showText(savedFont, savedText, savedWidth, savedHeight, false);
                resetKeys();
            }
            if (gameThread == null)
                return;
            if (yieldRequested) {
                instance.requestPaint();
                // After requesting a paint the loop waits for paintDone, and keeps waiting while
                // keys arrive during the wait, so a burst of keys is queued before the next logic
                // step.
                do {
                    keyReceived = false;
                    try {
                        Thread.yield();
                    } catch (Exception _ex) {
                    }
                } while (!paintDone || keyReceived);
                yieldRequested = false;
            } else {
                if (gameThread == null)
                    return;
                try {
                    Thread.yield();
                } catch (Exception _ex) {
                }
            }
            // In the menus, when the last screen drawn was a plain menu and no key has come for 10
            // s, the thread waits up to 10 s on lock; the notifyAll in keyPressed ends the wait
            // early.
            boolean flag1 = !playing & idleCandidate;
            boolean flag = false;
            if (lastKeyTime + 10000 < (int) System.currentTimeMillis())
                flag = true;
            if (flag1 & flag) {
                synchronized (lock) {
                    try {
                        lock.wait(10000L);
                    } catch (Exception _ex) {
                        lastKeyTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * Stops the loop by clearing gameThread, stops sound and saves the options.
     */
    public static void stopGame() {
        gameThread = null;
        stopPlayer();
        saveOptions();
    }

    private static void quitApp() {
        host.exitApp();
    }

    /**
     * Leaves the race for the menus; with playing false, run calls updateState, and refreshMenu
     * pushes the in-game menu because started is set.
     */
    private static void openGameMenu() {
        stopPlayer();
        playing = false;
        refreshMenu();
    }

    /**
     * Menu item records are four shorts at indexTable[127 + 4 * item]: type, parameter, state and
     * label string. This sets the type and parameter of item row.
     */
    private static void setMenuItem(int row, int col, int d) {
        indexTable[127 + row * 4] = (short) col;
        indexTable[127 + (row * 4 + 1)] = (short) d;
    }

    /**
     * Returns to the title screen state with nothing loaded or queued; menus are built only after
     * a key clears titleScreen.
     */
    private static void resetFlags() {
        titleScreen = true;
        titleLoaded = false;
        optionsLoaded = false;
        pendingMenu = -1;
        queuedMenu = -1;
        showingText = false;
    }

    /**
     * advanceMessage uses this to open a menu once a finished game returns to the menus.
     */
    private static void setPendingMenu(int i) {
        pendingMenu = i;
    }

    /**
     * Rebuilds menu state for the current screen. On the title screen it loads the title art and
     * strings, turns sound off and offers item 9 through tryAction; confirming that item runs
     * command 9, which turns sound on again. Otherwise the stack is rebuilt: a started session
     * gets menu 2 (or queuedMenu), and a new one gets root menu 0 plus any pendingMenu, with the
     * options applied to the items once.
     */
    private static void refreshMenu() {
        if (titleScreen) {
            loadImageGroup(3);
            loadStrings(2);
            options[0] = 0;
            tryAction(9);
        } else {
            // List rows fit between y 57 and the softkey line: with a small-font height of 12,
            // (203 - 12 - 57) / 12 gives 11 rows.
            visibleCount = (203 - getFontHeight(0) - 57) / getFontHeight(1024);
            gotoGame = false;
            resetMenuStack();
            if (started) {
                if (queuedMenu != -1) {
                    pushMenu(queuedMenu);
                    queuedMenu = -1;
                } else {
                    pushMenu(2);
                }
                stopPlayer();
            } else {
                loadImageGroup(0);
                loadStrings(0);
                if (!optionsLoaded) {
                    reloadState();
                    optionsLoaded = true;
                }
                pushMenu(0);
                if (pendingMenu != -1) {
                    pushMenu(pendingMenu);
                    pendingMenu = -1;
                }
            }
        }
    }

    /**
     * Frees the menu images and strings when play starts; refreshMenu loads them again on the way
     * back.
     */
    private static void clearMenuText() {
        unloadImageGroup(0);
        clearStrings(0);
        currentText = null;
    }

    /**
     * Returns true to stay in the menus and false to start or resume play (gotoGame). Keeps
     * menuIndex inside the visible window.
     */
    private static boolean updateState() {
        if (titleScreen) {
            if (!titleLoaded && !showingText) {
                makeRandomSequence();
                titleLoaded = true;
            }
            yieldRequested = true;
            return true;
        }
        if (gotoGame) {
            return false;
        }
        // Scrolls the window by the least amount needed: with visibleCount 5, menuIndex 7 and
        // scrollOffset 0 the offset becomes 3, showing rows 3 to 7.
        while (scrollOffset > menuIndex)
            scrollOffset--;
        while (scrollOffset + visibleCount <= menuIndex)
            scrollOffset++;
        if (menuMode == 0) {
            getFontHeight(1024);
        }
        yieldRequested = true;
        return true;
    }

    /**
     * Parameter 1 means the item needs confirmation. In that case it shows the item's text
     * (getConfirmText, or strings[29] with the item's label) and returns false; command 13 later
     * runs the remembered pendingAction. Otherwise it returns true to act now.
     */
    private static boolean tryAction(int i) {
        short word0 = indexTable[127 + (i * 4 + 1)];
        if (!showingText && word0 == 1) {
            showingText = true;
            pendingAction = i;
            currentText = getConfirmText(i);
            if (currentText == null) {
                currentText = replacePlaceholder(strings[29], strings[indexTable[127 + (i * 4 + 3)]], 1);
            }
            // The text area is 166 px wide and runs from y 57 to the softkey line; paging restarts
            // at page 0.
            showText(1024, currentText, 166, 203 - getFontHeight(0) - 57, false);
            textPage = 0;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs menu item i for input j; only j == 1 acts. Type 1 opens the submenu named by the
     * parameter. Type 4 flips option byte parameter between 0 and 1 and saves; option 0 is sound,
     * so turning it off stops playback. Types 2 and 3 run a command or a game action once
     * tryAction allows it.
     */
    private static void handleAction(int i, int j) {
        short word0 = indexTable[127 + i * 4];
        short word1 = indexTable[127 + (i * 4 + 1)];
        if (word0 == 1 && j == 1) {
            pushMenu(word1);
        }
        if (word0 == 4 && j == 1) {
            options[word1] = (byte) (1 - options[word1]);
            saveOptions();
            if (word1 == 0) {
                stopPlayer();
            }
        }
        if (word0 == 2 && j == 1 && tryAction(i)) {
            handleCommand(i);
        }
        if (word0 == 3 && j == 1 && tryAction(i)) {
            handleGameAction(i);
        }
    }

    /**
     * Menu commands: 10 returns to play, 5 quits, 12 goes back one menu, 13 confirms the pending
     * item, 14 closes the text, 7 resets the score table and best scores, and 9 turns sound on.
     */
    private static void handleCommand(int i) {
        if (i == 10) {
            gotoGame = true;
        }
        if (i == 5) {
            quitApp();
        }
        if (i == 12) {
            popMenu();
        }
        if (i == 13) {
            // The pending item passes tryAction this time because showingText is still true; the
            // text closes afterwards.
            handleAction(pendingAction, 1);
            showingText = false;
        }
        if (i == 14) {
            showingText = false;
        }
        if (i == 7) {
            resetScores();
            clearStats();
        }
        if (i == 9) {
            options[0] = 1;
        }
    }

    /**
     * Menu-side handling of one pressed key, by screen: confirmation text first, then the title
     * screen, then the current menu mode. Key groups use the encoding described at isKeyDown.
     */
    private static void handleKey(int i) {
        if (showingText) {
            // 196612 confirms and plain index 9 cancels; 131072 and 131074 page up and down.
            if (keyMatches(i, 196612)) {
                handleAction(13, 1);
            }
            if (keyMatches(i, 9)) {
                handleAction(14, 1);
            }
            if (keyMatches(i, 131072)) {
                textPage--;
                if (textPage < 0)
                    textPage = 0;
            }
            if (keyMatches(i, 131074)) {
                textPage++;
                // Paging down stops at the last page.
                if (textPage >= pageCount - 1)
                    textPage = pageCount - 1;
            }
        } else if (titleScreen) {
            // The title reacts only after updateState has set titleLoaded; it then frees its art
            // and strings and builds the menus.
            if (titleLoaded && keyMatches(i, 262153)) {
                titleScreen = false;
                unloadImageGroup(3);
                clearStrings(2);
                refreshMenu();
                resetKeys();
            }
        } else {
            switch (menuMode) {
                case 0:
                    int j = 0;
                    if (keyMatches(i, 131072)) {
                        j = -1;
                    }
                    if (keyMatches(i, 131074)) {
                        j = 1;
                    }
                    // skip entries that are not selectable
                    while (j != 0) {
                        blinkOn = true;
                        blinkTimer = time;
                        menuIndex += j;
                        // Moving wraps around: up from the first row goes to the last, and down
                        // from the last to the first.
                        if (menuIndex < 0) {
                            menuIndex = menuItemCount - 1;
                        }
                        if (menuIndex >= menuItemCount) {
                            menuIndex = 0;
                        }
                        short word0;
                        // The loop stops only on an item with state 0, so greyed rows (state 1)
                        // are passed over.
                        if ((word0 = indexTable[127 + (menuItems[menuIndex] * 4 + 2)]) == 0) {
                            j = 0;
                        }
                    }
                    int i1 = menuItems[menuIndex];
                    // Select keys: 196612 gives input 1, 131085 input 2 and 131087 input 3;
                    // handleAction acts on input 1 only.
                    if (keyMatches(i, 196612) || keyMatches(i, 131085) || keyMatches(i, 131087)) {
                        int l = 1;
                        if (!keyMatches(i, 196612)) {
                            if (keyMatches(i, 131085)) {
                                l = 2;
                            } else if (keyMatches(i, 131087)) {
                                l = 3;
                            }
                        }
                        handleAction(i1, l);
                    }

                    break;

                case 1:
                    if (keyMatches(i, 131074)) {
                        textLine++;
                    }
                    if (keyMatches(i, 131072)) {
                        textLine--;
                    }
                    // When the text fits on one page, lastScrollLine is negative and the second
                    // clamp leaves 0.
                    if (textLine > lastScrollLine) {
                        textLine = lastScrollLine;
                    }
                    if (textLine < 0) {
                        textLine = 0;
                    }
                    break;

                case 2:
                    // The level choice handles its own back key, so the shared back handling below
                    // is skipped.
                    handleLevelMenuKey(i);
                    if (keyMatches(i, 131072) || keyMatches(i, 131074)) {
                        blinkOn = true;
                        blinkTimer = time;
                    }
                    return;
            }
            // Back key (index 9): at the root it resumes a started game or else quits; in a
            // submenu it pops one level.
            if (keyMatches(i, 9))
                if (menuDepth == 0) {
                    if (started) {
                        handleAction(10, 1);
                    } else {
                        handleAction(5, 1);
                    }
                } else {
                    handleAction(12, 1);
                }
        }
    }

    /**
     * Depth -1 means empty; the next pushMenu makes depth 0.
     */
    private static void resetMenuStack() {
        menuDepth = -1;
    }

    /**
     * Builds the current menu from its record at indexTable[56 + indexTable[115 + id]]: mode and
     * title string, then, by mode, an item count and item ids or a text kind and argument. Mode 0
     * keeps items that are not -1 and not hidden (state 2). Mode 1 wraps a string (kind 1), a
     * score table (kind 2) or the stats text (kind 3). Mode 2 restores the level choice.
     */
    private static void loadMenuLevel() {
        int i = menuStack[menuDepth];
        short word0 = indexTable[115 + i];
        menuMode = indexTable[56 + word0];
        menuTitle = indexTable[56 + (word0 + 1)];
        menuItemCount = 0;
        scrollOffset = 0;
        if (menuMode == 0) {
            for (int l = 3; l < indexTable[56 + (word0 + 2)] + 3; l++) {
                short word1;
                if ((word1 = indexTable[56 + (word0 + l)]) != -1 && indexTable[127 + (word1 * 4 + 2)] != 2) {
                    menuItems[menuItemCount] = word1;
                    menuItemCount++;
                }
            }

        } else if (menuMode == 1) {
            String s = "";
            short word3 = indexTable[56 + (word0 + 2)];
            short word4 = indexTable[56 + (word0 + 3)];
            switch (word3) {
                default:
                    break;

                case 2:
                    if (word4 < 256)
                        s = buildScoreText(word4);
                    break;

                case 3:
                    if (word4 < 256)
                        s = buildStatsText();
                    break;

                case 1:
                    s = strings[word4];
                    // Menu 3 shows strings[2] two lines below its own text.
                    if (i == 3)
                        s = "".concat(String.valueOf(String.valueOf(s))).concat("\n\n").concat(String.valueOf(String.valueOf(strings[2])));
                    break;
            }
            showText(1024, s, 166, 203 - getFontHeight(0) - 57, false);
            textLine = 0;
            menuItemCount++;
        } else if (menuMode == 2) {
            loadSelection();
        }
    }

    /**
     * Saves the current row, then opens menu i at row 0; menuStack holds at most five levels.
     */
    private static void pushMenu(int i) {
        if (menuDepth >= 0)
            menuStackSaved[menuDepth] = menuIndex;
        menuDepth++;
        menuStack[menuDepth] = i;
        menuIndex = 0;
        loadMenuLevel();
    }

    /**
     * Goes back one level and restores the row saved when the child menu was pushed.
     */
    private static void popMenu() {
        menuDepth--;
        menuIndex = menuStackSaved[menuDepth];
        loadMenuLevel();
    }

    /**
     * Draws up and down scroll arrows centred on the bottom line: black triangles first, then
     * white ones one pixel right and up over them, so the black shows as an edge. Nothing is drawn
     * while the loading box is up.
     */
    private static void drawArrows(boolean flag, boolean flag1) {
        if (showLoading) {
            return;
        }
        int j = 203 - getFontHeight(1024) + (getFontHeight(1024) >> 1);
        int i;
        int k = i = getFontHeight(1024) >> 1;
        graphics.setColor(0);
        if (flag) {
            fillTriangle(88 - k, j - 1, 88, (j - i) - 1, 88 + k, j - 1);
        }
        if (flag1) {
            fillTriangle(88 - k, j + 1, 88, j + i + 1, 88 + k, j + 1);
        }
        j--;
        graphics.setColor(0xffffff);
        if (flag) {
            fillTriangle(89 - k, j - 1, 89, (j - i) - 1, 89 + k, j - 1);
        }
        if (flag1) {
            fillTriangle(89 - k, j + 1, 89, j + i + 1, 89 + k, j + 1);
        }
    }

    /**
     * Draws softkey labels on the bottom line: j left-aligned at x 2 and i right-aligned at x 174,
     * so the first argument is the right label; -1 hides a label.
     */
    private static void drawSoftkeys(int i, int j) {
        if (showLoading) {
            return;
        }
        outlineColor = 0;
        graphics.setColor(0xffa000);
        if (j != -1) {
            drawText(1024, strings[j], 2, 203 - getFontHeight(1024), 20);
        }
        if (i != -1) {
            drawText(1024, strings[i], 174, 203 - getFontHeight(1024), 24);
        }
    }

    /**
     * Paints the menu side: confirmation text with page arrows, the intro on the title screen, or
     * the current menu by mode. Drawing a plain menu sets idleCandidate, which lets run wait for
     * keys.
     */
    private static void drawScreen() {
        setClip(0, 0, 176, 204);
        if (showingText) {
            drawBackground();
            outlineColor = 0;
            graphics.setColor(0xffffff);
            drawTextPage(1024, 5, 57, textPage * linesPerPage);
            boolean flag = false;
            if (textPage > 0) {
                flag = true;
            }
            boolean flag1 = false;
            if (textPage < pageCount - 1) {
                flag1 = true;
            }
            drawArrows(flag, flag1);
            drawSoftkeys(27, 28);
        } else if (titleScreen) {
            drawIntro();
            drawSoftkeys(72, -1);
        } else {
            idleCandidate = true;
            drawBackground();
            int l = 57;
            int k2 = -1;
            boolean flag2 = false;
            boolean flag3 = false;
            int j4;
            // Back softkey label: strings[31] in a submenu, strings[34] at the root of a started
            // game, strings[33] at the root before one.
            if (menuDepth > 0) {
                j4 = 31;
            } else if (started) {
                j4 = 34;
            } else {
                j4 = 33;
            }
            switch (menuMode) {
                case 0:
                    // Draws rows from scrollOffset, at most visibleCount of them, one small-font
                    // line apart from y 57.
                    for (int i = scrollOffset; i < menuItemCount && i - scrollOffset < visibleCount; i++) {
                        int i1 = menuItems[i] * 4;
                        short word0 = indexTable[127 + i1];
                        short word1 = indexTable[127 + (i1 + 1)];
                        short word2 = indexTable[127 + (i1 + 2)];
                        short word3 = indexTable[127 + (i1 + 3)];
                        String s = strings[word3];
                        int k = 0xffa000;
                        // Toggle items show their label plus strings[35] for option value 1, or
                        // strings[36] otherwise.
                        if (word0 == 4) {
                            String s1 = "".concat(String.valueOf(String.valueOf(s))).concat(" : ");
                            if (options[word1] == 1) {
                                s = "".concat(String.valueOf(String.valueOf(s1))).concat(String.valueOf(String.valueOf(strings[35])));
                            } else {
                                s = "".concat(String.valueOf(String.valueOf(s1))).concat(String.valueOf(String.valueOf(strings[36])));
                            }
                        }
                        // Greyed items are drawn dim and are never highlighted; the selected row
                        // is white and sets the select softkey label, strings[30] for actions and
                        // strings[32] for toggles.
                        if (word2 == 1) {
                            k = 0x606060;
                        } else if (i == menuIndex) {
                            k = 0xffffff;
                            if (word0 != 4 && word0 != 5) {
                                k2 = 30;
                            } else {
                                k2 = 32;
                            }
                        }
                        outlineColor = 0;
                        graphics.setColor(k);
                        drawText(1024, s, 88, l, 17);
                        l += getFontHeight(1024);
                    }

                    if (scrollOffset > 0) {
                        flag2 = true;
                    }
                    if (scrollOffset < menuItemCount - visibleCount) {
                        flag3 = true;
                    }
                    drawArrows(flag2, flag3);
                    drawSoftkeys(k2, j4);
                    break;

                case 1:
                    graphics.setColor(0xffa000);
                    drawTextPage(1024, 5, 57, textLine);
                    if (textLine > 0) {
                        flag2 = true;
                    }
                    if (textLine < lastScrollLine) {
                        flag3 = true;
                    }
                    drawArrows(flag2, flag3);
                    drawSoftkeys(-1, j4);
                    break;

                case 2:
                    drawLevelMenu();
                    break;
            }
        }
    }

    // Inserts a score into the table; with a non-zero id an older entry of the same id is replaced.
    private static int insertScore(int tableId, String name, int score, int extra, int id, String note) {
        if (scoreTableId != tableId || scoreValues == null) {
            loadScoreTable(tableId);
        }
        int inserted = -1;
        int pos = 0;
        // Finds the first row with a lower score, so an equal score goes below the rows already
        // there. A score not above row 9 inserts nothing, and -1 is returned.
        while (pos < 10) {
            if (score <= scoreValues[pos]) {
                pos++;
                continue;
            }
            if (id == 0) {
                // Shifting rows pos to 8 down by one, across all five value columns and both name
                // columns, drops row 9.
                for (int i = 8; i >= pos; i--) {
                    for (int j = 0; j < 5; j++) {
                        scoreValues[i + 1 + 10 * j] = scoreValues[i + 10 * j];
                    }
                    for (int j = 0; j < 2; j++) {
                        scoreNames[i + 1 + 10 * j] = scoreNames[i + 10 * j];
                    }
                }
            } else {
                // Looks for a row that already has this id; the last match found wins.
                int existing = -1;
                for (int i = 0; i < 10; i++) {
                    if (scoreValues[i + 40] == id) {
                        existing = i;
                    }
                }
                if (existing == -1) {
                    for (int i = 8; i >= pos; i--) {
                        for (int j = 0; j < 5; j++) {
                            scoreValues[i + 1 + 10 * j] = scoreValues[i + 10 * j];
                        }
                        for (int j = 0; j < 2; j++) {
                            scoreNames[i + 1 + 10 * j] = scoreNames[i + 10 * j];
                        }
                    }
                } else {
                    // An entry of this id above pos already scores at least as much, so it is kept
                    // and nothing is inserted.
                    if (existing < pos) {
                        break;
                    }
                    // Otherwise the rows from pos down to the old entry shift by one and overwrite
                    // it, so an id keeps a single row.
                    if (existing > pos) {
                        for (int i = existing - 1; i >= pos; i--) {
                            for (int j = 0; j < 5; j++) {
                                scoreValues[i + 1 + 10 * j] = scoreValues[i + 10 * j];
                            }
                            for (int j = 0; j < 2; j++) {
                                scoreNames[i + 1 + 10 * j] = scoreNames[i + 10 * j];
                            }
                        }
                    }
                }
            }
            // A null name becomes the local date and time formatted with strings[26]; the zone
            // offset is computed once and cached.
            if (name == null) {
                int now;
                splitDate(now = (int) (System.currentTimeMillis() / 1000L));
                if (timeZoneOffset == -1) {
                    timeZoneOffset = TimeZone.getDefault().getOffset(1, clockYear, clockMonth - 1, clockDay, 1,
                            clockSeconds * 1000) / 1000;
                }
                splitDate(now + timeZoneOffset);
                name = formatDate(strings[26]);
            }
            scoreValues[pos] = score;
            // The rank column gets a provisional value, set properly by the rank pass below.
            scoreValues[pos + 10] = pos;
            scoreValues[pos + 20] = extra;
            scoreValues[pos + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreValues[pos + 40] = id;
            scoreNames[pos] = name;
            scoreNames[pos + 10] = note == null ? "" : note;
            inserted = pos;
            break;
        }
        if (inserted < 0) {
            return -1;
        }
        // Each row's rank is its position + 1, except that a row with a non-zero id that ties the
        // score above shares that row's rank: scores 900, 800, 800 with the third id non-zero rank
        // 1, 2, 2.
        int rank = 1;
        int lastScore = -1;
        for (int i = 0; i < 10; i++) {
            if (scoreValues[i] == lastScore && scoreValues[i + 40] != 0) {
                scoreValues[i + 10] = rank;
            } else {
                scoreValues[i + 10] = i + 1;
                rank = i + 1;
                lastScore = scoreValues[i];
            }
        }
        saveScoreTable();
        return inserted;
    }

    /**
     * Reads table i from record store "420" + i: 50 ints, then 20 UTF strings. With no record, it
     * writes the defaults and returns false.
     */
    private static boolean loadScoreTable(int i) {
        if (scoreValues == null) {
            scoreValues = new int[50];
            scoreNames = new String[20];
        }
        scoreTableId = i;
        byte[] abyte0;
        if ((abyte0 = readRecordStore("420".concat(String.valueOf(scoreTableId)))) != null) {
            try {
                scoreIn = new ByteArrayInputStream(abyte0);
                scoreDataIn = new DataInputStream(scoreIn);
                for (int j = 0; j < scoreValues.length; j++) {
                    scoreValues[j] = scoreDataIn.readInt();
                }
                for (int j = 0; j < scoreNames.length; j++) {
                    scoreNames[j] = scoreDataIn.readUTF();
                }
                scoreIn = null;
                scoreDataIn = null;
                return true;
            } catch (Exception _ex) {
            }
            return true;
        }
        resetScoreTable(i);
        return false;
    }

    /**
     * Serialises the table in load order to record store "420" + scoreTableId; returns false when
     * no table is loaded or the write fails.
     */
    private static boolean saveScoreTable() {
        if (scoreTableId < 0) {
            return false;
        }
        boolean flag = false;
        try {
            scoreOut = new ByteArrayOutputStream();
            scoreDataOut = new DataOutputStream(scoreOut);
            for (int i = 0; i < scoreValues.length; i++) {
                scoreDataOut.writeInt(scoreValues[i]);
            }
            for (int i = 0; i < scoreNames.length; i++) {
                scoreDataOut.writeUTF(scoreNames[i]);
            }
            byte[] abyte0 = scoreOut.toByteArray();
            scoreOut = null;
            scoreDataOut = null;
            return writeRecordStore("420".concat(String.valueOf(scoreTableId)), abyte0);
        } catch (Exception _ex) {
        }
        return flag;
    }

    /**
     * Resets table 0 to its defaults, then puts scoreTableId back as it was.
     */
    private static void resetScores() {
        int saved = scoreTableId;
        for (int i = 0; i < 1; i++) {
            resetScoreTable(i);
        }
        scoreTableId = saved;
    }

    /**
     * Default rows: ranks 1 to 10, scores from 10000 down to 1000 in steps of 1000, names from
     * scoreName, id 0, the current time and empty notes. The table is saved afterwards.
     */
    private static void resetScoreTable(int i) {
        if (scoreValues == null) {
            scoreValues = new int[50];
            scoreNames = new String[20];
        }
        scoreTableId = i;
        for (int j = 0; j < 10; j++) {
            scoreValues[j + 10] = j + 1;
            scoreValues[j] = scoreValue(j);
            scoreValues[j + 20] = defaultScoreFlag();
            scoreNames[j] = scoreName(j);
            scoreValues[j + 40] = 0;
            scoreValues[j + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[j + 10] = "";
        }
        saveScoreTable();
    }

    /**
     * Seconds since the epoch, truncated to int.
     */
    private static int currentTime() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Each row becomes \024, the rank, a space, the name, \025 and the score. showText reads \024
     * as a left-aligned line and that first \025 as a column split, so the scores form a
     * right-aligned column.
     */
    private static String buildScoreText(int i) {
        if (scoreTableId != i) {
            loadScoreTable(i);
        }
        StringBuffer stringbuffer = new StringBuffer();
        for (int j = 0; j < 10; j++) {
            stringbuffer.append('\024');
            stringbuffer.append(scoreValues[j + 10]);
            stringbuffer.append(' ');
            stringbuffer.append(scoreNames[j]);
            stringbuffer.append('\025');
            stringbuffer.append(scoreValues[j]);
        }
        return stringbuffer.toString();
    }

    // Wraps text into lines; \024, \026 and \025 switch alignment, \025 also splits a line into two columns.
    private static void showText(int i, String s, int j, int k, boolean flag) {
        // With flag set, the arguments are kept so run can wrap the message again after the menus
        // have reused the line buffers.
        if (flag) {
            savedFont = i;
            savedText = s;
            savedWidth = j;
            savedHeight = k;
        }
        int index = 0;
        // lineStart is the index just before the current line's first character; each line is cut
        // as substring(lineStart + 1, lineEnd).
        int lineStart = -1;
        int lastSpace = -1;
        int style = 17;
        for (int j1 = 0; j1 < 100; j1++) {
            lineLeft[j1] = null;
            lineRight[j1] = null;
        }

        System.gc();
        wrapWidth = j;
        // Lines per page follow the box height: 93 px of text at a font height of 14 gives 6
        // lines.
        linesPerPage = k / getFontHeight(i);
        if (linesPerPage < 1)
            linesPerPage = 1;
        lineCount = 0;
        String leftText = null;
        int splitAt = -1;
        int hasText = 0;
        int lastCheck = (int) System.currentTimeMillis();
        textReady = false;
        for (; index < s.length(); index++) {
            // While no session has started, wrapping long text shows the loading box every 250 ms.
            if (!started && (int) (System.currentTimeMillis() - lastCheck) > 250) {
                showLoadingDialog();
                lastCheck = (int) System.currentTimeMillis();
            }
            int endLine = 1;
            int brokeWord = 0;
            int lineEnd = index;
            int newStyle = -1;
            char c1;
            // For "ab\ncd", the newline at index 2 ends the line "ab", and the last character
            // closes "cd".
            if ((c1 = s.charAt(index)) != '\n') {
                // Style codes: \024 left, \026 centred, \025 right, except that the first \025 on
                // a left-aligned line marks the column split and counts as a space.
                if (c1 == '\024') {
                    newStyle = 20;
                } else if (c1 == '\026') {
                    newStyle = 17;
                } else if (c1 == '\025') {
                    if (style == 20 && splitAt < 0) {
                        leftText = s.substring(lineStart + 1, index);
                        splitAt = index;
                        endLine = 0;
                        c1 = ' ';
                    } else {
                        newStyle = 24;
                    }
                } else {
                    hasText = 1;
                    endLine = 0;
                }
            }
            // A style code before any visible text applies to the current line and is dropped from
            // it; after text it ends the line there and applies to the next line.
            if (hasText == 0 && newStyle != -1) {
                style = newStyle;
                endLine = 0;
                newStyle = -1;
                lineStart++;
            } else if (endLine == 0 && textWidth(i, s.substring(lineStart + 1, index + 1)) >= wrapWidth) {
                endLine = 1;
                if (splitAt >= 0) {
                    lineEnd = splitAt;
                    splitAt = -1;
                    newStyle = 24;
                } else if (lastSpace != -1) {
                    lineEnd = lastSpace;
                } else {
                    lineEnd = index - 1;
                    brokeWord = 1;
                }
            }
            if (c1 == ' ')
                lastSpace = index;
            // The last character closes the final line.
            if (endLine == 0 && index == s.length() - 1) {
                endLine = 1;
                lineEnd = s.length();
            }
            if (endLine != 0) {
                // A split line keeps its left text and the text after the split, and is marked
                // with style -65535.
                if (splitAt >= 0) {
                    lineLeft[lineCount] = leftText;
                    lineRight[lineCount] = s.substring(splitAt + 1, lineEnd);
                    lineStyles[lineCount] = -65535;
                    splitAt = -1;
                } else {
                    lineLeft[lineCount] = s.substring(lineStart + 1, lineEnd);
                    lineStyles[lineCount] = style;
                }
                lineStart = lineEnd;
                index = lineEnd;
                // After a mid-word break, lineStart steps back one so the character left out of
                // this line starts the next.
                if (brokeWord != 0)
                    lineStart--;
                lineCount++;
                lastSpace = -1;
                hasText = 0;
                if (newStyle != -1)
                    style = newStyle;
            }
        }

        // Pages round up: 7 lines at 3 per page give 3 pages and lastScrollLine 4.
        pageCount = 0;
        while (pageCount * linesPerPage < lineCount)
            pageCount++;
        lastScrollLine = lineCount - linesPerPage;
        textReady = true;
        System.gc();
    }

    /**
     * Draws up to linesPerPage lines from line i1 in font i, one font height apart. Each line's
     * style picks its anchor and x: 17 centres at j + wrapWidth / 2, 20 starts at j and 24 ends at
     * j + wrapWidth. Split lines draw their left part at j and their right part right-aligned at j
     * + wrapWidth.
     */
    private static void drawTextPage(int i, int j, int k, int i1) {
        if (!textReady)
            return;
        for (int k1 = i1; k1 < i1 + linesPerPage && k1 < lineCount; k1++) {
            if (k1 < 0 || k1 >= 100)
                continue;
            int l = lineStyles[k1];
            int l1 = j;
            boolean flag = false;
            if (l == -65535) {
                l = 20;
                flag = true;
            }
            if ((l & 1) != 0) {
                l1 = j + (wrapWidth >> 1);
            }
            if ((l & 8) != 0) {
                l1 = j + wrapWidth;
            }
            drawText(i, lineLeft[k1], l1, k, l);
            if (flag)
                drawText(i, lineRight[k1], l1 + wrapWidth, k, 24);
            k += getFontHeight(i);
        }

    }

    /**
     * Turns seconds since 1970 into a date and a time of day. The day count is shifted to one
     * whose years start in March, then split into years of 1461 / 4 days and months of 153 / 5
     * days; months 10 and 11 of that count (January and February) roll into the next year. i = 0
     * traces to day 1, month 1, year 1970, and clockSeconds keeps the seconds into the day.
     */
    private static void splitDate(int i) {
        clockDay = i / 86400 + 718812;
        clockSeconds = i % 86400;
        clockDay += 730;
        clockDay -= 28;
        clockDay -= 31;
        clockYear = (clockDay * 4 + 3) / 1461;
        clockDay -= clockYear * 1461 / 4;
        clockMonth = (clockDay * 5 + 2) / 153;
        clockDay += 1 - (clockMonth * 153 + 2) / 5;
        int j = clockMonth / 10;
        clockMonth += 3 - 12 * j;
        clockYear += j;
    }

    private static void replaceDateField(int i, int j) {
        String s = "".concat(String.valueOf(j));
        dateText = replacePlaceholder(dateText, s, i);
    }

    /**
     * Fills %1 to %6 of s with year, month, day, hour, minute and second, without zero padding, so
     * 9:05 shows as 9 and 5.
     */
    private static String formatDate(String s) {
        dateText = s;
        replaceDateField(1, clockYear);
        replaceDateField(2, clockMonth);
        replaceDateField(3, clockDay);
        replaceDateField(4, clockSeconds / 3600);
        replaceDateField(5, clockSeconds / 60 % 60);
        replaceDateField(6, clockSeconds % 60);
        return dateText;
    }

    /**
     * Sets menu item states from the saved options. Items 22 and 23 (states at indexTable 217 and
     * 221) are greyed until group flags 3 and 4 are set, item 21 is always selectable and item 15
     * is greyed. Item 0 shows only while a saved level exists (state 2 hides it). Item 16's final
     * form comes from the last if: with a saved level it asks for confirmation before acting.
     */
    private static void applyOptions() {
        indexTable[217] = (short) (1 - options[3]);
        indexTable[221] = (short) (1 - options[4]);
        if (options[5] == 1) {
            setMenuItem(16, 3, 0);
        } else {
            setMenuItem(16, 1, 11);
        }

        indexTable[213] = 0;
        setMenuItem(16, 3, 0);
        indexTable[189] = 1;
        int j = 2;
        if (options[10] > 0)
            j = 0;
        indexTable[129] = (short) j;
        if (options[10] > 0)
            setMenuItem(16, 3, 1);
        else
            setMenuItem(16, 3, 0);
    }

    /**
     * Confirmation text for item 16 is strings[24]; other items get the generic strings[29] form
     * in tryAction.
     */
    private static String getConfirmText(int i) {
        if (i == 16)
            return strings[24];
        return null;
    }

    /**
     * Runs when the menus are first built: clears the intro's random sequence, stops sound and
     * applies the options to the menu items.
     */
    private static void reloadState() {
        randomSequence = null;
        stopPlayer();
        applyOptions();
    }

    private static void selectDifficulty(int i) {
        setDifficulty(i);
        gotoGame = true;
    }

    /**
     * Clears the best scores of the three groups; they are saved with the next saveOptions.
     */
    private static void clearStats() {
        options[6] = 0;
        options[7] = 0;
        options[8] = 0;
    }

    /**
     * Game actions from menu items: 17 and 18 pick difficulty 0 or 1 and start. 21 to 23 choose a
     * series group, opening difficulty menu 10 once that group's flag is set and otherwise
     * starting at difficulty 0. 16 starts a new run, and 0 continues the saved one at level
     * options[10] - 1. 10 resumes, showing strings[96] again if the race is counting down or
     * running. 11 ends the game.
     */
    private static void handleGameAction(int i) {
        // From now on the loading screen may show the racer showcase.
        showRacers = true;
        if (i == 17 || i == 18) {
            selectDifficulty(i - 17);
        }
        if (i == 11) {
            gotoGame = true;
            setGameOver();
        }
        if (i >= 21 && i <= 23) {
            int k = i - 21;
            options[11] = (byte) k;
            setGameMode(0, k);
            if (options[3 + k] == 1) {
                pushMenu(10);
            } else {
                selectDifficulty(0);
            }
        }
        if (i == 16) {
            continuing = false;
            setGameMode(1, 0);
            setDifficulty(0);
            gotoGame = true;
        }
        if (i == 0) {
            continuing = true;
            setGameMode(1, options[10] - 1);
            setDifficulty(0);
            gotoGame = true;
        }
        if (i == 10) {
            if (!messageActive && (gamePhase == 2 || gamePhase == 3))
                showMessage(strings[96], true, -1, -1);
            gotoGame = true;
        }
    }

    /**
     * Fills 1024 bytes with values 0 to 4, each different from the one before, for the intro's
     * sprite rows, then plays sound 0 once.
     */
    private static void makeRandomSequence() {
        randomSequence = new byte[1024];
        int l = -1;
        for (int k = 0; k < 1024; k++) {
            int i;
            // never repeat the previous value
            for (i = l; i == l; i = nextRandom() % 5)
                ;
            randomSequence[k] = (byte) i;
            l = i;
        }

        playSound(0, 1);
    }

    /**
     * Timeline in 2000 ms steps from the first call (introStart -1 means not started).
     * eventIndex is the step and x2000 the time within it. Step 14 queues the key that ends the
     * intro.
     */
    private static void drawIntro() {
        if (introStart == -1) {
            introStart = time;
        }
        int elapsed = time - introStart;
        // j and l are the y positions of the upper and lower sprite rows, i2 the centred sprite
        // (-1 for none) and i1 its x offset, k2 the face x (-65536 hides it), and l2 and j3 flags
        // for the text lines.
        int j = 44;
        int l = 160;
        int i1 = 0;
        int i2 = -1;
        int k2 = -65536;
        int l2 = 0;
        int j3 = 0;
        int eventIndex = elapsed / 2000;
        int x2000 = elapsed - 2000 * eventIndex;
        switch (eventIndex) {
            case 0:
            case 1:
                i2 = -1;
                break;

            case 2:
                i2 = 42;
                // Slides in from the right: (2000 - x2000) * 176 >> 10 is 343 px at the step's
                // start and 0 at its end.
                if ((i1 = (2000 - x2000) * 176 >> 10) < 0) {
                    i1 = 0;
                }
                break;

            case 3:
            case 4:
                i2 = 42;
                i1 = 0;
                break;

            case 5:
                i2 = 42;
                // Slides out to the left over the step; strings[75] appears after the step's first
                // second.
                i1 = -(x2000 * 176 >> 10);
                if (x2000 > 1000) {
                    j3 = 1;
                }
                break;

            case 6:
                j3 = 1;
                break;

            case 7:
                i2 = 41;
                i1 = (2000 - x2000) * 176 >> 10;
                break;

            case 8:
                i2 = 41;
                i1 = 0;
                break;

            case 9:
                i2 = 41;
                i1 = 0;
                break;

            case 10:
            case 11:
                // Over steps 10 and 11 the face enters from x -44, reaching 0 after 704 ms and
                // staying there.
                if ((k2 = (x2000 + 2000 * (eventIndex - 10) >> 4) - 44) > 0) {
                    k2 = 0;
                }
                i2 = 41;
                i1 = 0;
                break;

            case 12:
                k2 = 0;
                i2 = 41;
                i1 = -(x2000 * 176 >> 10);
                l2 = 1;
                break;

            case 13:
                // k2 grows with the square of time, from 0 to 335 over the step, and pushes the
                // two rows apart through l and j.
                k2 = x2000 * x2000 * 176 >> 21;
                break;

            case 14:
                instance.keyPressed(indexTable[4] - 30);
                return;

            default:
                break;
        }

        if (k2 > 0) {
            l = 160 + (k2 >> 2);
            j = 44 - (k2 >> 2);
        }

        // Gradient background in 15 bands; from step 2 on, only bands overlapping the space
        // between the rows are drawn.
        for (int j2 = 0; j2 < 15; j2++) {
            int j4 = j2 * 204 >> 4;
            int j5 = (j2 + 1) * 204 >> 4;
            if (eventIndex < 2 || j5 >= j && j4 <= l) {
                int j6 = blendColor(0xf60000, 0xa00000, j2 << 4);
                graphics.setColor(j6);
                graphics.fillRect(0, j4, 176, j5);
            }
        }

        int i3 = l;
        int k3 = j;
        int l3 = 3;
        // Each pass draws an upper row at y j scrolling left and a lower row at y l scrolling
        // right, in 37 px cells, then moves the rows 24 px further apart and one speed step
        // faster, until the lower row passes y 204.
        while (l < 204) {
            int j7 = -((elapsed * l3 >> 5) % 37);
            int k7 = -((Integer.MAX_VALUE - elapsed * l3 >> 5) % 37);
            int j6 = 100 + l3 * 51;
            int k6 = 100 + l3 * 171;
            int j8 = (elapsed * l3 >> 5) / 37 + j6;
            int k8 = (Integer.MAX_VALUE - elapsed * l3 >> 5) / 37 + k6;
            int l6 = k6 + 1813753;
            while (j7 < 176 || k7 < 176) {
                byte bt = 4;
                // In the upper row, cells more than 13 steps past the row's base take sprites 36
                // to 40 from randomSequence, cells 7 to 13 steps past it use sprite 40, and nearer
                // cells are skipped.
                if (j8 - j6 > 13) {
                    bt = randomSequence[j8 % 1024];
                }
                if (j8 - j6 > 6) {
                    drawSprite(36 + bt, j7, j, 36, 0);
                }

                byte bt2 = 4;
                if (k8 - l6 < -11) {
                    bt2 = randomSequence[k8 % 1024];
                }
                if (k8 - l6 < -5) {
                    drawSprite(36 + bt2, k7, l, 20, 0);
                }

                j7 += 37;
                k7 += 37;
                j8++;
                k8++;
            }

            l += 24;
            j -= 24;
            l3++;
        }
        int j9 = i3;
        int i5 = k3;
        if (k3 < 43) {
            i5 = 43;
        }
        graphics.setColor(0xff5020);
        // Three lines sweep in from opposite sides; line k is complete at 2000 + 1000k ms.
        for (int k4 = 0; k4 < 3; k4++) {
            int l4;
            if ((l4 = 1000 * (k4 + 2) - elapsed >> 3) < 0) {
                l4 = 0;
            }

            graphics.fillRect(0, i5 + (k4 + 1) * 3, 176 - l4, 1);
            graphics.fillRect(l4, j9 - (k4 + 1) * 3, 176 - l4, 1);
        }

        if (i2 != -1) {
            drawSprite(i2, 88 + i1, 102, 3, 0);
        }

        // A next change time more than a second ahead, such as one set from the race screen's
        // clock, is reset. Each change sets the next one 100 to 829 ms later and picks new face
        // and phone icons.
        if (nextFaceTime > elapsed + 1000) {
            nextFaceTime = 0;
        }
        if (elapsed > nextFaceTime) {
            nextFaceTime = elapsed + nextRandom() % 10 * (nextRandom() % 10) * (nextRandom() % 10) + 100;
            faceIcon = nextRandom() % 4;
            phoneIcon = nextRandom() % 4;
        }
        if (k2 != -65536) {
            drawSprite(15 + faceIcon, k2, j9 - 9, 36, 0);
        }
        graphics.setColor(0xffffff);
        int i10 = 102 - (getFontHeight(1024) >> 1);
        if (l2 != 0) {
            drawText(1024, strings[73], 110, i10 - getFontHeight(1024), 17);
            drawText(1024, strings[74], 110, i10 + getFontHeight(1024), 17);
        }
        if (j3 != 0) {
            drawText(1024, strings[75], 88, i10, 17);
        }
    }

    /**
     * Draws the backdrop, then the menu title while a game is started, or sprite 0 at the top
     * before one unless confirmation text is showing.
     */
    private static void drawBackground() {
        drawBackdrop();
        if (started) {
            graphics.setColor(0xffffff);
            drawText(1025, strings[menuTitle], 88, 12, 17);
        } else if (!showingText) {
            drawSprite(0, 88, 1, 17, 0);
        }
    }

    /**
     * Text under the level choice: strings[12 + i] with %1 set to group i's best score.
     */
    private static void updateSelection(int i) {
        byte byte0 = options[6 + i];
        String s = "".concat(String.valueOf(byte0));
        selectionText = replacePlaceholder(strings[12 + i], s, 1);
    }

    /**
     * strings[11] with %1 to %3 set to the three best scores and %4 to their sum.
     */
    private static String buildStatsText() {
        String as[] = new String[4];
        as[0] = "".concat(String.valueOf(options[6]));
        as[1] = "".concat(String.valueOf(options[7]));
        as[2] = "".concat(String.valueOf(options[8]));
        as[3] = "".concat(String.valueOf(options[6] + options[7] + options[8]));
        return formatString(strings[11], as);
    }

    /**
     * Level choice screen: the map with group menuIndex highlighted, its heading, and the
     * best-score text, or strings[16] when the group's item is not selectable, in which case the
     * select softkey is hidden.
     */
    private static void drawLevelMenu() {
        drawLevelSelect(menuIndex, -1);
        int i = 21 + menuIndex;
        short word0 = indexTable[127 + (i * 4 + 2)];
        graphics.setColor(0xffffff);
        drawText(1025, strings[15], 88, 12, 17);
        String s;
        if (word0 == 0) {
            s = selectionText;
        } else {
            s = strings[16];
        }
        int j;
        // (407 - 2h) / 2 is always above the limit 203 - 2h for a positive font height h, so the
        // text sits two lines above the bottom: h 12 gives 191, clamped to 179.
        if ((j = 203 - getFontHeight(1024) + 204 - getFontHeight(1024) >> 1) > 203 - getFontHeight(1024) - getFontHeight(1024)) {
            j = 203 - getFontHeight(1024) - getFontHeight(1024);
        }
        graphics.setColor(0xffa000);
        outlineColor = 0;
        drawText(1024, s, 88, j, 17);
        drawArrows(true, true);
        if (word0 == 0) {
            drawSoftkeys(3, 31);
        } else {
            drawSoftkeys(-1, 31);
        }
    }

    /**
     * Key handling for the level choice. A fixed six-key sequence entered here sets all three
     * group flags, flips cheatUnlocked and saves; any other key restarts the match. 131072 moves
     * to the next group and 131074 to the previous, wrapping over three groups.
     */
    private static void handleLevelMenuKey(int i) {
        int ai[] = {
                72, 65, 84, 85, 82, 65
        };
        if (i == ai[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex == ai.length) {
                options[3] = 1;
                options[4] = 1;
                options[5] = 1;
                applyOptions();
                cheatIndex = 0;
                cheatUnlocked = !cheatUnlocked;
                saveOptions();
            }
        } else {
            cheatIndex = 0;
        }
        int j = 0;
        if (keyMatches(i, 131072)) {
            j = 1;
        }
        if (keyMatches(i, 131074)) {
            j = -1;
        }
        if (j != 0) {
            menuIndex += j;
            if (menuIndex < 0)
                menuIndex = 2;
            if (menuIndex >= 3)
                menuIndex = 0;
            updateSelection(menuIndex);
        }
        // Select runs the group's item 21 + menuIndex only when its state is 0.
        if (keyMatches(i, 196612)) {
            int k = 21 + menuIndex;
            short word0;
            if ((word0 = indexTable[127 + (k * 4 + 2)]) == 0)
                handleAction(k, 1);
        }
        if (keyMatches(i, 9))
            handleAction(12, 1);
    }

    /**
     * Opens the level choice on the last group used, options[11].
     */
    private static void loadSelection() {
        menuIndex = options[11];
        updateSelection(menuIndex);
    }

    private static int absValue(int i) {
        if (i < 0)
            return -i;
        return i;
    }

    /**
     * Absolute value of a Random int, from a generator made on first use.
     */
    private static int nextRandom() {
        if (random == null)
            random = new Random();
        return absValue(random.nextInt());
    }

    /**
     * Loads the current level's two tile maps and the tile images. levelIndex % 9 picks one of
     * nine levels, three each from block resources b4, b3 and b2; each level takes 5600 bytes, two
     * 2800-byte maps of 140 x 20 tiles. Level 4, for example, reads b3 at 5600 and 8400.
     */
    private static void setupLevel() {
        // Together the two checks always unload group 5, since themeId cannot equal both 1 and 2,
        // so loadImageGroup below decodes the group afresh.
        if (themeId != 1)
            unloadImageGroup(5);
        if (themeId != 2)
            unloadImageGroup(5);
        switch (levelIndex % 9) {
            case 0:
                tileMap1 = loadByteBlock(4, 0, 2800, tileMap1);
                tileMap2 = loadByteBlock(4, 2800, 2800, tileMap2);
                break;
            case 1:
                tileMap1 = loadByteBlock(4, 5600, 2800, tileMap1);
                tileMap2 = loadByteBlock(4, 8400, 2800, tileMap2);
                break;
            case 2:
                tileMap1 = loadByteBlock(4, 11200, 2800, tileMap1);
                tileMap2 = loadByteBlock(4, 14000, 2800, tileMap2);
                break;
            case 3:
                tileMap1 = loadByteBlock(3, 0, 2800, tileMap1);
                tileMap2 = loadByteBlock(3, 2800, 2800, tileMap2);
                break;
            case 4:
                tileMap1 = loadByteBlock(3, 5600, 2800, tileMap1);
                tileMap2 = loadByteBlock(3, 8400, 2800, tileMap2);
                break;
            case 5:
                tileMap1 = loadByteBlock(3, 11200, 2800, tileMap1);
                tileMap2 = loadByteBlock(3, 14000, 2800, tileMap2);
                break;
            case 6:
                tileMap1 = loadByteBlock(2, 0, 2800, tileMap1);
                tileMap2 = loadByteBlock(2, 2800, 2800, tileMap2);
                break;
            case 7:
                tileMap1 = loadByteBlock(2, 5600, 2800, tileMap1);
                tileMap2 = loadByteBlock(2, 8400, 2800, tileMap2);
                break;
            case 8:
                tileMap1 = loadByteBlock(2, 11200, 2800, tileMap1);
                tileMap2 = loadByteBlock(2, 14000, 2800, tileMap2);
                break;
            default:
                break;
        }
        loadImageGroup(5);
        // Tile id t is drawn with image firstTileImage + t - 1.
        firstTileImage = 62;
    }

    /**
     * Tile id at column x and row y of the 140 x 20 map, with coordinates clamped to the edges:
     * tileAt(-3, 25) reads (0, 19).
     */
    private static int tileAt(int x, int y) {
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        if (x >= 140)
            x = 139;
        if (y >= 20)
            y = 19;
        return tileMap1[x + y * 140];
    }

    /**
     * The same clamped lookup in the flow map that computer racers steer by.
     */
    private static int flowAt(int x, int y) {
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        if (x >= 140)
            x = 139;
        if (y >= 20)
            y = 19;
        return tileMap2[x + y * 140];
    }

    /**
     * Draws the visible tiles; a tile is 256 world units and 32 px. The view's pixel offset within
     * a tile sets where the first column and row start, and adding 2097152, a multiple of 32,
     * keeps the remainder non-negative for views left of or above 0. viewX 300 gives pixel 37, so
     * drawing starts at x -5 with tile column 1.
     */
    private static void drawWorld() {
        int startPx = -(((viewX * 32 >> 8) + 2097152) % 32);
        int startPy = -(((viewY * 32 >> 8) + 2097152) % 32);
        int tileX = viewX >> 8;
        int tileY = viewY >> 8;
        // Rows stop at y 174, the bottom of the play area clip.
        for (int py = startPy; py <= 174; py += 32) {
            int tx = tileX;
            for (int px = startPx; px <= 176; px += 32) {
                int tile = tileAt(tx, tileY) - 1;
                drawSprite(firstTileImage + tile, px, py, 20, 0);
                tx++;
            }
            tileY++;
        }
    }

    // physicsState holds 18 blocks of 7 values, one per racer.
    private static void initPhysics() {
        if (!physicsReady) {
            physicsState = new int[126];
            wasCollided = new boolean[7];
            collided = new boolean[7];
            physicsReady = true;
        }
        // Block offsets: 0, 7 and 14 hold the crash drift x, drift y and height; 21 and 28
        // velocity; 35 and 42 position; 49 draw order; 56 the animation or state timer; 63 and 70
        // the last tile; 77 and 84 the checkpoint; 91 the state; 98 the finish place (-1 while
        // racing); 112 the previous x velocity; 119 power.
        for (int i = 0; i < 7; i++) {
            physicsState[49 + i] = i;
            physicsState[21 + i] = 0;
            physicsState[112 + i] = 0;
            physicsState[28 + i] = 0;
            // Racers start 4 tiles in from the left and 8 tiles down, plus their own startX and
            // startY offsets.
            physicsState[35 + i] = 1024 + startX[i];
            physicsState[42 + i] = 2048 + startY[i];
            physicsState[77 + i] = physicsState[35 + i];
            physicsState[84 + i] = physicsState[42 + i];
            physicsState[63 + i] = physicsState[35 + i] >> 8;
            physicsState[70 + i] = physicsState[42 + i] >> 8;
            physicsState[56 + i] = i << 8;
            physicsState[i] = 0;
            physicsState[7 + i] = 0;
            physicsState[14 + i] = 0;
            physicsState[91 + i] = 4;
            physicsState[105 + i] = i;
            physicsState[98 + i] = -1;
            collided[i] = false;
            wasCollided[i] = false;
            // Computer power drops 5 per racer index below 6, 6 more on difficulty 0, and 1.5 per
            // level below level 8: racer 6 on level 0 at difficulty 0 gets 110 - 0 - 6 - 12 - 5 =
            // 87. The player's power is fixed at 110.
            physicsState[119 + i] = 110 - (6 - i) * 5 - (1 - difficulty) * 6 - ((8 - levelIndex) * 3 >> 1) - 5;
        }
        physicsState[105] = 0;
        physicsState[119] = 110;
        lastImpactTime = 0;
        // Per animation sprite, an x, y shift that places sprite 43 relative to the racer sprite.
        spriteOffsets = loadByteBlock(1, 0, 34, (byte[]) null);
    }

    /**
     * Advances all racers in fixed 30 ms steps, then handles bumps, dust effects, finish places
     * and animation states. Racer 0 steers from held keys, and the others steer from the flow map.
     */
    private static void updatePhysics() {
        int steerX = 0;
        int steerY = 0;
        // Each of the keys 81, 79, 87 and 85 steers on both axes at once, alongside the key pairs
        // for single directions.
        if (isKeyDown(131093) || isKeyDown(81) || isKeyDown(79)) {
            steerY--;
        }
        if (isKeyDown(131095) || isKeyDown(87) || isKeyDown(85)) {
            steerY++;
        }
        if (isKeyDown(131089) || isKeyDown(81) || isKeyDown(87)) {
            steerX++;
        }
        if (isKeyDown(131091) || isKeyDown(79) || isKeyDown(85)) {
            steerX--;
        }
        for (int i = 0; i < 7; i++) {
            physicsState[112 + i] = physicsState[21 + i];
        }
        // The camera eases one eighth of the way per frame toward a lead in the steering
        // direction: with no sideways steering the target is -176, so from 0 it moves to -22.
        int targetX = (steerX - 1) * 176;
        int targetY = steerY * 204;
        cameraX = cameraX * 7 + targetX >> 3;
        cameraY = cameraY * 7 + targetY >> 3;
        physicsAccumulator += frameDelta;
        // Fixed 30 ms steps: a frameDelta of 70 on an empty accumulator runs two steps and keeps
        // 10 ms.
        while (physicsAccumulator > 30) {
            physicsAccumulator -= 30;
            for (int r = 0; r < 7; r++) {
                // Crashed racers (state 5) are skipped until they are put back on their
                // checkpoint.
                if (physicsState[91 + r] != 5) {
                    int tileY = physicsState[42 + r] >> 8;
                    int tileX = physicsState[35 + r] >> 8;
                    int aheadX = 0;
                    int aheadY = 0;
                    // Above half the top speed (8192 of 16384), computer racers look one tile
                    // ahead in that direction.
                    if (physicsState[21 + r] > 8192) {
                        aheadX = 1;
                    }
                    if (physicsState[21 + r] < -8192) {
                        aheadX = -1;
                    }
                    if (physicsState[28 + r] > 8192) {
                        aheadY = 1;
                    }
                    if (physicsState[28 + r] < -8192) {
                        aheadY = -1;
                    }
                    int nextX = tileX + aheadX;
                    int nextY = tileY + aheadY;
                    int tileType = tileTypes[tileAt(tileX, tileY)];
                    // Moving diagonally into a new tile crashes the racer when either corner tile
                    // it cut across is a wall (type 3).
                    if (tileX != physicsState[63 + r] && tileY != physicsState[70 + r]) {
                        int typeA = tileTypes[tileAt(tileX, physicsState[70 + r])];
                        int typeB = tileTypes[tileAt(physicsState[63 + r], tileY)];
                        if (typeA == 3 || typeB == 3) {
                            physicsState[91 + r] = 5;
                            physicsState[56 + r] = gameTicks;
                        }
                    } else if (tileType == 3) {
                        int vertical = 0;
                        int side = 1;
                        if (tileY > physicsState[70 + r]) {
                            vertical = 1;
                            side = 1;
                        } else if (tileY < physicsState[70 + r]) {
                            vertical = 1;
                            side = 0;
                        } else if (tileX > physicsState[63 + r]) {
                            vertical = 0;
                            side = 1;
                        } else if (tileX < physicsState[63 + r]) {
                            vertical = 0;
                            side = 0;
                        }
                        if (vertical == 0 && absValue(physicsState[21 + r]) < 10000) {
                            if (r == 0) {
                                spawnEffects(2, physicsState[35], physicsState[42], physicsState[21] * 3, physicsState[28] * 3);
                            }
                            physicsState[35 + r] = (physicsState[63 + r] << 8) + 20 + side * 215;
                            physicsState[21 + r] = 0;
                            tileX = physicsState[63 + r];
                        } else if (vertical == 1 && absValue(physicsState[28 + r]) < 10000) {
                            if (r == 0) {
                                spawnEffects(2, physicsState[35], physicsState[42], physicsState[21] * 3, physicsState[28] * 3);
                            }
                            physicsState[42 + r] = (physicsState[70 + r] << 8) + 20 + side * 215;
                            physicsState[28 + r] = 0;
                            tileY = physicsState[70 + r];
                        } else {
                            physicsState[91 + r] = 5;
                            physicsState[56 + r] = gameTicks;
                            if (r == 0) {
                                spawnEffects(6, physicsState[35], physicsState[42], physicsState[21] * 3, physicsState[28] * 3);
                            } else {
                                spawnEffects(4, physicsState[35 + r], physicsState[42 + r], physicsState[21 + r] * 3,
                                        physicsState[28 + r] * 3);
                            }
                        }
                    } else if (tileType == 1) {
                        // Type 1 tiles cap each velocity axis at 4096, a quarter of the top speed.
                        if (physicsState[21 + r] > 4096) {
                            physicsState[21 + r] = 4096;
                        }
                        if (physicsState[21 + r] < -4096) {
                            physicsState[21 + r] = -4096;
                        }
                        if (physicsState[28 + r] > 4096) {
                            physicsState[28 + r] = 4096;
                        }
                        if (physicsState[28 + r] < -4096) {
                            physicsState[28 + r] = -4096;
                        }
                    } else {
                        // On other tiles, a checkpoint is saved once the racer is over 512 units
                        // (two tiles) from the last one, measured as x distance plus y distance.
                        int moved;
                        if ((moved = absValue(physicsState[77 + r] - physicsState[35 + r])
                                + absValue(physicsState[84 + r] - physicsState[42 + r])) > 512) {
                            physicsState[77 + r] = physicsState[35 + r];
                            physicsState[84 + r] = physicsState[42 + r];
                        }
                    }
                    physicsState[63 + r] = tileX;
                    physicsState[70 + r] = tileY;
                    int dirX;
                    int dirY;
                    if (r == 0) {
                        dirX = steerX;
                        dirY = steerY;
                    } else {
                        // Flow values hold x in the low two bits and y in the next two, where 1
                        // means +1 and 2 means -1: flow 6 steers x -1, y +1. The current tile's
                        // flow is used when the next tile has none or is type 3 or 1.
                        int flow = flowAt(nextX, nextY);
                        int nextType = tileTypes[tileAt(nextX, nextY)];
                        if (flow < 1 || nextType == 3 || nextType == 1) {
                            flow = flowAt(tileX, tileY);
                        }
                        if ((dirX = flow % 4) == 2) {
                            dirX = -1;
                        }
                        if ((dirY = flow >> 2) == 2) {
                            dirY = -1;
                        }
                        // With no vertical flow, a vertical speed over 2048 is steered back toward
                        // zero.
                        if (dirY == 0) {
                            if (physicsState[28 + r] > 2048) {
                                dirY = -1;
                            } else if (physicsState[28 + r] < -2048) {
                                dirY = 1;
                            }
                        }
                        // Finished computer racers stop steering and coast to a halt.
                        if (physicsState[98 + r] != -1) {
                            dirX = 0;
                            dirY = 0;
                        }
                    }
                    int signX = 0;
                    if (physicsState[21 + r] > 0) {
                        signX = 1;
                    } else if (physicsState[21 + r] < 0) {
                        signX = -1;
                    }
                    int signY = 0;
                    if (physicsState[28 + r] > 0) {
                        signY = 1;
                    } else if (physicsState[28 + r] < 0) {
                        signY = -1;
                    }
                    // Acceleration comes from power; the x value is half the y value. When already
                    // moving the way it steers, it drops by that axis's speed/512.
                    int accelX = physicsState[119 + r] - 4 << 1;
                    if (signX == dirX) {
                        accelX -= absValue(physicsState[21 + r] >> 9);
                    }
                    if (accelX < 0) {
                        accelX = 0;
                    }
                    int accelY = physicsState[119 + r] - 4 << 2;
                    if (signY == dirY) {
                        accelY -= absValue(physicsState[28 + r] >> 9);
                    }
                    if (accelY < 0) {
                        accelY = 0;
                    }
                    if (r == 0) {
                        // The player's x velocity changes only while steering sideways, so letting
                        // go keeps the current x speed.
                        if (dirX != 0) {
                            physicsState[21] += dirX * accelX;
                            physicsState[21] -= (signX << 4) + (physicsState[21] >> 6);
                            if (signX == -1 && physicsState[21] > 0) {
                                physicsState[21] = 0;
                            }
                            if (signX == 1 && physicsState[21] < 0) {
                                physicsState[21] = 0;
                            }
                            if (physicsState[21] > 16384) {
                                physicsState[21] = 16384;
                            }
                            if (physicsState[21] < -16384) {
                                physicsState[21] = -16384;
                            }
                        }
                    } else {
                        // Computer racers always get push and drag on x. Drag removes 16 plus 1/64
                        // of the velocity each step; a velocity that crosses zero stops at 0, and
                        // speed is capped at 16384.
                        physicsState[21 + r] += dirX * accelX;
                        physicsState[21 + r] -= (signX << 4) + (physicsState[21 + r] >> 6);
                        if (signX == -1 && physicsState[21 + r] > 0) {
                            physicsState[21 + r] = 0;
                        }
                        if (signX == 1 && physicsState[21 + r] < 0) {
                            physicsState[21 + r] = 0;
                        }
                        if (physicsState[21 + r] > 16384) {
                            physicsState[21 + r] = 16384;
                        }
                        if (physicsState[21 + r] < -16384) {
                            physicsState[21 + r] = -16384;
                        }
                    }
                    physicsState[28 + r] += dirY * accelY;
                    physicsState[28 + r] -= (signY << 4) + (physicsState[28 + r] >> 6);
                    if (signY == -1 && physicsState[28 + r] > 0) {
                        physicsState[28 + r] = 0;
                    }
                    if (signY == 1 && physicsState[28 + r] < 0) {
                        physicsState[28 + r] = 0;
                    }
                    if (physicsState[28 + r] > 16384) {
                        physicsState[28 + r] = 16384;
                    }
                    if (physicsState[28 + r] < -16384) {
                        physicsState[28 + r] = -16384;
                    }
                    // Positions move by velocity / 512 per step, at most 32 units, an eighth of a
                    // tile.
                    physicsState[35 + r] += physicsState[21 + r] >> 9;
                    physicsState[42 + r] += physicsState[28 + r] >> 9;
                }
            }
            // Bumps: two racers that are not crashed and whose positions are under 160 units apart
            // in x and 96 in y are pushed 16 units apart on each axis.
            for (int a1 = 0; a1 < 7; a1++) {
                for (int b1 = a1 + 1; b1 < 7; b1++) {
                    if (physicsState[91 + a1] < 5 && physicsState[91 + b1] < 5
                            && absValue(physicsState[35 + a1] - physicsState[35 + b1]) < 160
                            && absValue(physicsState[42 + a1] - physicsState[42 + b1]) < 96) {
                        collided[a1] = true;
                        collided[b1] = true;
                        int ax1 = physicsState[35 + a1];
                        int ay1 = physicsState[42 + a1];
                        int bx1 = physicsState[35 + b1];
                        int by1 = physicsState[42 + b1];
                        if (ax1 < bx1) {
                            physicsState[35 + a1] -= 16;
                            physicsState[35 + b1] += 16;
                        } else {
                            physicsState[35 + a1] += 16;
                            physicsState[35 + b1] -= 16;
                        }
                        if (ay1 < by1) {
                            physicsState[42 + a1] -= 16;
                            physicsState[42 + b1] += 16;
                        } else {
                            physicsState[42 + a1] += 16;
                            physicsState[42 + b1] -= 16;
                        }
                        // Velocities change only on first contact, not while racers stay touching;
                        // bumps involving the player make effects at most every 300 ms.
                        if (!wasCollided[a1] && !wasCollided[b1]) {
                            if ((a1 == 0 || b1 == 0) && time - lastImpactTime > 300) {
                                lastImpactTime = time;
                                spawnEffects(4, physicsState[35], physicsState[42], physicsState[21] * 3,
                                        physicsState[28] * 3);
                            }
                            int avx = physicsState[21 + a1];
                            int avy = physicsState[28 + a1];
                            int bvx = physicsState[21 + b1];
                            int bvy = physicsState[28 + b1];
                            // Each racer's change is twice the velocity difference, scaled by a
                            // weight over 64 of 64 minus its power lead over the other (at least
                            // 8): powers 110 and 80 give weights 34 and 94, so the stronger racer
                            // is moved less.
                            int dax = (bvx << 1) - avx - physicsState[21 + a1];
                            int day = (bvy << 1) - avy - physicsState[28 + a1];
                            int dbx = (avx << 1) - bvx - physicsState[21 + b1];
                            int dby = (avy << 1) - bvy - physicsState[28 + b1];
                            int weightB;
                            int weightA = -(weightB = physicsState[119 + a1] - physicsState[119 + b1]);
                            weightA += 64;
                            weightB += 64;
                            if (weightA < 8) {
                                weightA = 8;
                            }
                            if (weightB < 8) {
                                weightB = 8;
                            }
                            physicsState[21 + a1] += dax * weightA >> 6;
                            physicsState[28 + a1] += day * weightA >> 6;
                            physicsState[21 + b1] += dbx * weightB >> 6;
                            physicsState[28 + b1] += dby * weightB >> 6;
                        }
                    }
                }
            }
        }
        // Dust near the player (under 1024 units away): a racer whose x velocity changed this
        // frame spawns an effect with a chance of about the change divided by 16 times frameDelta.
        for (int r = 0; r < 7; r++) {
            int distance = absValue(physicsState[35 + r] - physicsState[35])
                    + absValue(physicsState[42 + r] - physicsState[42]);
            int speedChange = absValue(physicsState[112 + r] - physicsState[21 + r]);
            if (distance < 1024 && speedChange > 0 && nextRandom() % ((frameDelta << 4) + 1) < speedChange) {
                spawnEffects(1, physicsState[35 + r], physicsState[42 + r], physicsState[21 + r], physicsState[28 + r]);
            }
            // Crossing x 34560 (tile 135) records the next finish place. With gameMode set,
            // options[10] is cleared once place 2 has been given.
            if (physicsState[98 + r] == -1 && physicsState[35 + r] > 34560) {
                physicsState[98 + r] = nextRank;
                nextRank++;
                if (gameMode != 0 && nextRank == 3) {
                    options[10] = 0;
                }
            }
        }
        for (int r = 0; r < 7; r++) {
            wasCollided[r] = collided[r];
            collided[r] = false;
            // Animation speed measure: x speed plus half the y speed.
            int speed = absValue(physicsState[21 + r]) + absValue(physicsState[28 + r] >> 1);
            // Crashed racers follow height since² / 16384 - since / 16, rising first (since 512
            // gives -16) and passing 18 about 1.3 s in, when effects spawn and the timer restarts;
            // 1000 ms after that the racer returns to its checkpoint, standing.
            if (physicsState[91 + r] == 5) {
                int since = gameTicks - physicsState[56 + r];
                if (physicsState[14 + r] > 18) {
                    if (gameTicks - physicsState[56 + r] > 1000) {
                        physicsState[35 + r] = physicsState[77 + r];
                        physicsState[42 + r] = physicsState[84 + r];
                        physicsState[63 + r] = physicsState[35 + r] >> 8;
                        physicsState[70 + r] = physicsState[42 + r] >> 8;
                        physicsState[91 + r] = 4;
                        physicsState[21 + r] = 0;
                        physicsState[28 + r] = 0;
                    }
                } else {
                    physicsState[14 + r] = (since * since >> 14) - (since >> 4);
                    physicsState[r] = physicsState[21 + r] * since * 3 >> 16;
                    physicsState[7 + r] = physicsState[28 + r] * since * 3 >> 16;
                    if (physicsState[14 + r] > 18) {
                        spawnEffects(6, physicsState[35 + r] + physicsState[r],
                                physicsState[42 + r] + physicsState[7 + r] - 128, physicsState[21 + r] * 3,
                                physicsState[28 + r] * 3);
                        spawnEffects(6, physicsState[35 + r] + physicsState[r],
                                physicsState[42 + r] + physicsState[7 + r] - 128, physicsState[21 + r] * 3,
                                physicsState[28 + r] * 3);
                        physicsState[56 + r] = gameTicks;
                    }
                }
            } else {
                physicsState[r] = 0;
                physicsState[7 + r] = 0;
                physicsState[14 + r] = 0;
                // Below speed 256, a racer that was moving restarts its timer, then shows state 0
                // for the first second, state 3 until 1.5 s and state 4 after that.
                if (speed < 256) {
                    if (physicsState[91 + r] == 1 || physicsState[91 + r] == 2) {
                        physicsState[56 + r] = gameTicks;
                    }
                    if (gameTicks - physicsState[56 + r] < 1000) {
                        physicsState[91 + r] = 0;
                    } else if (gameTicks - physicsState[56 + r] < 1500) {
                        physicsState[91 + r] = 3;
                    } else {
                        physicsState[91 + r] = 4;
                    }
                } else if (physicsState[91 + r] == 4) {
                    physicsState[91 + r] = 3;
                } else if (speed >= 10000 && physicsState[21 + r] >= 0) {
                    if (physicsState[91 + r] != 2) {
                        physicsState[56 + r] = 0;
                    }
                    physicsState[91 + r] = 2;
                    speed -= 5000;
                } else {
                    if (physicsState[91 + r] != 1) {
                        physicsState[56 + r] = 0;
                    }
                    physicsState[91 + r] = 1;
                }
                // The animation timer advances with speed, so faster racers cycle frames faster:
                // speed 8192 over 16 ms adds 24.
                physicsState[56 + r] += frameDelta * speed * 3 >> 14;
            }
            // Past 35840 (140 tiles), x wraps back to 0.
            if (physicsState[35 + r] > 35840) {
                physicsState[35 + r] = 0;
            }
        }
    }

    // Sorts the drawing order by vertical position.
    private static void sortByY() {
        for (int i = 0; i < 7; i++) {
            physicsState[49 + i] = i;
        }
        // Selection sort by ascending y, so racers lower on the screen come later and are drawn
        // over those above them.
        for (int i = 0; i < 7; i++) {
            int min = physicsState[42 + physicsState[49 + i]];
            int minIndex = i;
            for (int j = i + 1; j < 7; j++) {
                if (physicsState[42 + physicsState[49 + j]] < min) {
                    min = physicsState[42 + physicsState[49 + j]];
                    minIndex = j;
                }
            }
            if (minIndex != i) {
                int tmp = physicsState[49 + i];
                physicsState[49 + i] = physicsState[49 + minIndex];
                physicsState[49 + minIndex] = tmp;
            }
        }
    }

    /**
     * Draws the racers in sorted order. The state picks an animation frame (states 1 and 2 cycle
     * through seven frames from 3 and from 10, offset by racer index); animFrameIds maps the frame
     * to a sprite, and animOffsets and spriteOffsets shift its parts.
     */
    private static void drawSprites() {
        for (int i = 0; i < 7; i++) {
            int r = physicsState[49 + i];
            int frame = 0;
            switch (physicsState[91 + r]) {
                case 0:
                    frame = 0;
                    break;
                case 1:
                    frame = ((physicsState[56 + r] >> 7) + r) % 7 + 3;
                    break;
                case 2:
                    frame = ((physicsState[56 + r] >> 7) + r) % 7 + 10;
                    break;
                case 3:
                    frame = 1;
                    break;
                case 4:
                    frame = 2;
                    break;
                case 5:
                    frame = 0;
                    break;
                default:
                    break;
            }
            // World to screen: (x - viewX) * 32 / 256, so 256 units are 32 px; y is drawn 8 px
            // lower.
            int x = (physicsState[35 + r] - viewX) * 32 >> 8;
            int y = ((physicsState[42 + r] - viewY) * 32 >> 8) + 8;
            byte anim;
            int offset = (anim = animFrameIds[frame]) * 2;
            byte offsetX = animOffsets[offset];
            byte offsetY = animOffsets[offset + 1];
            int look = r;
            if (r > 6) {
                look = 6;
            }
            // While crashed, sprite 61 stays at the ground line, without the height [14].
            if (physicsState[91 + r] == 5) {
                drawSprite(61, x + (physicsState[r] * 32 >> 8),
                        y - offsetY + 2 + (physicsState[7 + r] * 32 >> 8) + 23, 33, 0);
            }
            // Computer racers with power 95 or more use sprites 59 and 60 and a 30 px y offset
            // instead.
            if (physicsState[119 + look] >= 95 && look != 0) {
                offsetY = 30;
                drawSprite(59 + anim % 2, x - 25, y, 36, 0);
            } else {
                drawSprite(19 + anim, x - offsetX, y, 36, 0);
                drawSprite(43, x - offsetX + spriteOffsets[offset],
                        y - getImageHeight(19 + anim) + spriteOffsets[offset + 1], 36, 0);
            }
            // High in a crash, sprite 14 (7 + 7) replaces the racer's own sprite 7 + look.
            if (physicsState[14 + r] > 18) {
                look = 7;
            }
            drawSprite(7 + look, x + (physicsState[r] * 32 >> 8),
                    y - offsetY + 2 + (physicsState[7 + r] * 32 >> 8) + physicsState[14 + r], 33, 0);
            // Sprite 58 marks the series leader 62 px higher.
            if (look == leader) {
                drawSprite(58, x + (physicsState[r] * 32 >> 8),
                        y - offsetY + 2 + (physicsState[7 + r] * 32 >> 8) + physicsState[14 + r] - 60 - 2, 33, 0);
            }
        }
    }

    /**
     * Fits 63 px standings rows between y 57 and the bottom area, then scrolls so the player's row
     * (racer 0) is the last row shown. With a font height of 12, two rows fit, and the player in
     * place 6 gives scrollPos 4.
     */
    private static void initScroll(int i) {
        int y = 57;
        int rows = 0;
        while (y < 203 - getFontHeight(0) - 60) {
            y += 63;
            rows++;
        }
        int last = 0;
        for (int j = 0; j < 7; j++) {
            int k;
            if (i == 0) {
                k = stageRanks[j];
            } else {
                k = rankOrder[j];
            }
            if (k == 0) {
                last = j;
            }
        }
        visibleRows = rows;
        scrollPos = last - visibleRows + 1;
        if (scrollPos < 0) {
            scrollPos = 0;
        }
    }

    /**
     * Moves the standings by i rows, clamped to 0 .. 7 - visibleRows.
     */
    private static void scroll(int i) {
        scrollPos += i;
        if (scrollPos < 0) {
            scrollPos = 0;
        }
        if (scrollPos >= 7 - visibleRows) {
            scrollPos = 7 - visibleRows;
        }
    }

    /**
     * Mixes each 8-bit channel as (from × (256 - amount) + to × amount) / 256: amount 0 gives from
     * and 128 the midpoint, so 0xf60000 and 0xa00000 at 128 give red 203 (0xcb0000).
     */
    private static int blendColor(int from, int to, int amount) {
        int inverse = 256 - amount;
        return ((from & 0xff) * inverse + (to & 0xff) * amount >> 8)
                + ((from >> 8 & 0xff) * inverse + (to >> 8 & 0xff) * amount >> 8 << 8)
                + ((from >> 16 & 0xff) * inverse + (to >> 16 & 0xff) * amount >> 8 << 16);
    }

    /**
     * Red gradient in 15 bands 12 or 13 px apart, each filled from its top far downward and
     * overdrawn by the next band, then three horizontal lines from y 46: white for the cup screen,
     * orange otherwise.
     */
    private static void drawBackdrop() {
        int top = 0xf60000;
        int bottom = 0xa00000;
        if (cupBackdrop) {
            top = 0xf60000;
            bottom = 0xa00000;
        }
        for (int i = 0; i < 15; i++) {
            int y1 = i * 204 >> 4;
            int y2 = (i + 1) * 204 >> 4;
            int color = blendColor(top, bottom, i << 4);
            graphics.setColor(color);
            graphics.fillRect(0, y1, 176, y2);
        }
        int y = 46;
        if (cupBackdrop) {
            graphics.setColor(0xffffff);
        } else {
            graphics.setColor(0xff5020);
        }
        for (int i = 0; i < 3; i++) {
            graphics.fillRect(0, y, 176, 1);
            y += 3;
        }
        // cupBackdrop is cleared on every call, so it must be set just before each use, as
        // drawStandings does.
        cupBackdrop = false;
    }

    /**
     * Draws the stage result (i 0) or the series totals (i 1) from scrollPos: place, racer sprite,
     * name strings[55 + racer] and points. The player's row blinks red, and the totals view adds
     * sprite 58 above first place.
     */
    private static void drawStandings(int i) {
        if (i == 1) {
            cupBackdrop = true;
        }
        drawBackdrop();
        graphics.setColor(0xffffff);
        String s;
        if (i == 1) {
            s = strings[46 + selectedLevel];
        } else {
            s = strings[97 + levelIndex % 9];
        }
        drawText(1025, s, 88, 12, 17);
        int row = scrollPos;
        int y = 57;
        int fontHeight = getFontHeight(1024);
        if (i == 1 && row == 0) {
            drawSprite(58, 45, 54, 33, 0);
        }
        while (y < 203 - getFontHeight(0) - 60 && row < 7) {
            int racer;
            if (i == 0) {
                racer = stageRanks[row];
            } else {
                racer = rankOrder[row];
            }
            String s2 = "".concat(String.valueOf(row + 1)).concat(".");
            int textTop = y + 60 - getFontHeight(1024);
            if (racer == 0 && blinkOn) {
                graphics.setColor(0xff1010);
                graphics.fillRect(0, y - 1, 176, 63);
            }
            graphics.setColor(0xffa000);
            outlineColor = 0;
            drawText(1024, s2, 2, textTop, 20);
            drawSprite(7 + racer, 15, y, 20, 0);
            int nameColor = 0xffa000;
            if (i == 1) {
                nameColor = 0xffffff;
            }
            graphics.setColor(nameColor);
            outlineColor = 0;
            drawText(1024, strings[55 + racer], 80, textTop, 20);
            int scoreX = 176 - fontHeight;
            int points;
            if (i == 0) {
                points = levelScores[stageIndex * 7 + racer];
            } else {
                points = levelScores[21 + racer];
            }
            String s3 = "".concat(String.valueOf(points));
            graphics.setColor(0xffffff);
            outlineColor = 0;
            drawText(1024, s3, scoreX, textTop, 17);
            row++;
            y += 63;
            graphics.setColor(0xf60000);
            if (i == 1) {
                graphics.setColor(0xe0e0e0);
            }
            graphics.fillRect(0, y - 2, 176, 1);
        }
        boolean flag = false;
        boolean flag1 = false;
        if (scrollPos > 0) {
            flag = true;
        }
        if (scrollPos < 7 - visibleRows) {
            flag1 = true;
        }
        drawArrows(flag, flag1);
    }

    /**
     * Nine points from mapPoints in three groups of three, joined within each group. A point of
     * group > 0 whose options[3+group-1] is 0 uses sprite 5.
     */
    private static void drawLevelSelect(int group, int markerLevel) {
        drawBackdrop();
        int lastX = 0;
        int lastY = 0;
        // step is the marker's position within the group: 0 on its first point, above 0 further
        // along, below 0 when the marker is outside the group or markerLevel is -1.
        int step = markerLevel - group * 3;
        for (int i = 0; i < 9; i++) {
            int x = mapPoints[i * 2] + 11;
            int y = mapPoints[i * 2 + 1] + 51;
            if (i < group * 3 + 3 && i >= group * 3) {
                graphics.setColor(0xffff00);
            } else {
                graphics.setColor(0x886666);
            }
            if (i % 3 != 0) {
                graphics.drawLine(x, y, lastX, lastY);
            }
            lastX = x;
            lastY = y;
        }
        for (int i = 0; i < 9; i++) {
            int kind = 0;
            short px = mapPoints[i * 2];
            short py = mapPoints[i * 2 + 1];
            if (i < group * 3 + 3 && i >= group * 3) {
                kind = 1;
            }
            // Sprite 1 + kind: 1 outside the group, 2 inside it, 3 for the marker on the group's
            // first point and 5 for a locked point.
            if (markerLevel == i && step == 0) {
                kind = 2;
            }
            if (group > 0 && options[3 + group - 1] == 0 && kind == 1) {
                kind = 4;
            }
            drawSprite(1 + kind, 11 + px, 51 + py, 3, 0);
        }
        // A marker past the group's first point slides from the previous point over 2048 ms.
        // markerLevel*2-2 stays in range, since step > 0 means markerLevel >= 1.
        if (step > 0) {
            if (markerLevel != lastMarker) {
                markerStart = time;
            }
            // At 1024 ms, progress and rest are both 1024, which places the marker halfway between
            // the two points; the sprite alternates 3 and 4 every 256 ms until it arrives.
            int progress = time - markerStart;
            int frame = (time >> 8) % 2;
            if (progress > 2048) {
                progress = 2048;
                frame = 0;
            }
            int rest = 2048 - progress;
            drawSprite(3 + frame, 11 + (mapPoints[markerLevel * 2] * progress + mapPoints[markerLevel * 2 - 2] * rest >> 11),
                    51 + (mapPoints[markerLevel * 2 + 1] * progress + mapPoints[markerLevel * 2 - 1] * rest >> 11), 3, 0);
            lastMarker = markerLevel;
            return;
        }
        lastMarker = -1;
    }

    /**
     * Fifteen effect slots, all marked free with time -65536.
     */
    private static void initEffects() {
        effectX = new int[15];
        effectY = new int[15];
        effectDX = new int[15];
        effectDY = new int[15];
        effectTime = new int[15];
        for (int i = 0; i < 15; i++) {
            effectTime[i] = -65536;
        }
    }

    // Returns a free slot, or the one started earliest.
    private static int findFreeEffect() {
        int found = 0;
        int earliest = Integer.MAX_VALUE;
        for (int i = 0; i < 15; i++) {
            int t;
            if ((t = effectTime[i]) == -65536) {
                return i;
            }
            if (t < earliest) {
                earliest = t;
                found = i;
            }
        }
        return found;
    }

    /**
     * Starts count effects (at most 15) spread about ±count × 16 units around (x, y), moving with
     * (dx, dy). Start times are 80 ms apart and begin 300 ms in the past, so the first ones show
     * at once and the rest follow; when slots run out, the oldest are reused.
     */
    private static void spawnEffects(int count, int x, int y, int dx, int dy) {
        if (count > 15) {
            count = 15;
        }
        int now = gameTicks;
        for (int i = 0; i < count; i++) {
            int slot = findFreeEffect();
            effectTime[slot] = now + i * 80 - 300;
            effectX[slot] = x + nextRandom() % (count * 32) - (count * 32 >> 1);
            effectY[slot] = y + nextRandom() % (count * 32) - (count * 32 >> 1);
            effectDX[slot] = dx;
            effectDY[slot] = dy;
        }
    }

    /**
     * Animates and draws the effects during paint. Each lives 1200 ms of race time, shows frame
     * |age - 600| / 200 capped at 2 (frame 2 at both ends, 0 mid-life), and drifts by its velocity
     * plus random jitter scaled by frameDelta. Positions snap to even pixels and shift by a
     * one-pixel pattern each frame.
     */
    private static void updateEffects() {
        int jitterY = frameCount & 1;
        int jitterX = frameCount >> 1 & 1;
        for (int i = 0; i < 15; i++) {
            int t;
            if ((t = effectTime[i]) != -65536) {
                int age;
                if ((age = gameTicks - t) > 1200) {
                    effectTime[i] = -65536;
                } else if (age > 0) {
                    int frame = absValue(age - 600) / 200;
                    int x = (effectX[i] - viewX) * 32 >> 8;
                    int y = (effectY[i] - viewY) * 32 >> 8;
                    effectX[i] += ((nextRandom() % 64 - 32 << 10) + effectDX[i]) * frameDelta >> 16;
                    effectY[i] += ((nextRandom() % 64 - 32 << 10) + effectDY[i]) * frameDelta >> 16;
                    if (frame > 2) {
                        frame = 2;
                    }
                    drawSprite(55 + frame, (x & 0xfffffffe) + jitterX, (y & 0xfffffffe) + jitterY, 3, 0);
                }
            }
        }
    }

    /**
     * Default scores: 10000 for row 0, down 1000 per row.
     */
    private static int scoreValue(int i) {
        return 10000 - 1000 * i;
    }

    /**
     * Default names: rows 0 to 6 take strings[61] down to strings[55], the racer names in reverse
     * order, and rows 7 to 9 take strings[52] to strings[54].
     */
    private static String scoreName(int i) {
        if (i < 7)
            return strings[61 - i];
        else
            return strings[52 + i - 7];
    }

    private static int defaultScoreFlag() {
        return -1;
    }

    private static void setGameMode(int i, int j) {
        gameMode = i;
        selectedLevel = j;
    }

    private static void setDifficulty(int i) {
        difficulty = i;
    }

    /**
     * tileTypes is indexed by the tile id from tileAt; ids not set here are type 0. Block b0
     * layout: startX 20 bytes at 0, startY 20 at 20, animFrameIds 17 at 40, animOffsets 34 at 57,
     * mapPoints 36 bytes (9 points) at 91.
     */
    private static void initGameData() {
        int[] table = new int[25];
        table[0] = 3;
        table[1] = 2;
        table[7] = 3;
        table[8] = 1;
        table[9] = 2;
        table[10] = 1;
        table[11] = 2;
        table[13] = 3;
        table[14] = 3;
        table[15] = 2;
        table[16] = 3;
        table[17] = 2;
        table[18] = 2;
        table[19] = 3;
        table[20] = 2;
        table[21] = 3;
        table[22] = 3;
        table[23] = 3;
        table[24] = 3;
        tileTypes = table;
        messageStaysUp = false;
        physicsReady = false;
        lastLoadingPaint = 0;
        lastHintTime = 0;
        hintLine = 0;
        hintPageLines = -1;
        cheatIndex = 0;
        cheatUnlocked = false;
        lastMarker = -1;
        markerStart = 0;
        cupBackdrop = false;
        introStart = -1;
        showRacers = false;
        stagePlaces = new int[28];
        levelScores = new int[28];
        stageRanks = new int[7];
        rankOrder = new int[7];
        // Effects, standings arrays and the fixed block b0 data are set up here; the level maps
        // stay null until setupLevel.
        initEffects();
        startX = loadShortBlock(0, 0, 20, (short[]) null);
        startY = loadShortBlock(0, 20, 20, (short[]) null);
        mapPoints = loadShortBlock(0, 91, 36, (short[]) null);
        animFrameIds = loadByteBlock(0, 40, 17, (byte[]) null);
        animOffsets = loadByteBlock(0, 57, 34, (byte[]) null);
        tileMap1 = null;
        tileMap2 = null;
    }

    /**
     * Starts a session: loads the race sound, images and strings, clears all stage places and
     * points, then sets up the first level for the mode.
     */
    private static void startLevel() {
        lastCountdownSecond = -1;
        faceIcon = 0;
        nextFaceTime = 0;
        phoneIcon = 0;
        gameOver = false;
        loadSound(1);
        loadImageGroup(4);
        loadImageGroup(2);
        // Palettes are freed after groups 4 and 2 are decoded; loadImageGroup reads them back when
        // setupLevel needs group 5.
        unloadPalettes();
        loadStrings(3);
        for (int i = 0; i < levelScores.length; i++) {
            stagePlaces[i] = 0;
            levelScores[i] = 0;
        }

        leader = -1;
        // gameMode 0: a three-stage series starting at level selectedLevel*3. Otherwise a run of
        // levels from selectedLevel, with the sessionId restored from options 12-15 or taken from
        // the clock.
        if (gameMode == 0) {
            themeId = selectedLevel + 1;
            stageIndex = 0;
            levelIndex = selectedLevel * 3;
            setupPhase();
        } else {
            if (continuing) {
                // Each session id byte was stored as value - 128 in a signed byte, and adding 128
                // restores it: stored -123 gives 5. + binds tighter than <<, and << tighter than
                // |.
                sessionId = options[12] + 128 << 24 | options[13] + 128 << 16 | options[14] + 128 << 8 | options[15] + 128;
            } else {
                sessionId = currentTime();
            }
            levelIndex = selectedLevel;
            // The theme follows blocks of nine levels: levels 0 to 8 give 2, 9 to 17 give 3 and 18
            // to 26 give 1.
            themeId = (1 + levelIndex / 9) % 3;
            themeId++;
            selectedLevel = 0;
            setupPhase();
            if (continuing) {
                showMessage(strings[96], true, -1, 2);
            } else {
                showMessage(strings[83], true, -1, 2);
            }
        }
        System.gc();
    }

    /**
     * Series mode opens on the level map (phase 1, paused). Otherwise the countdown starts at
     * once, and the level and sessionId are saved for continuing.
     */
    private static void setupPhase() {
        setupLevel();
        initPhysics();
        resetKeys();
        cameraX = 0;
        cameraY = 0;
        // Place 1 goes to the first racer to finish.
        nextRank = 1;
        // -1 makes updateGame take a fresh phase start time.
        phaseStart = -1;
        stopPlayer();
        if (gameMode == 0) {
            gamePhase = 1;
            paused = true;
        } else {
            gamePhase = 2;
            paused = false;
            options[10] = (byte) (levelIndex + 1);
            options[12] = (byte) ((sessionId >> 24) - 128);
            options[13] = (byte) ((sessionId >> 16 & 0xff) - 128);
            options[14] = (byte) ((sessionId >> 8 & 0xff) - 128);
            options[15] = (byte) ((sessionId & 0xff) - 128);
        }
        startTick = gameTicks;
        sortByY();
        messageTimeout = -1;
        messageActive = false;
        saveOptions();
    }

    private static void setGameOver() {
        gameOver = true;
    }

    private static void resetLevel() {
        releaseSound(1);
        unloadImageGroup(4);
        unloadImageGroup(2);
        unloadImageGroup(5);
        clearStrings(3);
    }

    private static void handleGameKey(int i) {
        if (messageStaysUp) {
            if (keyMatches(i, 262153)) {
                advanceMessage();
            }
            return;
        }
        if (gamePhase == 1) {
            if (keyMatches(i, 262153)) {
                messageNext = 2;
                advanceMessage();
            }
            return;
        }
        if (gamePhase == 5 || gamePhase == 6) {
            if (keyMatches(i, 131072)) {
                scroll(-1);
            }
            if (keyMatches(i, 131074)) {
                scroll(1);
            }
        }
        if (gamePhase == 5) {
            if (keyMatches(i, 262153)) {
                messageNext = 5;
                advanceMessage();
            }
            return;
        }
        if (gamePhase == 6) {
            if (keyMatches(i, 262153)) {
                if (stageIndex < 2) {
                    messageNext = 1;
                } else {
                    messageNext = 3;
                }
                advanceMessage();
            }
            return;
        }
        if (keyMatches(i, 131079)) {
            openGameMenu();
        }
    }

    private static void showMessage(String s, boolean flag, int j, int k) {
        showText(1, s, 132, 93, true);
        messageActive = true;
        messageStaysUp = flag;
        messageCounter = 0;
        messageTimeout = j;
        messageNext = k;
        int i = linesPerPage;
        if (lineCount < i) {
            i = lineCount;
        }
        messageHeight = boldFont.getHeight() * i + 12;
        messageY = 117 - messageHeight - 6;
        if (messageStaysUp) {
            paused = true;
            resetKeys();
        }
        messageStart = time;
    }

    private static void computeStageScores() {
        for (int i = 0; i < 7; i++) {
            if (physicsState[98 + i] == -1) {
                int j = 0;
                int k = 0;
                int l = physicsState[35 + i];
                for (int l2 = 0; l2 < 7; l2++) {
                    int l1;
                    if ((l1 = physicsState[98 + l2]) > j)
                        j = l1;
                    if (l1 == -1 && physicsState[35 + l2] > l)
                        k++;
                }

                physicsState[21 + i] = j + 1 + k;
            }
        }

        for (int i = 0; i < 7; i++) {
            int i1;
            if ((i1 = physicsState[98 + i]) == -1)
                i1 = physicsState[21 + i];
            stagePlaces[stageIndex * 7 + i] = i1;
            int j1 = (7 - i1) * (difficulty + 1);
            levelScores[stageIndex * 7 + i] = j1;
            stageRanks[i1 - 1] = i;
        }

        for (int i = 0; i < 7; i++) {
            int k1 = 0;
            for (int j2 = 0; j2 <= stageIndex; j2++)
                k1 += levelScores[j2 * 7 + i];

            levelScores[21 + i] = k1;
            stagePlaces[21 + i] = -1;
        }

        for (int i = 0; i < 7; i++) {
            int l1 = -1;
            int k2 = -1;
            for (int i3 = 0; i3 < 7; i3++) {
                int j3;
                if (stagePlaces[21 + i3] == -1 && (j3 = levelScores[21 + i3]) > l1) {
                    l1 = j3;
                    k2 = i3;
                }
            }

            stagePlaces[21 + k2] = i + 1;
            rankOrder[i] = k2;
        }
        leader = rankOrder[0];
    }

    private static void advanceMessage() {
        if (messageStaysUp) {
            messageCounter++;
            messageStart = time;
            if (messageCounter < pageCount) {
                return;
            }
            messageStaysUp = false;
            paused = false;
        }
        messageActive = false;
        switch (messageNext) {
            case 0:
                return;

            case 1:
                levelIndex++;
                if (gameMode == 0) {
                    stageIndex++;
                } else if (levelIndex % 9 == 0) {
                    themeId++;
                    if (themeId > 3) {
                        themeId = 1;
                    }
                }
                setupPhase();
                return;

            case 2:
                paused = false;
                gamePhase = 2;
                break;

            case 3:
                paused = false;
                setPendingMenu(9);
                gameOver = true;
                return;

            case 4:
                gamePhase = 5;
                paused = true;
                initScroll(0);
                return;

            case 5:
                gamePhase = 6;
                paused = true;
                initScroll(1);
                return;

            case 6:
                paused = false;
                setPendingMenu(5);
                gameOver = true;
                return;

            default:
                break;
        }
    }

    private static void drawMessageBox() {
        graphics.setColor(0xffffff);
        graphics.fillRect(11, messageY, 154, messageHeight);
        graphics.setColor(0);
        graphics.drawRect(11, messageY, 154, messageHeight);
        drawSprite(44, 40, messageY + messageHeight, 17, 0);
        drawTextPage(1, 22, messageY + 6, messageCounter * linesPerPage);
    }

    private static String rankLabel(int i) {
        switch (i) {
            case 1:
                return strings[79];

            case 2:
                return strings[80];

            case 3:
                return strings[81];
        }
        return strings[82];
    }

    private static boolean updateGame() {
        showContinue = false;
        if (gameOver) {
            applyOptions();
            return false;
        }
        if (gamePhase == 1) {
            showContinue = true;
        } else if (paused) {
            showContinue = true;
        }
        yieldRequested = true;
        if (messageActive && messageTimeout != -1 && time - messageStart > messageTimeout) {
            advanceMessage();
        }
        if (paused) {
            return true;
        }
        if (phaseStart != gamePhase) {
            phaseStartTime = gameTicks;
            phaseStart = gamePhase;
        }
        switch (gamePhase) {
            case 2:
                if (gameTicks - phaseStartTime > 4000) {
                    gamePhase = 3;
                }
                break;

            case 3:
                updatePhysics();
                sortByY();
                if (physicsState[98] != -1) {
                    if (gameMode == 0) {
                        computeStageScores();
                        if (physicsState[98] == 1) {
                            playSound(8, 1);
                        } else {
                            playSound(2, 1);
                        }
                        gamePhase = 4;
                        int l = stagePlaces[21];
                        int i1 = levelScores[21];
                        int j1 = 0;
                        if (physicsState[98] == 1) {
                            j1 = 1;
                        }
                        int k1 = 0;
                        if (l == 1) {
                            k1 = 1;
                        }
                        String as[];
                        (as = new String[3])[0] = "".concat(String.valueOf(physicsState[98]))
                                .concat(rankLabel(physicsState[98]));
                        as[1] = "".concat(String.valueOf(l)).concat(rankLabel(l));
                        as[2] = "".concat(String.valueOf(i1));
                        String s1;
                        if (stageIndex < 2) {
                            s1 = strings[86 + j1];
                        } else {
                            byte byte0 = options[3 + selectedLevel];
                            if (l == 1) {
                                if (selectedLevel < 2)
                                    options[11] = (byte) (selectedLevel + 1);
                                options[3 + selectedLevel] = 1;
                            }
                            if (options[6 + selectedLevel] < i1)
                                options[6 + selectedLevel] = (byte) i1;
                            saveOptions();
                            applyOptions();
                            if (k1 == 0)
                                s1 = strings[88 + j1];
                            else
                                s1 = strings[90 + selectedLevel + byte0 * 3];
                        }
                        String s2;
                        showMessage(s2 = formatString(s1, as), true, -1, 4);
                        break;
                    }
                    // Run score: level index 4 and place 2, for example, give 5000-200 plus 0-99.
                    // The sessionId is the score id, so one run keeps one table row.
                    int k2 = (levelIndex + 1) * 1000 - physicsState[98] * 100 + nextRandom() % 100;
                    gamePhase = 4;
                    String as1[];
                    (as1 = new String[3])[0] = "".concat(String.valueOf(levelIndex + 1));
                    as1[1] = "".concat(String.valueOf(physicsState[98])).concat(rankLabel(physicsState[98]));
                    as1[2] = "".concat(String.valueOf(k2));
                    insertScore(0, null, k2, 0, sessionId, null);
                    String s2;
                    if (physicsState[98] <= 3) {
                        showMessage(s2 = formatString(strings[84], as1), true, -1, 1);
                    } else {
                        showMessage(s2 = formatString(strings[85], as1), true, -1, 6);
                    }
                    if (physicsState[98] <= 3) {
                        playSound(8, 1);
                        break;
                    }
                    playSound(2, 1);
                }
                break;

            default:
                break;
        }
        viewX = physicsState[35] - 192 + physicsState[0] + cameraX;
        viewY = physicsState[42] + physicsState[7] - 920 + cameraY;
        int i2 = (gameTicks - startTick) / 1000;
        // Countdown messages at 0, 2 and 4 s; lastCountdownSecond makes each value fire once.
        if (lastCountdownSecond != i2 && i2 < 5) {
            if (i2 == 0) {
                showMessage(strings[76], false, 1000, 0);
                stopPlayer();
                playSound(1, 1);
            } else if (i2 == 2) {
                showMessage(strings[77], false, 1000, 0);
                playSound(1, 1);
            } else if (i2 == 4) {
                showMessage(strings[78], false, 1000, 0);
                playSound(5, 1);
            }
        }
        lastCountdownSecond = i2;
        return true;
    }

    private static void drawGame() {
        if (gamePhase == 1) {
            drawLevelSelect(selectedLevel, levelIndex);
            graphics.setColor(0xffffff);
            drawText(1025, strings[46 + selectedLevel], 88, 12, 17);
            graphics.setColor(0xffa000);
            drawText(1025, strings[106 + levelIndex % 9], 88, 204 - getFontHeight(1), 33);
            drawText(1025, strings[97 + levelIndex % 9], 88, 204 - getFontHeight(1) * 2, 33);
        } else if (gamePhase != 5 && gamePhase != 6) {
            setClip(0, 0, 176, 174);
            drawWorld();
            drawSprites();
            updateEffects();
            setClip(0, 0, 176, 204);
            graphics.setColor(0xffffff);
            if (nextFaceTime > time + 1000) {
                nextFaceTime = 0;
            }
            if (time > nextFaceTime) {
                nextFaceTime = time + nextRandom() % 10 * (nextRandom() % 10) * (nextRandom() % 10) + 100;
                faceIcon = nextRandom() % 4;
                phoneIcon = nextRandom() % 4;
            }
            drawSprite(45, 0, 204, 36, 0);
            drawSprite(15 + faceIcon, 0, 204, 36, 0);
            if (phoneIcon < 2) {
                drawSprite(46 + phoneIcon, 44, 204, 36, 0);
            }
            int i1 = 0;
            int k1 = physicsState[35];
            if (physicsState[98] == -1) {
                for (int j2 = 1; j2 < 7; j2++) {
                    if (physicsState[98 + j2] != -1 || physicsState[35 + j2] > k1)
                        i1++;
                }

            } else {
                i1 = physicsState[98] - 1;
            }
            drawSprite(48 + i1, 150, 189, 33, 0);
            if (messageActive) {
                drawMessageBox();
            }
        } else {
            drawStandings(gamePhase - 5);
        }
        if (showContinue && blinkOn) {
            drawSprite(6, 176, 204, 40, 0);
        }
    }

    /**
     * Loading screen: squares scroll 1 px every 64 ms with a 22 px period. The racer showcase is
     * drawn only when the wrapped text is its own (lastScrollLine 65536).
     */
    private static void drawLoadingScreen() {
        int i = time >> 6;
        drawBackdrop();
        graphics.setColor(0xff5020);
        for (int k = i % 22 - 11; k < 176; k += 22) {
            graphics.fillRect(k, 12 + ((getFontHeight(1) >> 1) - 5), 11, 11);
        }
        graphics.setColor(0xffffff);
        drawText(1025, strings[44], 88, 12, 17);
        graphics.setColor(0xffa000);
        if (showRacers && lastScrollLine == 65536) {
            drawText(1024, strings[55 + options[9] - 1], 88, 57, 17);
            int j = 57 + getFontHeight(1024);
            drawSprite(7 + options[9] - 1, 88, j, 17, 0);
            drawTextPage(1024, 5, 57 + getFontHeight(1024) + 60 + 12, hintLine);
        }
    }

    private static void updateLoadingScreen() {
        if (lastLoadingPaint > time) {
            lastLoadingPaint = -65536;
        }
        if (lastHintTime > time) {
            lastHintTime = -65536;
        }
        if (time - lastLoadingPaint > 200) {
            if (showRacers && (time - lastHintTime > 1200 + 700 * hintPageLines || lastScrollLine != 65536)) {
                hintLine += hintPageLines;
                if (lastScrollLine != 65536) {
                    hintLine = lineCount;
                }
                if (options[9] == -1 || hintLine >= lineCount) {
                    options[9]++;
                    if (options[9] >= 9) {
                        options[9] = 1;
                    }
                    hintLine = 0;
                    showText(1024, strings[63 + options[9] - 1], 165, 204 - (57 + getFontHeight(1024) + 60 + 12), true);
                    lastScrollLine = 65536;
                    hintPageLines = linesPerPage;
                }
                lastHintTime = time;
            }
            waitForPaint();
            lastLoadingPaint = time;
        }
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet gamemidlet) {
        super(false);
        host = gamemidlet;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
}
