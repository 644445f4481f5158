/*
 * Runs a full-screen MIDP racing game from one canvas class whose static fields hold all shared
 * state. run() works on its own thread: it advances the clock, dispatches queued keys, runs the
 * menu or race logic and then asks for a synchronous repaint. keyPressed and keyReleased only
 * record and queue events, and paint() draws only when that loop has asked for it. Resources come
 * from jar files named by letters and found through index tables of offsets, sizes and group
 * ranges; images are raw palette-indexed pixels turned into PNG bytes at load time. A table-driven
 * menu system, a word-wrapping text box, a seven-camel race in one flat int array and record-store
 * persistence sit on top.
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
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

public class MrGame extends GameCanvas implements Runnable
{
    /**
     * Four-byte PNG chunk type names, written into each chunk and fed into its CRC by p_chunk2png.
     */
    public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
    public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
    public static final byte[] CHUNK_tRNS = "tRNS".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    /**
     * Write position in p_pngtable while a PNG is built; p_pngsize takes its final value, which is
     * the length handed to Image.createImage.
     */
    public static int p_pngpos;
    public static int p_pngsize;
    /**
     * Shared buffer for both ends of image loading. loadImage reads the raw image into its tail,
     * and p_encodePngFromBuf writes the PNG from index 0 while still reading pixels further back,
     * so the output written so far must stay behind the read offset.
     */
    public static byte p_pngtable[] = new byte[30135];
    /**
     * Payload of the chunk being built; p_chunk2png copies its first len bytes. The IDAT loop puts
     * five header bytes before at most 4087 pixel bytes, so at most 4092 of the 4096 bytes are
     * used.
     */
    public static byte p_temptable[] = new byte[4096];
    /**
     * Running CRC-32 register; p_chunk2png starts it at -1 and stores it inverted.
     */
    public static int p_crc32_value;
    public static boolean p_gp_loaded = false;
    public static int[] p_crc_table;
    /**
     * RGB565 palettes from file "p", chosen by the palette byte in each image header; entry 0 of
     * each palette is never read from the file and is not turned into a colour.
     */
    public static short p_globalPalettes[][];
    /**
     * Set per image from bit 0x20 of its property byte. It makes loadImage double each pixel index
     * and makes p_encodePngFromBuf emit two colours per palette entry.
     */
    public static boolean pgfx_noisefilter;
    /**
     * One flag per sound group; sfx_loadGroup fills a group only once and sfx_unloadGroup clears
     * the flag.
     */
    public static boolean p_soundGroupLoaded[];
    /**
     * Sound id that is playing, or -1; sfx_stopAll only acts when this is not -1.
     */
    public static int sfx_currentindex;
    public static int sfx_currentpriority;
    /**
     * Raw MIDI files or tone sequences, each in the slot that p_indexTable2[46 + sound id] gives.
     */
    public static byte midisounds[][];
    // Listener attached to every MIDI player; it ignores all events
    public static PlayerListener p_playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object data) { }
    };
    public static Player lastSound;
    public static boolean p_soundSystemInited = false;
    /**
     * MIDP Font constants: face 0 is system and 64 proportional, style 0 plain and 1 bold, size 8
     * small, 0 medium and 16 large. p_getFont maps font ids 0, 1, 2 and 16 to these four.
     */
    public static Font hack_font_b1 = Font.getFont(0, 0, 8);
    public static Font hack_font_b2 = Font.getFont(64, 1, 0);
    public static Font hack_font_b3 = Font.getFont(64, 1, 16);
    public static Font hack_font_sm = Font.getFont(0, 0, 8);
    /**
     * Colour of the outline and drop shadow that gfx_drawString draws under text.
     */
    public static int p_bgColor;
    /**
     * Cache of the last font set by p_setFont: which font, in which frame and on which Graphics.
     */
    public static int p_fonts_activeFont = -1;
    public static int p_fonts_activeFrame = -1;
    public static Graphics p_fonts_activeGraphics = null;
    /**
     * Current clip rectangle. p_setSubClip narrows inside it and p_resumeClip restores it; the
     * default is the whole 240 by 299 screen.
     */
    public static int p_clip_x = 0;
    public static int p_clip_y = 0;
    public static int p_clip_width = 240;
    public static int p_clip_height = 299;
    public static Graphics3D p_g3d;
    /**
     * frameNum counts mrp_doTime calls. smoothtime is milliseconds since p_starttime, eased toward
     * real time. gametime grows only while a race is shown and not paused. timedelta is this
     * frame's smoothtime step.
     */
    public static int frameNum;
    public static int smoothtime;
    public static int gametime;
    public static int timedelta;
    public static boolean cursorBlink;
    public static int p_lastCursorBlink;
    public static boolean gametimePaused;
    public static int p_realtime;
    public static int p_lasttime;
    /**
     * Real-time stamps of the last four frames, oldest first, averaged into p_mspf.
     */
    public static int p_timebuffer[] = new int[4];
    public static int p_timebufferlen;
    public static int p_mspf;
    public static int p_starttime;
    /**
     * Seventeen persistent option bytes kept in record store "ropt". The code uses 0 for sound, 1
     * for vibration, 4 to 6 for cups won, 7 to 9 for best cup totals, 10 for the loading text
     * index, 11 for the continue level plus one, 12 for the last chosen cup and 13 to 16 for the
     * saved session number.
     */
    public static byte p_options[];
    /**
     * Index tables from file "i". They hold 96 bytes of image properties and sound types, 228
     * shorts of group ranges, key lists and menu records, and 110 ints of file offsets and sizes.
     */
    public static byte p_indexTable1[];
    public static short p_indexTable2[];
    public static int p_indexTable3[];
    /**
     * One slot per image id; each image group occupies a consecutive range of slots.
     */
    public static Image p_allImages[] = new Image[86];
    public static boolean mainTextLoaded;
    public static boolean p_mainGroupsLoaded;
    /**
     * p_lb_fillScreen makes the next forced paint draw the small loading box instead of
     * game_forcedPaint. p_loadingBoxCounter cycles that box's one to three dots.
     */
    public static boolean p_lb_fillScreen;
    public static int p_loadingBoxCounter;
    /**
     * The single open resource stream. data_openFile closes any previous one, so only one file can
     * be read at a time.
     */
    public static DataInputStream p_currentFile;
    public static String p_allTexts[] = new String[117];
    /**
     * Pending key events, as codes shifted by +30 with a flag telling whether each was a press.
     * p_keys holds the held state for each shifted code, covering raw codes -30 to 59.
     */
    public static int p_keyBuffer[] = new int[20];
    public static boolean p_keys[] = new boolean[90];
    public static boolean p_keyTypeBuffer[] = new boolean[20];
    public static int p_keyCounter = 0;
    public static boolean p_newKeyEvent;
    public static Graphics p_activeGraphics;
    /**
     * p_doPaint lets paint() draw only when the game loop asked for it; p_paintFinished turns true
     * once that paint has run.
     */
    public static boolean p_doPaint = false;
    public static boolean p_paintFinished;
    public static ByteArrayOutputStream p_be_byteStream;
    public static DataOutputStream p_be_dataStream;
    public static ByteArrayInputStream p_bd_byteStream;
    public static DataInputStream p_bd_dataStream;
    /**
     * p_inGame means a race session is loaded; p_gameDisplay means the race rather than a menu is
     * on screen. Both true means the race is showing, and p_inGame without p_gameDisplay means the
     * in-game menu is over a running session.
     */
    public static boolean p_inGame;
    public static boolean p_gameDisplay;
    /**
     * Set by mrg_forcePaintNow so that p_realPaint draws a loading screen instead of the menu or
     * race.
     */
    public static boolean p_forcedPaint;
    public static boolean p_paused;
    public static boolean repaintScreen;
    public static boolean repaintAll;
    public static S p_start;
    /**
     * The run loop continues while this is set; p_exitMrgame clears it.
     */
    public static Thread p_thread;
    public static MrGame p_mrgame;
    /**
     * Time of the last key press; the run loop compares it against 10 seconds before waiting on
     * p_batterySaver.
     */
    public static int p_lastUserActionTime;
    /**
     * Monitor the run loop waits on to save battery; keyPressed calls notifyAll on it.
     */
    public static Object p_batterySaver = new Object();
    public static boolean p_batterySaving;
    /**
     * Menu stack. p_rm_menuStack holds the menu ids of up to five levels and p_rm_pointerStack the
     * cursor of each covered level; p_rm_stackPos is the top, or -1 when empty.
     */
    public static int p_rm_stackPos;
    public static int p_rm_menuStack[] = new int[5];
    public static int p_rm_pointerStack[] = new int[5];
    public static int p_rm_currentMenuScroll;
    /**
     * Element ids of the listed entries of the current menu, with hidden ones left out;
     * p_rm_currentMenuLength counts them.
     */
    public static int p_rm_currentMenuElements[] = new int[8];
    public static int p_rm_currentMenuLength;
    public static int p_rm_currentMenuType;
    public static String p_rm_textboxText;
    /**
     * Menu ids that menu_start pushes on top of the start or in-game menu the next time it builds
     * it, then resets to -1.
     */
    public static int p_rm_specialStartMenu;
    public static int p_rm_specialIngameMenu;
    public static int p_rm_textboxCurrentLine;
    public static int p_rm_maxLines;
    public static int p_rm_cursorY;
    public static boolean p_rm_gotoGame;
    public static int p_confirmationPage;
    public static boolean p_rm_introMode;
    public static boolean p_rm_confirming;
    public static int p_rm_confirmElement;
    public static String p_rm_confirmText;
    public static int p_rm_currentMenuPointer;
    public static int p_rm_currentMenuTopic;
    public static boolean p_game_menuInited;
    public static boolean p_gameIntroInited;
    public static int hs_currentTable;
    /**
     * High-score table in memory. hs_data_int holds five blocks of ten ints (score, shown
     * position, score type, time in seconds, entry id); hs_data_string holds two blocks of ten
     * (name, comment).
     */
    public static String hs_data_string[];
    public static int hs_data_int[];
    /**
     * Results of the last p_tb_make: lines per page, line count, page count, and the last first
     * line that still fills a page, which is negative when the text fits.
     */
    public static int tb_maxLines;
    public static int tb_numLines;
    public static int tb_numPages;
    public static int tb_lScrollLine;
    /**
     * Alignment anchor of each line; -65535 marks a two-column line whose right part is in
     * tb_lines_right.
     */
    public static int tb_aligns[] = new int[100];
    public static String tb_lines[] = new String[100];
    public static String tb_lines_right[] = new String[100];
    public static boolean tb_loadFinished;
    public static int tb_maxwidth;
    /**
     * Arguments of the last p_tb_make call made with dobackup, so the run loop can rebuild that
     * text box when a race resumes from the menu.
     */
    public static int p_tbBackupWidth;
    public static int p_tbBackupHeight;
    public static int p_tbBackupFont;
    public static String p_tbBackupString;
    /**
     * Output of p_cal_setTime: seconds of the day, day of the month, month 1 to 12, and year.
     */
    public static int p_cal_secs;
    public static int p_cal_day;
    public static int p_cal_month;
    public static int p_cal_year;
    public static String p_cal_tmpstr;
    /**
     * Time zone offset in seconds, -1 until hs_addScore first computes it.
     */
    public static int p_cal_timezoneTemp;
    public static boolean exitGame;
    /**
     * Milliseconds not yet used up by race_logic's fixed 30 ms steps.
     */
    public static int delta_leftover;
    /**
     * Race phase: 1 map, 2 countdown, 3 racing, 4 result box, 5 race scoreboard, 6 cup scoreboard.
     * race_last_status lets game_logic notice when the phase changed.
     */
    public static int race_status;
    public static int race_last_status;
    public static int race_status_timer;
    public static int countdown_timer;
    /**
     * Next place to hand out at the finish line, starting at 1.
     */
    public static byte current_placing;
    /**
     * level_num is the track index, and its remainder by 9 picks the map. cup_level is the race
     * within a cup, from 0 to 2.
     */
    public static int level_num;
    public static int cup_level;
    public static int session_number;
    /**
     * Seven-wide blocks. cup_placings and cup_scores hold three races at cup_level*7 + camel and
     * totals at 21 + camel; race_positions and cup_positions list camel ids by place.
     */
    public static int cup_placings[];
    public static int cup_positions[];
    public static int race_positions[];
    public static int cup_scores[];
    /**
     * Camera offsets that ease toward the steering direction and are added to the view position.
     */
    public static int cameramovex;
    public static int cameramovey;
    /**
     * Random choice of which of images 15 to 18 and 46 to 47 are drawn, renewed whenever alitime
     * passes.
     */
    public static int alinum;
    public static int alitime;
    public static int alihandy;
    public static int camel_lpos;
    /**
     * gamemode 0 is a three-race cup; any other value is a run of single races with high scores
     * and a continue point. In mode 1, cup carries the start level until game_start copies it into
     * level_num.
     */
    public static int gamemode;
    public static int cup;
    public static int difficulty_level;
    /**
     * Message box state: shown, waiting for a key, current page, time it opened, position and
     * height, the action ali_action runs when it closes, and its timeout in ms or -1.
     */
    public static boolean alibox_on;
    public static boolean alibox_key;
    public static int alibox_page;
    public static int alibox_starttime;
    public static int alibox_y;
    public static int alibox_height;
    public static int alibox_action;
    public static int alibox_timeout;
    /**
     * Camel id leading the cup totals, whose rider gets the extra image 58; -1 before any result.
     */
    public static int derleader;
    /**
     * 1024 random road piece numbers from 0 to 4 for the intro, no two neighbours equal.
     */
    public static byte intro_randtable[];
    public static boolean show_loading_guys;
    public static boolean camel_continueGame;
    public static int introtimestart;
    public static String cupscoretext;
    /**
     * How many keys of the fixed sequence in rmi_gameMenu_keyPressed were typed in a row.
     */
    public static int opencode_pos;
    public static boolean secretdone;
    public static Random rand_randomi;
    /**
     * Table mapping each of the 17 animation frames to an image, plus each image's rider sit
     * offset and horn offset as x,y byte pairs.
     */
    public static byte kameli_animaatiot[];
    public static byte camel_sitpos[];
    /**
     * Two 140 by 20 byte grids of the current level: tile numbers, and route directions for
     * computer camels.
     */
    public static byte trackdata[];
    public static byte routedata[];
    /**
     * View position in map units, with 256 units per tile and 48 screen pixels per tile.
     */
    public static int globalxpos;
    public static int globalypos;
    public static int firsttile_index;
    /**
     * Start offsets of the camels, added to tile 4 in x and tile 8 in y.
     */
    public static short cxpo[];
    public static short cypo[];
    public static int tileset;
    /**
     * Seven camels times 18 fields, with field f of camel i at f*7 + i. Fields: 0 and 1 fall
     * offset, 2 fall height, 3 and 4 speed, 5 and 6 position, 7 draw order after sort_objects, 8
     * animation or fall timer, 9 and 10 last tile, 11 and 12 last safe position, 13 animation
     * state, 14 finish place or -1, 15 camel index, 16 previous x speed, 17 strength.
     */
    public static int cameldatas[];
    /**
     * Contact flags for the current ticks and for the previous frame; a push plays effects and
     * exchanges speed only on the first frame of a contact.
     */
    public static boolean camelColl[];
    public static boolean camelLColl[];
    public static boolean cameltables;
    public static int lastpushsound;
    public static byte camel_hornPos[];
    /**
     * First shown row of the scoreboard, and how many 53-pixel rows fit.
     */
    public static int scoreboard_scroll_i;
    public static int scoreboard_numlines;
    public static boolean cupscorebg;
    /**
     * x,y pairs of the nine cities on the world map, three per cup.
     */
    public static short citycoordinates[];
    public static int lworldmaplevel;
    public static int worldmaptime;
    /**
     * Fifteen dust particles with position, drift speed and start time; a start time of -65536
     * marks a free slot.
     */
    public static int dpart_x[];
    public static int dpart_y[];
    public static int dpart_xs[];
    public static int dpart_ys[];
    public static int dpart_t[];
    public static int lcountdown;
    public static boolean showcontinue;
    /**
     * Behaviour class of each tile number. The race treats 3 as tiles that stop or drop a camel, 1
     * as tiles that cap speed at 4096, and any other value as ground that records a safe position.
     */
    public static int tiletypetable[];
    /**
     * Loading screen pacing: time of the last repaint, time of the last page turn, first shown
     * line, and lines per page of the rotating loading text.
     */
    public static int lastLoadingTime;
    public static int lastUpdateTime;
    public static int load_line;
    public static int load_maxlines;

    /**
     * Builds the 256-entry table for the reflected CRC-32 polynomial 0xEDB88320 that PNG chunks
     * use; each entry is the CRC of one byte value after eight shift steps.
     */
    public static void p_make_crc_table() {
        p_crc_table = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0)
                    c = 0xEDB88320 ^ (c >>> 1);
                else
                    c >>>= 1;
            }
            p_crc_table[n] = c;
        }
    }

    /**
     * Feeds len bytes into p_crc32_value with one table lookup per byte, building the table first
     * if needed; the caller sets the start value and inverts the result.
     */
    public static void p_update_crc32(byte buf[], int len) {
        if (p_crc_table == null)
            p_make_crc_table();
        for (int n = 0; n < len; n++)
            p_crc32_value = p_crc_table[(p_crc32_value ^ buf[n]) & 0xff] ^ (p_crc32_value >>> 8);
    }

    /**
     * Stores num big-endian in p_temptable at pos; for example 300 becomes 0, 0, 1, 44.
     */
    public static void p_int2table(int pos, int num) {
        p_temptable[pos] = (byte) (num >>> 24);
        p_temptable[pos + 1] = (byte) ((num >>> 16) & 0xff);
        p_temptable[pos + 2] = (byte) ((num >>> 8) & 0xff);
        p_temptable[pos + 3] = (byte) (num & 0xff);
    }

    public static void p_bytea2png(byte arr[], int len) {
        for (int n = 0; n < len; n++)
            p_pngtable[p_pngpos++] = arr[n];
    }

    public static void p_int2png(int num) {
        p_pngtable[p_pngpos++] = (byte) (num >>> 24);
        p_pngtable[p_pngpos++] = (byte) (num >>> 16);
        p_pngtable[p_pngpos++] = (byte) (num >>> 8);
        p_pngtable[p_pngpos++] = (byte) num;
    }

    /**
     * Emits one PNG chunk from the first len bytes of p_temptable: length, type, data, then a
     * CRC-32 over type and data, started at -1 and inverted at the end as PNG requires.
     */
    public static void p_chunk2png(byte name[], int len) {
        p_crc32_value = -1;
        p_int2png(len);
        p_bytea2png(name, 4);
        p_bytea2png(p_temptable, len);
        p_update_crc32(name, 4);
        p_update_crc32(p_temptable, len);
        p_int2png(p_crc32_value ^ -1);
    }

    /**
     * Wraps the raw image at offset (width and height shorts, a palette byte, then one palette
     * index per pixel) into an 8-bit indexed PNG in p_pngtable. It uses uncompressed deflate
     * blocks, so no compressor is needed. It returns the offset just past the pixels and sets
     * p_pngsize to the PNG length.
     */
    public static int p_encodePngFromBuf(int offset) throws Exception {
        p_pngpos = 0;
        // PNG signature
        p_bytea2png(new byte[] {
            -119, 80, 78, 71, 13, 10, 26, 10
        }, 8);
        // The palette byte is read as unsigned, so values 0 to 255 index p_globalPalettes.
        int width = p_readShort(offset);
        offset += 2;
        int height = p_readShort(offset);
        offset += 2;
        int palindex = p_pngtable[offset++];
        if (palindex < 0)
            palindex += 256;
        p_int2table(0, width);
        p_int2table(4, height);
        // IHDR: bit depth 8, colour type 3 (palette), default compression and filter, no
        // interlace.
        p_temptable[8] = 8;
        p_temptable[9] = 3;
        p_temptable[10] = 0;
        p_temptable[11] = 0;
        p_temptable[12] = 0;
        p_chunk2png(CHUNK_IHDR, 13);
        // RGB565 palette entries expanded to RGB888
        for (int n = 1; n < p_globalPalettes[palindex].length; n++) {
            int col = p_globalPalettes[palindex][n];
            if (!pgfx_noisefilter) {
                // Each 5- or 6-bit channel is widened by repeating its top bits, so 31 becomes 248
                // + 7 = 255 and 63 becomes 252 + 3 = 255. Entry n goes to byte n*3, which leaves
                // bytes 0 to 2 as they were written for IHDR.
                int tmp = col >> 11 & 0x1f;
                p_temptable[n * 3] = (byte) ((tmp << 3) + (tmp >> 2));
                tmp = col >> 5 & 0x3f;
                p_temptable[n * 3 + 1] = (byte) ((tmp << 2) + (tmp >> 4));
                tmp = col & 0x1f;
                p_temptable[n * 3 + 2] = (byte) ((tmp << 3) + (tmp >> 2));
            } else {
                // With the noise filter each palette entry becomes two colours, at indices 2n and
                // 2n+1: the normal colour and a darker one. A 5-bit channel of 31 gives 31*14>>1 =
                // 217 instead of 255. loadImage picks between the two with a random low bit.
                int tmp = col >> 11 & 0x1f;
                p_temptable[n * 6] = (byte) ((tmp << 3) + (tmp >> 2));
                tmp = col >> 5 & 0x3f;
                p_temptable[n * 6 + 1] = (byte) ((tmp << 2) + (tmp >> 4));
                tmp = col & 0x1f;
                p_temptable[n * 6 + 2] = (byte) ((tmp << 3) + (tmp >> 2));
                p_temptable[n * 6 + 3] = (byte) (((((col >> 11) & 0x1f) * 14) >> 1));
                p_temptable[n * 6 + 4] = (byte) (((((col >> 5) & 0x3f) * 14) >> 2));
                p_temptable[n * 6 + 5] = (byte) ((((col & 0x1f) * 14) >> 1));
            }
        }
        if (pgfx_noisefilter)
            p_chunk2png(CHUNK_PLTE, p_globalPalettes[palindex].length * 6 + 6);
        else
            p_chunk2png(CHUNK_PLTE, p_globalPalettes[palindex].length * 3 + 3);
        // One transparency byte for palette index 0. p_temptable[0] still holds the top byte of
        // the width from IHDR, which is 0 because the width came from a 16-bit read, so index 0 is
        // fully transparent.
        p_chunk2png(CHUNK_tRNS, 1);
        // zlib header
        p_temptable[0] = 120;
        p_temptable[1] = -38;
        p_chunk2png(CHUNK_IDAT, 2);
        // Adler-32 sums over the uncompressed scanlines
        int s1 = 1;
        int s2 = 0;
        // Each row is a filter byte plus width pixels; for example 10 by 3 pixels give 33 bytes.
        int len = height * (width + 1);
        int k = 0;
        do {
            int tmplen = len;
            // Caps a stored block at 4087 bytes so the block and its 5-byte header fit in
            // p_temptable.
            if (tmplen > 4087)
                tmplen = 4087;
            len -= tmplen;
            for (int n = 0; n < tmplen; n++) {
                int data = 0;
                // The first byte of every row (k a multiple of width+1) is filter type 0 and is
                // not taken from the source.
                if (k % (width + 1) != 0) {
                    data = p_pngtable[offset];
                    offset++;
                }
                k++;
                p_temptable[n + 5] = (byte) data;
                int tmpdata = data;
                if (tmpdata < 0)
                    tmpdata += 256;
                // Both sums cover every uncompressed byte, filter bytes included, and are kept
                // modulo 65521.
                s1 += tmpdata;
                s2 += s1;
                s1 %= 65521;
                s2 %= 65521;
            }
            // stored (uncompressed) deflate block header
            if (len == 0)
                p_temptable[0] = 1;
            else
                p_temptable[0] = 0;
            // LEN and its one's complement NLEN, little-endian as deflate stores them; byte 0 has
            // the final-block bit set only on the last block.
            p_temptable[1] = (byte) (tmplen & 0xff);
            p_temptable[2] = (byte) ((tmplen >>> 8) & 0xff);
            p_temptable[3] = (byte) (65535 - tmplen & 0xff);
            p_temptable[4] = (byte) (65535 - tmplen >>> 8 & 0xff);
            p_chunk2png(CHUNK_IDAT, tmplen + 5);
        } while (len > 0);
        // Adler-32 trailer, big-endian, with s2 in the high half.
        p_int2table(0, s1 + (s2 << 16));
        p_chunk2png(CHUNK_IDAT, 4);
        p_chunk2png(CHUNK_IEND, 0);
        p_pngsize = p_pngpos;
        return offset;
    }

    /**
     * Finds the first place the four-byte chunk type appears in the built PNG and returns the
     * offset of the length field four bytes before it, or -1 if it is absent.
     */
    public static int p_findChunk(byte name[]) {
        for (int n = 0; n < p_pngsize - 3; n++) {
            int k;
            for (k = 0; k < 4 && name[k] == p_pngtable[n + k]; k++);
            if (k == 4)
                return n - 4;
        }

        return -1;
    }

    /**
     * Reads a big-endian unsigned 32-bit value from p_pngtable. Each byte is made unsigned first
     * so that it adds without sign extension.
     */
    public static int p_readInt(int n) {
        int n1 = p_pngtable[n];
        int n2 = p_pngtable[n + 1];
        int n3 = p_pngtable[n + 2];
        int n4 = p_pngtable[n + 3];
        if (n1 < 0)
            n1 += 256;
        if (n2 < 0)
            n2 += 256;
        if (n3 < 0)
            n3 += 256;
        if (n4 < 0)
            n4 += 256;
        return (n1 << 24) + (n2 << 16) + (n3 << 8) + n4;
    }

    /**
     * Big-endian unsigned 16-bit read from p_pngtable; for example bytes 1 and 44 give 300.
     */
    public static int p_readShort(int n) {
        int n1 = p_pngtable[n];
        int n2 = p_pngtable[n + 1];
        if (n1 < 0)
            n1 += 256;
        if (n2 < 0)
            n2 += 256;
        return (n1 << 8) + n2;
    }

    /**
     * Loads all palettes from file "p" once: a count byte, then for each palette a length byte k
     * followed by k-1 shorts stored from index 1. A read error leaves p_gp_loaded false, so a
     * later call tries again. The stream stays open until the next data_openFile closes it.
     */
    public static void p_loadGlobalPalettes() {
        if (p_gp_loaded)
            return;
        try {
            data_openFile("p", 0L);
            int n = p_currentFile.readByte();
            if (n < 0)
                n += 256;
            p_globalPalettes = new short[n][];
            for (int i = 0; i < n; i++) {
                int k = p_currentFile.readByte();
                if (k < 0)
                    k += 256;
                p_globalPalettes[i] = new short[k];
                for (int j = 1; j < k; j++)
                    p_globalPalettes[i][j] = p_currentFile.readShort();

            }

            p_gp_loaded = true;
        } catch (Exception exception) { }
    }

    /**
     * Drops the palettes; the next gfx_loadGroup loads them again.
     */
    public static void p_freeGlobalPalettes() {
        p_globalPalettes = null;
        p_gp_loaded = false;
    }

    public static Image pngencoder_getImage(byte data[], int offset, int len) {
        return Image.createImage(data, offset, len);
    }

    public static int gfx_getImageHeight(int index) {
        return p_allImages[index].getHeight();
    }

    public static int gfx_getImageWidth(int index) {
        return p_allImages[index].getWidth();
    }

    /**
     * Loads the images of group n in order from file "g" + n: p_indexTable2[30+n] images starting
     * at id p_indexTable2[36+n]. The group counts as loaded when its first image exists. Palettes
     * are loaded before the group file is opened, because data_openFile closes the previous
     * stream. Each image reads its bytes straight from the open stream in sequence.
     */
    public static void gfx_loadGroup(int n) {
        int sz = p_indexTable2[30 + n];
        int nn = p_indexTable2[36 + n];
        p_loadGlobalPalettes();
        if (p_allImages[nn] != null)
            return;
        try {
            data_openFile(new StringBuffer().append("g").append(n).toString(), 0L);
            for (int k = 0; k < sz; k++) {
                // Lets the loading screen update between images.
                p_loading(2, nn);
                loadImage(nn);
                nn++;
            }

            data_closeFile();
        } catch (Exception exception) { }
    }

    /**
     * Clears the image slots of group n so they can be collected; gfx_loadGroup loads them again
     * later.
     */
    public static void gfx_unloadGroup(int n) {
        int sz = p_indexTable2[30 + n];
        int nn = p_indexTable2[36 + n];
        for (int k = 0; k < sz; k++) {
            p_allImages[nn] = null;
            nn++;
        }

    }

    /**
     * Reads the next image's raw bytes from the open stream into the end of p_pngtable, optionally
     * doubles its size, and stores the decoded Image under id. Property bits of p_indexTable1[id]:
     * 1 doubles, 0x10 rounds corners while doubling, 0x20 turns on the noise filter.
     */
    public static void loadImage(int id) {
        try {
            int len = p_indexTable3[4 + id];
            // Places the data so it ends one byte before the end of the buffer, leaving the front
            // free for the PNG.
            int offset = 30135 - len - 1;
            int src = offset;
            data_readToByteArray(offset, len, p_pngtable);
            byte props = p_indexTable1[id];
            if ((props & 0x20) != 0)
                pgfx_noisefilter = true;
            else
                pgfx_noisefilter = false;
            // scale the image to double size in place, smoothing diagonal edges
            if ((props & 1) != 0) {
                int p = offset;
                int w = p_readShort(p);
                p += 2;
                int h = p_readShort(p);
                p += 2;
                int pal = p_pngtable[p];
                p++;
                // The doubled image needs 4*w*h bytes. Starting 3*w*h before the source pixels, it
                // ends where they end, and its new 5-byte header goes just before it.
                int dstoff = p - w * h * 3;
                int bpos = dstoff - 5;
                p_pngtable[dstoff - 5] = (byte) ((w * 2) >> 8);
                p_pngtable[dstoff - 4] = (byte) ((w * 2) & 0xff);
                p_pngtable[dstoff - 3] = (byte) ((h * 2) >> 8);
                p_pngtable[dstoff - 2] = (byte) ((h * 2) & 0xff);
                p_pngtable[dstoff - 1] = (byte) pal;
                // Three neighbours per output corner, listed as the diagonal then the two
                // orthogonal ones: k=0 upper right, k=1 lower right, k=2 lower left, k=3 upper
                // left.
                int offsets[] = {
                    1 - w, -w, 1, 1 + w, 1, w, -1 + w, w, -1, -1 - w, 
                    -1, -w
                };
                byte neighb[] = new byte[4];
                for (int iy = 0; iy < h; iy++) {
                    for (int ix = 0; ix < w; ix++) {
                        int off = p + ix + iy * w;
                        byte cur = p_pngtable[off];
                        boolean smooth = false;
                        if ((props & 0x10) != 0)
                            smooth = true;
                        int cornercount = 0;
                        for (int k = 0; k < 4; k++)
                            neighb[k] = cur;

                        if (smooth) {
                            // Only interior pixels are smoothed, so every offset stays inside the
                            // image. A corner takes colour c when the diagonal neighbour c differs
                            // from the pixel and both orthogonal neighbours equal c.
                            if (ix > 0 && iy > 0 && ix < w - 1 && iy < h - 1) {
                                for (int k = 0; k < 4; k++) {
                                    boolean diff = true;
                                    byte c = p_pngtable[off + offsets[k * 3]];
                                    if (cur != c) {
                                        for (int ik = 1; ik < 3; ik++)
                                            if (p_pngtable[off + offsets[k * 3 + ik]] != c)
                                                diff = false;

                                    } else {
                                        diff = false;
                                    }
                                    if (diff) {
                                        neighb[k] = c;
                                        cornercount++;
                                    }
                                }

                            }
                            // One or two rounded corners are kept. None, three or four would fit a
                            // single pixel or a thin line, so then all four quarters fall back to
                            // the pixel's own colour.
                            if (cornercount < 1 || cornercount > 2) {
                                // With the noise filter, index i becomes 2i or 2i+1 at random,
                                // picking the normal or the darker twin colour; index 0 stays 0 so
                                // transparency is kept.
                                for (int k = 0; k < 4; k++)
                                    if (pgfx_noisefilter && cur != 0)
                                        neighb[k] = (byte) ((cur << 1) + (rand() & 1));
                                    else
                                        neighb[k] = cur;

                            } else if (pgfx_noisefilter) {
                                for (int k = 0; k < 4; k++)
                                    if (neighb[k] != 0)
                                        neighb[k] = (byte) ((neighb[k] << 1) + (rand() & 1));

                            }
                        } else if (pgfx_noisefilter) {
                            for (int k = 0; k < 4; k++)
                                if (cur == 0)
                                    neighb[k] = 0;
                                else
                                    neighb[k] = (byte) ((cur << 1) + (rand() & 1));

                        }
                        // Writes the 2x2 block as upper-left, upper-right, lower-left,
                        // lower-right; output rows are 2*w bytes long.
                        p_pngtable[dstoff + ix * 2 + iy * w * 2 * 2] = neighb[3];
                        p_pngtable[dstoff + ix * 2 + iy * w * 2 * 2 + 1] = neighb[0];
                        p_pngtable[dstoff + ix * 2 + iy * w * 2 * 2 + w * 2] = neighb[2];
                        p_pngtable[dstoff + ix * 2 + iy * w * 2 * 2 + 1 + w * 2] = neighb[1];
                    }

                }

                src = bpos;
            }
            p_encodePngFromBuf(src);
            p_allImages[id] = pngencoder_getImage(p_pngtable, 0, p_pngsize);
        } catch (Exception exception) { }
    }

  
  /**
   * Runs when the canvas is hidden. During the intro, unless a confirmation is open, it injects a
   * press of the key stored at p_indexTable2[4] (the -30 cancels keyPressed's +30). It also stops
   * all sound, opens the in-game menu when a race is on screen, and pauses the run loop.
   */
  public void hideNotify()
  {
    if ((p_rm_introMode) && (!p_rm_confirming)) {
      p_mrgame.keyPressed(p_indexTable2[4] - 30);
    }
    repaintAll = true;
    sfx_stopAll();
    if (p_gameDisplay) {
      mrg_requestIngameMenu();
    }
    p_paused = true;
  }
  
  /**
   * Forgets keys held before the canvas was hidden, asks for a full repaint, repeats hideNotify's
   * intro key press and lets the run loop continue.
   */
  public void showNotify()
  {
    mrg_resetKeys();
    repaintAll = true;
    repaintScreen = true;
    if ((p_rm_introMode) && (!p_rm_confirming)) {
      p_mrgame.keyPressed(p_indexTable2[4] - 30);
    }
    p_paused = false;
  }
  
  /**
   * Draws the subwidth by subheight region at (subx, suby) of an image at the anchor point. It
   * clips to the target rectangle inside the current clip and draws the whole image shifted.
   * Targets wholly off the 240 by 299 screen are skipped.
   */
  public static void gfx_drawSubImage(int pImg, int px, int py, int align, int subwidth, int subheight, int subx, int suby)
  {
    px -= gfx_getAlignX(align, subwidth);
    py -= gfx_getAlignY(align, subheight);
    if ((px >= 240) || (py >= 299) || (px + subwidth < 0) || (py + subheight < 0)) {
      return;
    }
    p_setSubClip(px, py, subwidth, subheight);
    gfx_drawImage(pImg, px - subx, py - suby, 0, 0);
    p_resumeClip();
  }
  
  /**
   * Resolves the anchor to a top-left corner through gfx_getAlignX and gfx_getAlignY, then draws
   * with anchor 0. For transform 1, 3, 6 or 7, width and height are swapped before aligning.
   */
  public static void gfx_drawImage(int index, int x, int y, int align, int transform)
  {
    int width = gfx_getImageWidth(index);
    int height = gfx_getImageHeight(index);
    if ((transform == 1) || (transform == 3) || (transform == 6) || (transform == 7))
    {
      int tmp = width;
      width = height;
      height = tmp;
    }
    x -= gfx_getAlignX(align, width);
    y -= gfx_getAlignY(align, height);
    p_activeGraphics.drawImage(p_allImages[index], x, y, 0);
  }
  
  public static Image m3d_getImage(int index)
  {
    return p_allImages[index];
  }
  
  /**
   * Resets sound state: two groups, five MIDI slots, nothing playing. sfx_loadGroup calls it on
   * first use.
   */
  public static void p_initSoundSystem()
  {
    lastSound = null;
    sfx_currentpriority = 0;
    sfx_currentindex = -1;
    p_soundGroupLoaded = new boolean[2];
    midisounds = new byte[5][];
    for (int g = 0; g < 2; g++) {
      p_soundGroupLoaded[g] = false;
    }
    p_soundSystemInited = true;
  }
  
  /**
   * Loads group gr from file "s". It skips to the first sound's offset, p_indexTable3[90 + first],
   * then walks p_indexTable2[42 + gr] consecutive sounds. Types 1 and 11 are read into their
   * midisounds slots, and the bytes of any other type are skipped, since the sounds lie back to
   * back in the file.
   */
  public static void sfx_loadGroup(int gr)
  {
    if (!p_soundSystemInited) {
      p_initSoundSystem();
    }
    if (p_soundGroupLoaded[gr]) {
      return;
    }
    short firstSound = p_indexTable2[(44 + gr)];
    short soundC = p_indexTable2[(42 + gr)];
    int off = p_indexTable3[(90 + firstSound)];
    try
    {
      data_openFile("s", off);
      for (int n = firstSound; n < firstSound + soundC; n++)
      {
        p_loading(3, n);
        byte type = p_indexTable1[(86 + n)];
        int size = p_indexTable3[(100 + n)];
        if ((type != 1) && (type != 11))
        {
          data_skip(size);
        }
        else
        {
          short index = p_indexTable2[(46 + n)];
          midisounds[index] = new byte[size];
          data_readToByteArray(0, size, midisounds[index]);
        }
      }
      p_soundGroupLoaded[gr] = true;
    }
    catch (Exception e) {}
  }
  
  public static void sfx_unloadGroup(int gr)
  {
    if (!p_soundSystemInited) {
      return;
    }
    // Stops a playing sound of the group before its data is dropped.
    sfx_stopGroup(gr);
    if (!p_soundGroupLoaded[gr]) {
      return;
    }
    short firstSound = p_indexTable2[(44 + gr)];
    short soundC = p_indexTable2[(42 + gr)];
    for (int n = firstSound; n < firstSound + soundC; n++)
    {
      byte type = p_indexTable1[(86 + n)];
      if ((type == 1) || (type == 11))
      {
        short index = p_indexTable2[(46 + n)];
        midisounds[index] = null;
      }
    }
    p_soundGroupLoaded[gr] = false;
  }
  
  /**
   * Stops the previous sound and plays MIDI bytes from memory. loops 1 plays once; 0 becomes -1,
   * which Player.setLoopCount treats as endless; other values are loop counts.
   */
  public static void playMidiSound(int index, int loops)
  {
    sfx_stopAll();
    try
    {
      lastSound = Manager.createPlayer(new ByteArrayInputStream(midisounds[index]), "audio/midi");
      lastSound.prefetch();
      lastSound.addPlayerListener(p_playerListener);
      if (loops != 1)
      {
        if (loops == 0) {
          loops = -1;
        }
        lastSound.setLoopCount(loops);
      }
      lastSound.start();
    }
    catch (Exception e) {}
  }
  
  /**
   * Plays a tone sequence through the device tone player; the loop count is not applied on this
   * path.
   */
  public static void playToneSound(int index, int loops)
  {
    sfx_stopAll();
    try
    {
      lastSound = Manager.createPlayer("device://tone");
      lastSound.realize();
      ToneControl tc = (ToneControl)lastSound.getControl("ToneControl");
      tc.setSequence(midisounds[index]);
      lastSound.start();
    }
    catch (Exception e) {}
  }
  
  /**
   * Plays sound index when sound is on (p_options[0]) and the sound has a type; type 1 is MIDI and
   * 11 a tone sequence. Only one sound plays at a time.
   */
  public static void p_playSound(int index, int priority, int loop)
  {
    byte type = p_indexTable1[(86 + index)];
    if ((p_options[0] == 0) || (type == 0)) {
      return;
    }
    sfx_stopAll();
    short nindex = p_indexTable2[(46 + index)];
    if (type == 1) {
      playMidiSound(nindex, loop);
    } else if (type == 11) {
      playToneSound(nindex, loop);
    }
    sfx_currentindex = index;
  }
  
  /**
   * Stops playback only if index is the sound that is playing.
   */
  public static void sfx_stop(int index)
  {
    if (index == sfx_currentindex) {
      sfx_stopAll();
    }
  }
  
  /**
   * Stops playback when the current sound id lies in the group's range, from first to
   * first+count-1.
   */
  public static void sfx_stopGroup(int gr)
  {
    if (!p_soundGroupLoaded[gr]) {
      return;
    }
    short firstSound = p_indexTable2[(44 + gr)];
    short soundC = p_indexTable2[(42 + gr)];
    if ((firstSound <= sfx_currentindex) && (firstSound + soundC > sfx_currentindex)) {
      sfx_stopAll();
    }
  }
  
  /**
   * Closes the player and marks nothing as playing; errors from a player that failed earlier are
   * ignored.
   */
  public static void sfx_stopAll()
  {
    if ((sfx_currentindex != -1) && (p_soundSystemInited))
    {
      try
      {
        lastSound.stop();
        lastSound.close();
      }
      catch (Exception e) {}
      lastSound = null;
      sfx_currentindex = -1;
    }
  }
  
  /**
   * Offset from an anchor x to the left edge: HCENTER (1) gives half the width, RIGHT (8) the full
   * width, and anything else 0. For example, width 50 with HCENTER gives 25.
   */
  public static int gfx_getAlignX(int align, int w)
  {
    if ((align & 0x1) != 0) {
      return w >> 1;
    }
    if ((align & 0x8) != 0) {
      return w;
    }
    return 0;
  }
  
  /**
   * The same for y: VCENTER (2) gives half the height and BOTTOM (32) the full height.
   */
  public static int gfx_getAlignY(int align, int h)
  {
    if ((align & 0x2) != 0) {
      return h >> 1;
    }
    if ((align & 0x20) != 0) {
      return h;
    }
    return 0;
  }
  
  /**
   * Unlike gfx_drawString, this draws no outline or shadow and keeps the high font bits out of the
   * choice only through p_setFont's mask.
   */
  public static void gfx_drawSubString(int font, String str, int offset, int len, int x, int y, int anchor)
  {
    p_setFont(p_activeGraphics, font);
    p_activeGraphics.drawSubstring(str, offset, len, x, y, anchor);
  }
  
  /**
   * Draws text with optional effects from the high font bits. 0x200 adds a shadow one pixel left
   * and down; 0x400 adds an outline at the four neighbours; both use p_bgColor. The text itself is
   * then drawn in the colour set before the call. Only the low 7 bits choose the font.
   */
  public static void gfx_drawString(int font, String str, int x, int y, int anchor)
  {
    p_setFont(p_activeGraphics, font & 0x7F);
    int color = p_activeGraphics.getColor();
    p_activeGraphics.setColor(p_bgColor);
    if ((font & 0x200) != 0) {
      p_activeGraphics.drawString(str, x - 1, y + 1, anchor);
    }
    if ((font & 0x400) != 0)
    {
      p_activeGraphics.drawString(str, x - 1, y, anchor);
      p_activeGraphics.drawString(str, x, y - 1, anchor);
      p_activeGraphics.drawString(str, x + 1, y, anchor);
      p_activeGraphics.drawString(str, x, y + 1, anchor);
    }
    p_activeGraphics.setColor(color);
    p_activeGraphics.drawString(str, x, y, anchor);
  }
  
  public static int gfx_stringWidth(int font, String str)
  {
    return p_getFont(font).stringWidth(str);
  }
  
  /**
   * Maps font ids 0, 1, 2 and 16, after masking with 0x7F, to the four fonts; other ids give null.
   */
  public static Font p_getFont(int f)
  {
    switch (f & 0x7F)
    {
    case 0: 
      return hack_font_b1;
    case 1: 
      return hack_font_b2;
    case 2: 
      return hack_font_b3;
    case 16: 
      return hack_font_sm;
    }
    return null;
  }
  
  /**
   * Skips Graphics.setFont when the same font is already set on the same Graphics in this frame.
   * paint() resets p_fonts_activeFont, so each paint sets the font at least once.
   */
  public static void p_setFont(Graphics g, int nfont)
  {
    nfont &= 0x7F;
    if ((p_fonts_activeGraphics == g) && (p_fonts_activeFrame == frameNum) && (p_fonts_activeFont == nfont)) {
      return;
    }
    p_fonts_activeGraphics = g;
    p_fonts_activeFrame = frameNum;
    p_fonts_activeFont = nfont;
    g.setFont(p_getFont(nfont));
  }
  
  /**
   * Height of a font id, masked like p_getFont, so ids 1024 and 1025 give the heights of fonts 0
   * and 1; unknown ids give -1.
   */
  public static int gfx_getFontHeight(int fid)
  {
    switch (fid & 0x7F)
    {
    case 0: 
      return hack_font_b1.getHeight();
    case 1: 
      return hack_font_b2.getHeight();
    case 2: 
      return hack_font_b3.getHeight();
    case 16: 
      return hack_font_sm.getHeight();
    }
    return -1;
  }
  
  /**
   * Sets the stored clip and applies it; p_setSubClip always narrows within this rectangle.
   */
  public static void gfx_setClip(int x, int y, int width, int height)
  {
    p_clip_x = x;
    p_clip_y = y;
    p_clip_width = width;
    p_clip_height = height;
    p_resumeClip();
  }
  
  public static void p_resumeClip()
  {
    p_activeGraphics.setClip(p_clip_x, p_clip_y, p_clip_width, p_clip_height);
  }
  
  /**
   * Applies the intersection of the given rectangle with the stored clip. For example, a stored
   * clip of 0,0,240,254 and a request of 230,250,20,20 give 230,250,10,4. Callers restore the
   * stored clip with p_resumeClip.
   */
  public static void p_setSubClip(int x, int y, int width, int height)
  {
    int maxx = x + width;
    int maxy = y + height;
    if (x < p_clip_x) {
      x = p_clip_x;
    }
    if (y < p_clip_y) {
      y = p_clip_y;
    }
    if (maxx > p_clip_width + p_clip_x) {
      maxx = p_clip_width + p_clip_x;
    }
    if (maxy > p_clip_height + p_clip_y) {
      maxy = p_clip_height + p_clip_y;
    }
    p_activeGraphics.setClip(x, y, maxx - x, maxy - y);
  }
  
  /**
   * Fills a one-pixel-high rectangle from the smaller x for x2-x1 pixels, so the right end point
   * is not drawn and equal x draws nothing.
   */
  public static void gfx_drawHLine(int x1, int y, int x2)
  {
    if (x2 < x1)
    {
      int tmp = x1;
      x1 = x2;
      x2 = tmp;
    }
    p_activeGraphics.fillRect(x1, y, x2 - x1, 1);
  }
  
  /**
   * Vertical counterpart of gfx_drawHLine, also leaving out the lower end point.
   */
  public static void gfx_drawVLine(int x, int y1, int y2)
  {
    if (y2 < y1)
    {
      int tmp = y1;
      y1 = y2;
      y2 = tmp;
    }
    p_activeGraphics.fillRect(x, y1, 1, y2 - y1);
  }
  
  /**
   * Scan-converts a filled triangle. Three compare-swaps sort the vertices by y, and edge slopes
   * are 8.8 fixed point. Rows y1 to y2-1 are filled between edges 1-2 and 1-3, rows y2 to y3-1
   * between edges 2-3 and 1-3. Triangles wholly above row 0 or below row 299 are skipped.
   */
  public static void gfx_fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
  {
    if (y2 < y1)
    {
      int tmpx = x1;
      int tmpy = y1;
      x1 = x2;
      y1 = y2;
      x2 = tmpx;
      y2 = tmpy;
    }
    if (y3 < y2)
    {
      int tmpx = x2;
      int tmpy = y2;
      x2 = x3;
      y2 = y3;
      x3 = tmpx;
      y3 = tmpy;
    }
    if (y2 < y1)
    {
      int tmpx = x1;
      int tmpy = y1;
      x1 = x2;
      y1 = y2;
      x2 = tmpx;
      y2 = tmpy;
    }
    if ((y3 < 0) || (y1 > 299)) {
      return;
    }
    int d1 = y2 - y1;
    int d2 = y3 - y1;
    int d3 = y3 - y2;
    // edge slopes in 8.8 fixed point
    int grad1 = 0;
    int grad2 = 0;
    int grad3 = 0;
    if (d1 != 0) {
      grad1 = (x2 - x1 << 8) / d1;
    }
    if (d2 != 0) {
      grad2 = (x3 - x1 << 8) / d2;
    }
    if (d3 != 0) {
      grad3 = (x3 - x2 << 8) / d3;
    }
    // sx and ex are 8.8 offsets. ex runs along the long edge from x1 through both halves, while sx
    // restarts at x2 for the lower half.
    int sx = 0;
    int ex = 0;
    for (int y = y1; y < y2; y++)
    {
      gfx_drawHLine(x1 + (sx >> 8), y, x1 + (ex >> 8));
      sx += grad1;
      ex += grad2;
    }
    sx = 0;
    for (int y = y2; y < y3; y++)
    {
      gfx_drawHLine(x2 + (sx >> 8), y, x1 + (ex >> 8));
      sx += grad3;
      ex += grad2;
    }
  }
  
  public static void gfx_drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
  {
    p_activeGraphics.drawLine(x1, y1, x2, y2);
    p_activeGraphics.drawLine(x2, y2, x3, y3);
    p_activeGraphics.drawLine(x3, y3, x1, y1);
  }
  
  /**
   * Fills the right triangle whose legs go from (x1,y1) along x to x2 and along y to y2, as a
   * staircase of rectangles. There is one rectangle per unit of the shorter leg, each taking the
   * 8.8 slope share of the longer one. Nothing is drawn when either leg is zero.
   */
  public static void gfx_fillRightTriangle(int x1, int y1, int x2, int y2)
  {
    int dy = y2 - y1;
    int ax = x2 - x1;
    if ((ax == 0) || (dy == 0)) {
      return;
    }
    int sx = 1;
    int sy = 1;
    int ux = ax;
    int uy = dy;
    if (ax < 0)
    {
      sx = -1;
      ux = -ax;
    }
    if (dy < 0)
    {
      sy = -1;
      uy = -dy;
    }
    // Steps along y when the vertical leg is shorter and along x otherwise, so the step count
    // equals the shorter leg.
    if (uy < ux)
    {
      int grad = (ax << 8) / uy;
      int ugrad = grad;
      int ux_tmp = x1 << 8;
      if (grad < 0)
      {
        ugrad = -grad;
        ux_tmp -= ugrad;
      }
      int wy = dy;
      int by = y1;
      while (wy != 0)
      {
        by = y1;
        int ly = wy;
        if (wy < 0)
        {
          ly = -wy;
          by -= ly;
        }
        p_activeGraphics.fillRect(ux_tmp >> 8, by, ugrad + (ux_tmp & 0xFF) >> 8, ly);
        wy -= sy;
        ux_tmp += grad;
      }
    }
    else
    {
      int grad = (dy << 8) / ux;
      int ugrad = grad;
      int uy_tmp = y1 << 8;
      if (grad < 0)
      {
        ugrad = -grad;
        uy_tmp -= ugrad;
      }
      int wx = ax;
      int bx = x1;
      while (wx != 0)
      {
        bx = x1;
        int lx = wx;
        if (wx < 0)
        {
          lx = -wx;
          bx -= lx;
        }
        p_activeGraphics.fillRect(bx, uy_tmp >> 8, lx, ugrad + (uy_tmp & 0xFF) >> 8);
        wx -= sx;
        uy_tmp += grad;
      }
    }
  }
  
  /**
   * Gets the Graphics3D singleton once.
   */
  public static void p_gfx_init3d()
  {
    if (p_g3d == null) {
      p_g3d = Graphics3D.getInstance();
    }
  }
  
  /**
   * Binds the 3D renderer to the current paint Graphics. gfx_render3d and then gfx_release3d must
   * follow within the same paint, since M3G renders only into a bound target.
   */
  public static void gfx_bind3d(int x, int y, int width, int height)
  {
    p_g3d.bindTarget(p_activeGraphics);
    p_g3d.setViewport(x, y, width, height);
  }
  
  public static void gfx_render3d(World w)
  {
    p_g3d.render(w);
  }
  
  public static void gfx_release3d()
  {
    p_g3d.releaseTarget();
  }
  
  /**
   * Draws the line four times, shifted by 0 or 1 pixel in x and in y, giving a two-pixel-thick
   * line.
   */
  public static void gfx_drawThickLineAA(int x1, int y1, int x2, int y2)
  {
    for (int i = 0; i <= 1; i++) {
      for (int j = 0; j <= 1; j++) {
        p_activeGraphics.drawLine(x1 + i, y1 + j, x2 + i, y2 + j);
      }
    }
  }
  
  /**
   * Sets the time base to now, so all smoothtime values count milliseconds from this call.
   */
  public static void mrp_initTime()
  {
    p_starttime = (int)System.currentTimeMillis();
    smoothtime = 0;
    p_realtime = 0;
    p_lasttime = 0;
    mrg_resetTime();
  }
  
  /**
   * Restarts the frame counter, the frame-time averaging and gametime. smoothtime jumps to the
   * current real time so the next timedelta leaves out the time spent before the reset.
   */
  public static void mrg_resetTime()
  {
    frameNum = 0;
    p_timebufferlen = 0;
    timedelta = 0;
    gametime = 0;
    gametimePaused = false;
    smoothtime = ((int)System.currentTimeMillis() - p_starttime);
    for (int i = 0; i < 4; i++) {
      p_timebuffer[i] = 0;
    }
    cursorBlink = true;
    p_lastCursorBlink = 0;
  }
  
  /**
   * Advances the clock once per frame. smoothtime first moves by the averaged frame length p_mspf,
   * then by a quarter of the remaining gap to real time. Example: smoothtime 1000, real time 1100,
   * p_mspf 30 give 1030, then +(1100-1030)>>2 = 17, so 1047 and a timedelta of 47. When real time
   * is over a second away, the step becomes 10 ms.
   */
  public static void mrp_doTime()
  {
    frameNum += 1;
    p_lasttime = smoothtime;
    p_realtime = ((int)System.currentTimeMillis() - p_starttime);
    int diff = p_realtime - p_lasttime;
    for (int i = 0; i < 3; i++) {
      p_timebuffer[i] = p_timebuffer[(i + 1)];
    }
    p_timebuffer[3] = p_realtime;
    // The count grows to 4 after a reset, so early frames average over fewer stamps; with only one
    // stamp the span is 0 and p_mspf is 0.
    if (p_timebufferlen < 4) {
      p_timebufferlen += 1;
    }
    // average frame duration over the last few frames
    p_mspf = ((p_realtime - p_timebuffer[(4 - p_timebufferlen)]) / p_timebufferlen);
    timedelta = smoothtime;
    smoothtime += p_mspf;
    smoothtime += p_realtime - smoothtime >> 2;
    timedelta = smoothtime - timedelta;
    if ((diff < -1000) || (diff > 1000)) {
      timedelta = 10;
    }
    if (timedelta < 0) {
      timedelta = 0;
    }
    if ((p_gameDisplay) && (!gametimePaused)) {
      gametime += timedelta;
    }
    // Toggles the cursor blink every 300 ms of smoothtime.
    if (smoothtime - p_lastCursorBlink > 300)
    {
      cursorBlink = !cursorBlink;
      p_lastCursorBlink = smoothtime;
    }
  }
  
  /**
   * Loads the 17 option bytes; a missing or wrongly sized record is replaced by zeros with sound
   * and vibration turned on.
   */
  public static void p_loadOptions()
  {
    p_options = mrg_loadData("ropt");
    if ((p_options == null) || (p_options.length != 17))
    {
      p_options = new byte[17];
      for (int i = 0; i < 17; i++) {
        p_options[i] = 0;
      }
      p_options[0] = 1;
      p_options[1] = 1;
    }
  }
  
  public static void mrg_saveOptions()
  {
    mrg_saveData("ropt", p_options);
  }
  
  /**
   * Reads the three index tables from file "i" in one pass: 96 bytes, then 228 big-endian shorts,
   * then 110 ints. Every group loader depends on them, so the run loop calls this first.
   */
  public static void p_loadIndexTables()
  {
    try
    {
      data_openFile("i", 0L);
      p_indexTable1 = new byte[96];
      data_readToByteArray(0, 96, p_indexTable1);
      p_indexTable2 = new short[228];
      for (int i = 0; i < 228; i++) {
        p_indexTable2[i] = p_currentFile.readShort();
      }
      p_indexTable3 = new int[110];
      for (int i = 0; i < 110; i++) {
        p_indexTable3[i] = p_currentFile.readInt();
      }
      data_closeFile();
    }
    catch (IOException e) {}
  }
  
  /**
   * Chooses what a paint draws. A forced paint draws the small loading box when p_lb_fillScreen is
   * set (and clears it), or else the game's loading screen; a normal paint draws the menu or the
   * race.
   */
  public static void p_realPaint()
  {
    if (p_forcedPaint)
    {
      if (p_lb_fillScreen)
      {
        String str = p_allTexts[45];
        // Cycles one, two and three dots. The box width is measured with three dots plus a
        // quarter, so it does not change as the dots change.
        for (int i = 0; i < 1 + p_loadingBoxCounter % 3; i++) {
          str = new StringBuffer().append(str).append('.').toString();
        }
        p_loadingBoxCounter += 1;
        int w = gfx_stringWidth(0, new StringBuffer().append(p_allTexts[45]).append("...").toString());
        w += (w >> 2);
        int h = hack_font_b1.getHeight();
        // Centres the box, two lines high, on y 149; the black rectangle one pixel left and two
        // down acts as its shadow.
        int y = 149 - (h >> 1);
        y -= h;
        p_activeGraphics.setColor(0);
        p_activeGraphics.fillRect(120 - (w >> 1) - 1, y + 2, w, h << 1);
        p_activeGraphics.setColor(10485760);
        p_activeGraphics.fillRect(120 - (w >> 1), y, w, h << 1);
        p_activeGraphics.setColor(16777215);
        p_activeGraphics.drawRect(120 - (w >> 1), y, w, h << 1);
        p_activeGraphics.setColor(16777215);
        gfx_drawString(0, str, 120 - (gfx_stringWidth(0, new StringBuffer().append(p_allTexts[45]).append("...").toString()) >> 1), 149, 36);
        p_lb_fillScreen = false;
      }
      else
      {
        game_forcedPaint();
      }
    }
    else if (!p_gameDisplay) {
      menu_paint();
    } else {
      game_paint();
    }
  }
  
  /**
   * Progress hook called while files and groups load. Once the main texts exist, it advances the
   * clock and lets the game draw its loading screen.
   */
  public static void p_loading(int rectType, int objId)
  {
    if (!mainTextLoaded) {
      return;
    }
    mrp_doTime();
    game_loadingCallback(rectType, objId);
    repaintAll = true;
  }
  
  public static void mrg_drawLoadingBox()
  {
    // Forces an immediate paint of the small loading box.
    p_lb_fillScreen = true;
    mrg_forcePaintNow();
  }


    /**
     * Returns record 1 of the named record store, or null if the store or record is missing. The
     * store is closed in a separate step, so it is closed even when reading failed.
     */
    public static byte[] mrg_loadData(String p_file) {
        byte[] data = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(p_file, false);
            data = recordStore.getRecord(1);
        } catch (Exception e) {
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Writes the data as record 1, adding it when the store is empty; returns false on any error.
     * Closing is kept separate, so the store is closed even after a failed write.
     */
    public static boolean mrg_saveData(String p_file, byte[] p_data) {
        RecordStore p_recordStore = null;
        boolean retval = true;
        try {
            p_recordStore = RecordStore.openRecordStore(p_file, true);
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            byteOutputStream.write(p_data, 0, p_data.length);
            byte[] data = byteOutputStream.toByteArray(); // Get the bytes
            if (p_recordStore.getNumRecords() == 0) {
                p_recordStore.addRecord(data, 0, data.length);
            } else {
                p_recordStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            retval = false;
        }
        try {
            if (p_recordStore != null) {
                p_recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return retval;
    }

    public static void mrg_eraseData(String p_file) {
        try {
            RecordStore.deleteRecordStore(p_file);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes every record store of the suite, ignoring individual failures, and then quits the
     * application.
     */
    public static void p_resetRecordStore() {
        String[] recordStoreNames = RecordStore.listRecordStores();
        // listRecordStores returns null when there are no record stores
        if (recordStoreNames != null) {
            for (int i = 0; i < recordStoreNames.length; i++) {
                try {
                    RecordStore.deleteRecordStore(recordStoreNames[i]);
                } catch (Exception e) {                
                }
            }
        }
        mrg_exitApp();
    }

    /**
     * Closes and forgets the open stream; does nothing when none is open.
     */
    public static void data_closeFile() {
        if (p_currentFile != null) {
            try {
                p_currentFile.close();
            } catch (Exception e) {
            }
            p_currentFile = null;
        }
    }

    /**
     * Opens resource "/" + name at an offset, closing the previous stream first. InputStream.skip
     * may skip fewer bytes than asked, so it loops until the offset is reached. Errors leave
     * p_currentFile null.
     */
    public static void data_openFile(String p_file, long p_offset) {
        
            try {
                // The loading hook may repaint the loading screen before the file is opened.
                p_loading(4, (int) p_offset);
                data_closeFile();
                DataInputStream f = new DataInputStream(p_mrgame.getClass().getResourceAsStream("/" + p_file));
                long lposition = p_offset;
                while (lposition > 0) {
                    lposition -= f.skip(lposition);
                }
                p_currentFile = f;
            } catch (Exception e) {
            }
        
    }

    /**
     * Opens, reads p_size bytes at p_offset and closes, then calls the loading hook again.
     */
    public static void data_readFile(String p_file, int p_offset, int p_size, byte[] p_dst) throws IOException {
        data_openFile(p_file, p_offset);
        data_readToByteArray(0, p_size, p_dst);
        data_closeFile();
        p_loading(4, 0);
    }

    /**
     * Reads exactly p_len bytes into p_out at p_offset, looping because read may return fewer.
     */
    public static void data_readToByteArray(int p_offset, int p_len, byte[] p_out) throws IOException {
        while (p_len > 0) {
            int len = p_currentFile.read(p_out, p_offset, p_len);
            p_offset += len;
            p_len -= len;
        }
    }

    /**
     * Skips exactly p_offset bytes of the open stream, looping because skip may skip fewer.
     */
    public static void data_skip(long p_offset) throws IOException {
        while (p_offset > 0) {
            p_offset -= p_currentFile.skip(p_offset);
        }
    }

    /**
     * Reads p_size bytes from file "b" + index at a position. A passed array is reused when it is
     * long enough, otherwise a new one is made, so callers can pass their previous array.
     */
    public static byte[] p_getFile_byte(int p_index, int p_position, int p_size, byte[] p_output) {
        if (p_output == null || p_output.length < p_size) {
            p_output = new byte[p_size];
        }
        try {
            data_openFile("b" + p_index, p_position);
            data_readToByteArray(0, p_size, p_output);
            data_closeFile();
        } catch (IOException ioe) {
        }
        return p_output;
    }

    /**
     * The same for big-endian ints, with p_size in bytes, so 20 bytes give 5 ints.
     */
    public static int[] p_getFile_int(int p_index, int p_position, int p_size, int[] p_output) {
        if (p_output == null || p_output.length < (p_size >> 2)) {
            p_output = new int[p_size >> 2];
        }
        try {
            data_openFile("b" + p_index, p_position);
            for (int i = 0; i < (p_size >> 2); i++) {
                p_output[i] = p_currentFile.readInt();
            }
            data_closeFile();
        } catch (IOException ioe) {
        }
        return p_output;
    }

    /**
     * The same for big-endian shorts, with p_size in bytes; for example 20 bytes give 10 shorts.
     */
    public static short[] p_getFile_short(int p_index, int p_position, int p_size, short[] p_output) {
        if (p_output == null || p_output.length < (p_size >> 1)) {
            p_output = new short[p_size >> 1];
        }

        try {
            data_openFile("b" + p_index, p_position);
            for (int i = 0; i < (p_size >> 1); i++) {
                p_output[i] = p_currentFile.readShort();
            }
            data_closeFile();
        } catch (Exception e) {
        }
        return p_output;
    }

    /**
     * Vibrates for time ms only when vibration is on in option 1.
     */
    public static void setVibra(int time) {
        if (p_options[1] != 0) {
            S.p_display.vibrate(time);
        }
    }

    //Texts
    public static void txt_unloadGroup(int id) {
        // Text group id covers p_allTexts from p_indexTable2[25+id] up to, but not including,
        // p_indexTable2[26+id].
        for (int i = p_indexTable2[25 + id]; i < p_indexTable2[25 + id + 1]; i++) {
            p_allTexts[i] = null;
        }
    }

    /**
     * Reads a text group's UTF strings in order from file "l" at offset p_indexTable3[i]. The
     * group counts as loaded when its first string is set.
     */
    public static void txt_loadGroup(int i) {
        if (p_allTexts[p_indexTable2[25 + i]] != null) {
            return;
        }

        try {
            data_openFile("l", p_indexTable3[i]);
            for (int j = p_indexTable2[25 + i]; j < p_indexTable2[25 + i + 1]; j++) {
                p_allTexts[j] = p_currentFile.readUTF();
            }
            data_closeFile();
        } catch (Exception exception) {
        }
    }
    

    /**
     * Replaces the first "%" + id with src. Two characters are removed, so ids are single digits.
     * For example ("Level %1", "3", 1) gives "Level 3".
     */
    public static String txt_stringParam(String p_original, String src, int id) {
        int index = p_original.indexOf("%" + id);
        if (index == -1) {
            return p_original;
        }
        return p_original.substring(0, index) + src + p_original.substring(index + 2, p_original.length());
    }

    /**
     * Fills %1, %2 and so on from the array in order.
     */
    public static String txt_stringParam(String p_string, String[] p_strings) {
        for (int i = 0; i < p_strings.length; i++) {
            p_string = txt_stringParam(p_string, p_strings[i], i + 1);
        }
        return p_string;
    }

    /**
     * Drops pending events and forgets held keys; the counter is reset under the same lock the key
     * callbacks use.
     */
    public static void mrg_resetKeys() {
        synchronized (p_keyBuffer) {
            p_keyCounter = 0;
        }
        for (int i = 0; i < 90; i++) {
            p_keys[i] = false;
        }
    }

    //Fired by system events
    @Override
    public void keyPressed(int keyCode) {
        // Wakes the run loop if it is waiting to save battery.
        p_lastUserActionTime = (int) System.currentTimeMillis();
        synchronized (p_batterySaver) {
            p_batterySaver.notifyAll();
        }

        // Keeps codes from -30 to 59, which +30 maps onto the 90 slots of p_keys.
        if ((keyCode + 30 >= 90) | (keyCode < -30)) {
            return;
        }

        p_newKeyEvent = true;
        // The buffer holds 20 entries, but once 19 events are pending they are all dropped and
        // held keys are cleared. The next event then goes into slot 0. The game thread empties
        // the buffer, so both sides change the counter only while holding p_keyBuffer.
        synchronized (p_keyBuffer) {
            if (p_keyCounter >= 19) {
                mrg_resetKeys();
            }
            keyCode += 30;
            p_keyBuffer[p_keyCounter] = keyCode;
            p_keyTypeBuffer[p_keyCounter] = true;
            p_keyCounter++;
        }
    }

    //Fired by system events
    @Override
    public void keyReleased(int keyCode) {

        // The same range check as keyPressed; a release does not count as user activity for
        // battery saving.
        if ((keyCode + 30 >= 90) | (keyCode < -30)) {
            return;
        }

        p_newKeyEvent = true;
        synchronized (p_keyBuffer) {
            if (p_keyCounter >= 19) {
                mrg_resetKeys();
            }
            keyCode += 30;
            p_keyBuffer[p_keyCounter] = keyCode;
            p_keyTypeBuffer[p_keyCounter] = false;
            p_keyCounter++;
        }
    }

    /**
     * Dispatches queued key events in order on the game thread. A press marks the key held and
     * goes to the menu or game handler. A release is passed on only while the key is still marked
     * held, so releases of keys forgotten by mrg_resetKeys are dropped.
     */
    public static void p_runKeyEvents() {
        for (int i = 0; ; i++) {
            // The buffer is emptied only once no event is left, so none added meanwhile is lost.
            synchronized (p_keyBuffer) {
                if (i >= p_keyCounter) {
                    p_keyCounter = 0;
                    return;
                }
            }
            int keyCode = p_keyBuffer[i];
            if (p_keyTypeBuffer[i]) {
                p_keys[keyCode] = true;

                if (!p_gameDisplay) {
                    menu_keyPressed(keyCode);
                } else {
                    game_keyPressed(keyCode);
                }
            } else {
                if (p_keys[keyCode]) {
                    p_keys[keyCode] = false;

                    if (!p_gameDisplay) {
                        menu_keyReleased(keyCode);
                    } else {
                        game_keyReleased(keyCode);
                    }
                }
            }
        }
    }

    /**
     * Tests a held key. Ids below 65536 are shifted key codes; larger ids encode a list as (count
     * << 16) | offset into p_indexTable2, true when any listed key is held. For example, KEY_UP
     * 131072 is count 2 at offset 0, checking p_keys[p_indexTable2[0]] and
     * p_keys[p_indexTable2[1]].
     */
    public static boolean mrg_isKey(int p_id) {
        int offset;
        if (p_id < 65536) {
            return p_keys[p_id];
        }

        offset = p_id & 65535;
        int i = 0;
        while (i < (p_id >> 16)) {
            if (p_keys[p_indexTable2[offset + i]]) {
                return true;
            }
            i++;
        }
        return false;
    }

    public static boolean mrg_isKey(int p_keyCode, int p_id) {
        int offset;
        if (p_id < 65536) {
            return p_keyCode == p_id;
        }
        // Same encoding as mrg_isKey(int). True if p_keyCode equals the plain id or appears in the
        // encoded list.
        offset = p_id & 65535;
        int i = 0;
        while (i < (p_id >> 16)) {
            if (p_indexTable2[offset + i] == p_keyCode) {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Turns a shifted code into a digit. Codes 78 to 87 are 48 to 57 before the +30 shift, which
     * are MIDP's KEY_NUM0 to KEY_NUM9, and give 0 to 9; anything else gives -1.
     */
    public static int mrg_keyNumerical(int keyCode) {
        keyCode -= 78;
        if (keyCode >= 0 && keyCode <= 9) {
            return keyCode;
        }
        return -1;
    }

    //Graphics
    public void p_repaintScreen() {
        p_paintFinished = false;
        p_doPaint = true;
        repaint();
        serviceRepaints();

    }

    //Fired by system events
    @Override
    public void paint(Graphics g) {
        // The font cache is cleared so the first p_setFont of this paint always sets the font on
        // this Graphics. System-triggered paints without p_doPaint return right after.
        p_fonts_activeFont = -1;
        if (!p_doPaint) {
            return;
        }
        p_doPaint = false;
        p_activeGraphics = g;
        p_realPaint();
        p_paintFinished = true;
    }

    /**
     * Draws a loading screen at once from inside loading code. If a paint is still in progress, it
     * returns without waiting. Otherwise it yields until the forced paint is done and then asks
     * for a full repaint.
     */
    public static void mrg_forcePaintNow() {
        if (!p_paintFinished) {
            return;
        }
        repaintScreen = false;
        p_forcedPaint = true;
        p_mrgame.p_repaintScreen();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!p_paintFinished);
        p_forcedPaint = false;
        repaintAll = true;
    }

    /**
     * Loads once what the menus need: clock, options, main texts, then the first image and sound
     * groups and the menu and game defaults. mainTextLoaded is set before images load so that
     * p_loading can already show progress.
     */
    public static void p_loadMain() {
        if (mainTextLoaded) {
            return;
        }
        mrp_initTime();
        p_loadOptions();
        p_cal_timezoneTemp = -1;
        txt_loadGroup(1);
        mainTextLoaded = true;
        gfx_loadGroup(1);
        sfx_loadGroup(0);

        p_mainGroupsLoaded = true;

        menu_preinit();
        game_preinit();
    }

    /**
     * Game thread. After loading, it loops until p_thread is set to null. While paused it sleeps
     * 100 ms; otherwise it advances time, runs key events, runs the menu or race logic, repaints
     * if asked, and may wait to save battery. menu_logic returning false switches to the race, and
     * game_logic returning false switches back to the menu.
     */
    public void run() {
        mainTextLoaded = false;
        hs_currentTable = -1;
        p_paintFinished = true;
        p_loadIndexTables();
        p_gfx_init3d();
        p_loadMain();

        p_inGame = false;
        p_gameDisplay = false;

        p_forcedPaint = false;
        repaintScreen = false;
        repaintAll = true;
        p_lb_fillScreen = false;
        p_paused = false;

        menu_start();
        mrg_resetKeys();

        while (true) {
            if (p_thread == null) {
                return;
            }
            p_batterySaving = false;
            if (p_paused) {
                try {
                    Thread.sleep(100);
                } catch (Exception e1) {
                }
                if (p_thread == null) {
                    return;
                }
            } else {

                mrp_doTime();
                p_runKeyEvents();
                if (p_thread == null) {
                    return;
                }


                if (!p_gameDisplay) {
                    if (!menu_logic()) {
                        if (p_thread == null) {
                            return;
                        }
                        repaintScreen = false;
                        repaintAll = true;
                        p_gameDisplay = true;
                        if (!p_inGame) {
                            // A new session starts: the menu's images and texts are unloaded and
                            // the clock restarted.
                            menu_unload();
                            mrg_resetTime();
                            p_inGame = true;
                            game_start();
                        } else {
                            //Make a new textbox
                            if (p_tbBackupString != null) {
                                // The menus reused the shared text box, so the race's message box
                                // is rebuilt from the arguments saved by its last p_tb_make call
                                // with dobackup.
                                p_tb_make(p_tbBackupFont, p_tbBackupString, p_tbBackupWidth, p_tbBackupHeight, false);
                            }
                        }
                        mrg_resetKeys();

                    }

                } else {
                    if (!game_logic()) {
                        if (p_thread == null) {
                            return;
                        }
                        // Leaving the race unloads its groups and shows the start menu again.
                        game_unload();
                        mrg_resetTime();
                        p_inGame = false;
                        p_gameDisplay = false;
                        repaintAll = true;
                        repaintScreen = false;
                        menu_start();
                        mrg_resetKeys();
                    }
                }

                if (p_thread == null) {
                    return;
                }
                if (repaintScreen) {
                    p_mrgame.p_repaintScreen();
                    // p_newKeyEvent is cleared on each pass, so the wait ends only once the paint
                    // is done and a pass has gone by without a new key event.
                    do {
                        p_newKeyEvent = false;
                        try {
                            Thread.yield();
                        } catch (Exception e) {
                        }
                    } while (!p_paintFinished | p_newKeyEvent);
                    repaintScreen = false;
                } else {
                    {
                        if (p_thread == null) {
                            return;
                        }                        
                        try {
                            Thread.yield();
                        } catch (Exception e) {
                        }
                    }
                }

                // Battery saving: wait in the menu after 10 seconds without user action
                if (!p_gameDisplay & p_batterySaving & (p_lastUserActionTime + 10000 < (int) System.currentTimeMillis())) {
                    // p_batterySaving is cleared at the top of every pass and set again only by
                    // menu_paint for a normal menu, so this wait happens only while such a menu is
                    // shown; keyPressed's notifyAll ends it early.
                    synchronized (p_batterySaver) {
                        try {
                            p_batterySaver.wait(10000);
                        } catch (Exception e2) {
                            p_lastUserActionTime = (int) System.currentTimeMillis();
                        }

                    }
                }
            }
        }
    }

    /**
     * Stops the run loop at its next check, stops sound and saves the options.
     */
    public static void p_exitMrgame() {
        p_thread = null;
        sfx_stopAll();
        mrg_saveOptions();
    }

    public static void mrg_exitApp() {
        p_start.exit();
    }

    /**
     * Shows the in-game menu. p_inGame stays true, so menu_start builds menu 2, and the run loop
     * returns to the race when that menu's logic returns false.
     */
    public static void mrg_requestIngameMenu() {
        sfx_stopAll();
        p_gameDisplay = false;
        repaintAll = true;
        menu_start();
    }

    /**
     * Element records are four shorts at p_indexTable2[128 + element*4]: type, data, state and
     * text id. Type 1 opens menu data, types 2 and 3 run actions, type 4 toggles option byte data,
     * and data 1 on an action asks for confirmation. State 0 is normal, 1 greyed, 2 hidden.
     */
    public static void rm_setElementType(int element, int type, int typeData) {
        p_indexTable2[128 + (element * 4)] = (short) type;
        p_indexTable2[128 + (element * 4 + 1)] = (short) typeData;
    }

    public static void p_rm_free() {
    }

    /**
     * Sets up the intro and clears pending special menus; p_loadMain calls it once.
     */
    public static void menu_preinit() {
        p_rm_introMode = true;
        p_gameIntroInited = false;
        p_game_menuInited = false;

        p_rm_specialStartMenu = -1;
        p_rm_specialIngameMenu = -1;
        p_rm_cursorY = -1;

        p_rm_confirming = false;

    }

    public static void rm_setSpecialStartMenu(int menu) {
        p_rm_specialStartMenu = menu;
    }

    public static void rm_setSpecialIngameMenu(int menu) {
        p_rm_specialIngameMenu = menu;
    }

    //Sets up the intro, the start menu or the ingame menu
    public static void menu_start() {
        if (p_rm_introMode) {
            gfx_loadGroup(3);
            txt_loadGroup(2);
            // The intro starts with sound off and asks to confirm element 9, whose action in
            // rm_runkoAction turns sound back on.
            p_options[0] = 0;
            rm_confirm(9);
        } else {
            // Rows fit between y 57 and the softkey line; font 1024 is font 0 drawn with an
            // outline.
            p_rm_maxLines = (298 - gfx_getFontHeight(0) - 57) / gfx_getFontHeight(1024);
            p_rm_gotoGame = false;
            rm_resetStack();
            if (p_inGame) {
                if (p_rm_specialIngameMenu != -1) {
                    rm_pushMenu(p_rm_specialIngameMenu);
                    p_rm_specialIngameMenu = -1;
                } else {
                    rm_pushMenu(2);
                }
                sfx_stopAll();
            } else {
                // The start menu's images and texts are loaded here, and menu_unload frees them
                // when a race starts.
                gfx_loadGroup(0);
                txt_loadGroup(0);
                if (!p_game_menuInited) {
                    rmi_init();
                    p_game_menuInited = true;
                }
                // The special menu goes on top of menu 0, so cancelling it returns to the start
                // menu.
                rm_pushMenu(0);
                if (p_rm_specialStartMenu != -1) {
                    rm_pushMenu(p_rm_specialStartMenu);
                    p_rm_specialStartMenu = -1;
                }
            }
        }
    }

    public static void menu_unload() {
        gfx_unloadGroup(0);
        txt_unloadGroup(0);
        p_rm_textboxText = null;
        p_rm_confirmText = null;
    }

    /**
     * One menu frame. It returns false only when an action set p_rm_gotoGame, which tells the run
     * loop to show the race. The intro waits for an open confirmation to close before it starts.
     */
    public static boolean menu_logic() {

        if (p_rm_introMode) {
            if (!p_gameIntroInited && !p_rm_confirming) {
                rmi_introStart();
                p_gameIntroInited = true;
            }
            repaintScreen = true;
            return true;
        }
        if (p_rm_gotoGame) {
            return false;
        }

        //Scrolling
        while (p_rm_currentMenuScroll > p_rm_currentMenuPointer) {
            p_rm_currentMenuScroll--;
        }
        // Moves the window so the cursor row lies between scroll and scroll+maxLines-1.
        while ((p_rm_currentMenuScroll + p_rm_maxLines) <= p_rm_currentMenuPointer) {
            p_rm_currentMenuScroll++;
        }

        if (p_rm_currentMenuType == 0) {
            p_rm_cursorY = 57 + (p_rm_currentMenuPointer - p_rm_currentMenuScroll) * gfx_getFontHeight(1024);
        } else {
            p_rm_cursorY = -1;
        }

        if (p_rm_confirming) {
            p_rm_cursorY = -1;
        }
        repaintScreen = true;
        return true;
    }

    /**
     * Returns true when the element may run now. An element whose data is 1 opens a confirmation
     * box the first time and returns false. While a box is open every call returns true, which is
     * how the yes answer runs the stored element. The text comes from game_getConfirmationText, or
     * text 30 with the element's label as %1.
     */
    public static boolean rm_confirm(int element) {
        short requesting = p_indexTable2[128 + (element * 4 + 1)];
        if (!p_rm_confirming && requesting == 1) {
            //Confirmation
            p_rm_confirming = true;
            p_rm_confirmElement = element;
            p_rm_confirmText = game_getConfirmationText(element);
            if (p_rm_confirmText == null) {
                p_rm_confirmText = txt_stringParam(p_allTexts[30], p_allTexts[p_indexTable2[128 + (element * 4 + 3)]], 1);
            }
            p_tb_make(1024, p_rm_confirmText, 226, 298 - gfx_getFontHeight(0) - 57, false);
            p_confirmationPage = 0;
        } else {
            return true;
        }
        return false;
    }

    /**
     * Runs a menu element for button 1; other buttons do nothing here. Toggling option 0 off stops
     * sound, and turning option 1 on vibrates for 300 ms as feedback.
     */
    public static void rm_doAction(int membId, int button) {
        short type = p_indexTable2[128 + (membId * 4)];
        short data = p_indexTable2[128 + (membId * 4 + 1)];

        if (type == 1 && button == 1) {
            rm_pushMenu(data);
        }
        if (type == 4 && button == 1) {
            p_options[data] = (byte) (1 - p_options[data]);
            mrg_saveOptions();

            if (data == 0) {
                sfx_stopAll();
            }

            if (data == 1 & p_options[1] != 0) {
                setVibra(300);
            }
        }
        if (type == 2 && button == 1) {
            if (rm_confirm(membId)) {
                rm_runkoAction(membId);
            }
        }
        if (type == 3 && button == 1) {
            if (rm_confirm(membId)) {
                rmi_gameAction(membId);
            }
        }
    }

    /**
     * Built-in actions by element id: 11 returns to the game, 5 quits, 13 goes back a level, 14
     * runs the element waiting for confirmation, 15 cancels the confirmation, 7 resets high scores
     * and best cup totals, 9 turns sound on.
     */
    public static void rm_runkoAction(int id) {
        if (id == 11) {
            p_rm_gotoGame = true;
        }
        if (id == 5) {
            mrg_exitApp();
        }
        if (id == 13) {
            rm_popMenu();
        }
        if (id == 14) {
            // p_rm_confirming is still true here, so rm_confirm lets the stored element through
            // before the flag is cleared.
            rm_doAction(p_rm_confirmElement, 1);
            p_rm_confirming = false;
        }
        if (id == 15) {
            p_rm_confirming = false;
        }

        if (id == 7) {
            hs_resetAll();
            rmi_resetScores();
        }

        if (id == 9) {
            p_options[0] = 1;
        }

    }













	/**
	 * Menu key handling on the game thread, with keycode being the shifted code. An open
	 * confirmation takes all keys, and the intro reacts only to fire after it has started.
	 * Otherwise the current menu type decides.
	 */
	public static void menu_keyPressed(int keycode) {
		if (p_rm_confirming) {
			// Confirmation dialog: softkeys answer, up/down page through the text
			if (mrg_isKey(keycode, 196612)) {
				rm_doAction(14, 1);
			}
			// Plain ids under 65536, such as 9 here, are compared with the shifted code directly,
			// while 196612 is the list of three codes at p_indexTable2[4].
			if (mrg_isKey(keycode, 9)) {
				rm_doAction(15, 1);
			}
			// Paging is clamped between 0 and tb_numPages-1.
			if(mrg_isKey(keycode, KEY_UP) && (--p_confirmationPage < 0)) p_confirmationPage = 0;
			if(mrg_isKey(keycode, KEY_DOWN) && (++p_confirmationPage >= tb_numPages-1)) p_confirmationPage = tb_numPages-1;
			return;
		}
		if (p_rm_introMode) {
			if (p_gameIntroInited) {
				if (mrg_isKey(keycode, KEY_FIRE)) {
					// Leaving the intro frees its image group 3 and text group 2, then builds the
					// start menu.
					p_rm_introMode = false;
					gfx_unloadGroup(3);
					txt_unloadGroup(2);
					menu_start();
					mrg_resetKeys();
					return;
				}
			}
			return;
		}

		switch (p_rm_currentMenuType) {
			case 0: {
				// Regular menu
				int pointerInc = 0;

				// Scrolling, also jumping
				if (mrg_isKey(keycode, KEY_UP))pointerInc = -1;
				if (mrg_isKey(keycode, KEY_DOWN))pointerInc = 1;

				// Steps in the pressed direction, wrapping at both ends, until the cursor rests on
				// an entry in state 0.
				while (pointerInc != 0) {
					cursorBlink = true;
					p_lastCursorBlink = smoothtime;

					p_rm_currentMenuPointer += pointerInc;

					// End of loop
					if (p_rm_currentMenuPointer < 0)
						p_rm_currentMenuPointer = p_rm_currentMenuLength - 1; else if ((p_rm_currentMenuPointer >= p_rm_currentMenuLength))
						p_rm_currentMenuPointer = 0;

					// Keep moving past entries that are not in the normal state
					if (p_indexTable2[128 + (p_rm_currentMenuElements[p_rm_currentMenuPointer] * 4 + 2)] == 0) {
						pointerInc = 0;
					}
				}

				int actionEntry = p_rm_currentMenuElements[p_rm_currentMenuPointer];

				// 131085 and 131087 are two-code lists at offsets 13 and 15. They pass action
				// types 2 and 3, and rm_doAction acts only on type 1.
				if (mrg_isKey(keycode, 196612) || mrg_isKey(keycode, 131085) || mrg_isKey(keycode, 131087)) {
					// Pick the action type from the pressed key
					int actionType = 1;

					if (!mrg_isKey(keycode, 196612)) {
						if (mrg_isKey(keycode, 131085)) {
							actionType = 2;
						}
						else {
							if (mrg_isKey(keycode, 131087)) {
								actionType = 3;
							}
						}
					}
					rm_doAction(actionEntry, actionType);
				}
				break;
			}

			case 1: {
				// Text box
				if (mrg_isKey(keycode, KEY_DOWN)) {
					p_rm_textboxCurrentLine++;
				}

				if (mrg_isKey(keycode, KEY_UP)) {
					p_rm_textboxCurrentLine--;
				}

				// Line scrolling stops at tb_lScrollLine so the last page stays full; for texts
				// that fit it is negative, so the line stays at 0.
				if (p_rm_textboxCurrentLine > tb_lScrollLine) {
					p_rm_textboxCurrentLine = tb_lScrollLine;
				}

				if (p_rm_textboxCurrentLine < 0) {
					p_rm_textboxCurrentLine = 0;
				}
				break;
			}

			case 2: {
				// Game specific menu
				rmi_gameMenu_keyPressed(keycode, p_rm_menuStack[p_rm_stackPos]);

				// Scrolling, also jumping
				if (mrg_isKey(keycode, KEY_UP) || mrg_isKey(keycode, KEY_DOWN)) {
					// Restarts the blink so the cursor is visible right after a move.
					cursorBlink = true;
					p_lastCursorBlink = smoothtime;
				}
				return;
			}
		}

		// Cancel: leave the current menu

		if (mrg_isKey(keycode, 9)) {
			// Cancel at the top level resumes the game when one is running and otherwise asks to
			// quit; at deeper levels it goes back one menu.
			if (p_rm_stackPos == 0) {
				if (p_inGame) {
					rm_doAction(11, 1);
				} else {
					rm_doAction(5, 1);
				}
			} else {
				rm_doAction(13, 1);
			}
		}
	}

	/**
	 * Only game-specific menus get release events, and cancel releases are not passed on.
	 */
	public static void menu_keyReleased(int keycode) {

		switch (p_rm_currentMenuType) {

			case 2: {
				if (!mrg_isKey(keycode, 9)) {
					rmi_gameMenu_keyReleased(keycode, p_rm_menuStack[p_rm_stackPos]);
				}
				break;
			}
		}
	}

	public static void rm_resetStack() {
		p_rm_stackPos = -1;
	}

	/**
	 * Builds the current menu from its record. p_indexTable2[116 + menu] gives base, and
	 * p_indexTable2[56 + base] holds type, topic text, count, then element ids. Type 0 lists
	 * entries that are neither hidden (state 2) nor empty (-1). Type 1 lays out a text box from
	 * fixed text, a high-score table or game text. Type 2 is handled by the game.
	 */
	public static void p_rm_initCurrentMenu() {
		int currentMenu = p_rm_menuStack[p_rm_stackPos];

		short base = p_indexTable2[116 + currentMenu];

		p_rm_currentMenuType = p_indexTable2[56 + base];
		p_rm_currentMenuTopic = p_indexTable2[56 + base + 1];

		p_rm_currentMenuLength = 0;
		p_rm_currentMenuScroll = 0;

		if (p_rm_currentMenuType == 0) {

			for (int i = 3; i < (p_indexTable2[56 + base + 2] + 3); i++) {
				short entry = p_indexTable2[56 + base + i];
				if (entry == -1) {
					continue;
				}
				if(p_indexTable2[128 + (entry * 4 + 2)] != 2) {
					p_rm_currentMenuElements[p_rm_currentMenuLength] = entry;
					p_rm_currentMenuLength++;

				}
			}
		} else {
			if (p_rm_currentMenuType == 1) {

				short textType = p_indexTable2[56 + base + 2];
				short textID = p_indexTable2[56 + base + 3];

				switch (textType) {
					case 1: {
						p_rm_textboxText = p_allTexts[textID];
						// Menu 3 appends text 2 after a blank line.
						if(currentMenu == 3) {
							p_rm_textboxText += "\n\n" +  p_allTexts[2]; 
						}
						break;
					}
					
					case 2: {
						if(textID < 256) {
							p_rm_textboxText = hs_getHighscore_text(textID);
						}
						break;
					}
					
					case 3: {
						if(textID < 256) {
							p_rm_textboxText = rmi_getTextBoxText(textID);
						}
					}
				}
				p_tb_make(
						1024,
						p_rm_textboxText,
						226,
						298 - gfx_getFontHeight(0) - 57,
						false);

				p_rm_textboxCurrentLine = 0;
				// A text box counts as one entry.
				p_rm_currentMenuLength++;

			} else {
				if(p_rm_currentMenuType == 2) {
					rmi_gameMenu_init(currentMenu);
				}
			}
		}
	}

	/**
	 * Saves the cursor of the covered level and opens menu menuEntry with the cursor on its first
	 * entry; the stack has five slots.
	 */
	public static void rm_pushMenu(int menuEntry) {
		if (p_rm_stackPos >= 0) {
			p_rm_pointerStack[p_rm_stackPos] = p_rm_currentMenuPointer;
		}

		p_rm_stackPos++;

		p_rm_menuStack[p_rm_stackPos] = menuEntry;

		p_rm_currentMenuPointer = 0;
		p_rm_initCurrentMenu();
	}

	/**
	 * Goes back one level and restores the cursor saved when that level was covered.
	 */
	public static void rm_popMenu() {
		p_rm_stackPos--;
		p_rm_currentMenuPointer = p_rm_pointerStack[p_rm_stackPos];

		p_rm_initCurrentMenu();
	}

	/**
	 * Get element's location in a menu
	 * @param menuEntry menu to search
	 * @param entry element to find
	 * @return position of the element, or -1 if it is not in the menu
	 */
	public static int rm_getElementPosition(int menuEntry, int entry) {
		short base = p_indexTable2[116 + menuEntry];
		for (int i = 0; i < p_indexTable2[56 + base + 2]; i++) {
			int index = p_indexTable2[56 + base + 3 + i];
			if (index == entry) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Writes entry at beforeEntry's position in the menu's list and moves the later entries one
	 * place toward the end. The stored count does not change, so the entry in the last slot is
	 * pushed out.
	 */
	public static void rm_insertElement(int menuEntry, int entry, int beforeEntry) {
		int position = rm_getElementPosition(menuEntry, beforeEntry);
		short base = p_indexTable2[116 + menuEntry];
		int len = p_indexTable2[56 + base + 2];

		for (int i = len-1; i > position; i--) {
			p_indexTable2[56 + base + i + 3] = p_indexTable2[56 + base + 2 + i];
		}

		p_indexTable2[56 + base + position + 3] = (short) entry;
	}


	/**
	 * Inserts before the entry that follows afterEntry, which places it right after afterEntry.
	 */
	public static void rm_addElement(int menuEntry, int entry, int afterEntry) {
		int position = rm_getElementPosition(menuEntry, afterEntry);
		short base = p_indexTable2[116 + menuEntry];
		short d = p_indexTable2[56 + base + 4 + position];

		rm_insertElement(menuEntry, entry, d);
	}

	/**
	 * Overwrites whichEntry's slot with entry.
	 */
	public static void rm_replaceElement(int menuEntry, int entry, int whichEntry) {
		int position = rm_getElementPosition(menuEntry, whichEntry);
		p_indexTable2[56 + p_indexTable2[116 + menuEntry] + 3 + position] = (short) entry;
	}

	/**
	 * Closes the gap left by entry and puts -1 in the last slot; p_rm_initCurrentMenu skips -1, so
	 * the count can stay as it is.
	 */
	public static void rm_removeElement(int menuEntry, int entry) {
		int position = rm_getElementPosition(menuEntry, entry);
		short base = p_indexTable2[116 + menuEntry];

		short len = p_indexTable2[56 + base + 2];
		for (int i = position; i < len - 1; i++) {
			p_indexTable2[56 + base + i + 3] = p_indexTable2[56 + base + i + 4];
		}

		p_indexTable2[56 + base + len + 2] = -1;
	}

	/** Return width of the selected entry's label, including an option's value */
	public static int rm_getSelectWidth(int fontLabel) {
		int maxWidth = 0;

		int m = p_rm_currentMenuElements[p_rm_currentMenuPointer] * 4;
		short value = p_indexTable2[128 + m + 1];
		StringBuffer buffer = new StringBuffer(p_allTexts[p_indexTable2[128 + m + 3]]);
		int width;

		// Option entries add " : " and the on or off text (36 or 37).
		if(p_indexTable2[128 + m] == 4) {
			buffer.append(" : ");
			buffer.append(p_options[value] != 0 ? p_allTexts[36] : p_allTexts[37]);
			width = gfx_stringWidth(fontLabel, buffer.toString());
		}
		else {
			width = gfx_stringWidth(fontLabel, buffer.toString());
		}

		return width;
	}

	/**
	 * Draws up and down arrows centred at x 120 just above the bottom line, first in black, then
	 * in white one pixel right and up, so the black copy shows as a shadow. Nothing is drawn while
	 * the loading box is pending.
	 */
	public static void rm_paintScrollArrows(boolean up, boolean down) {
		if (p_lb_fillScreen) {
			return;
		}

		final int arrowSize = 1;

		int _y = 298 - gfx_getFontHeight(1024) + (gfx_getFontHeight(1024) >> 1);
		int _h = gfx_getFontHeight(1024) >> 1;
		int _x = 120;
		int _w = _h;

		p_activeGraphics.setColor(0x000000);

		if (up) {
			gfx_fillTriangle(_x - _w, _y - arrowSize, _x, _y - _h - arrowSize, _x + _w, _y - arrowSize);
		}

		if (down) {
			gfx_fillTriangle(_x - _w, _y + arrowSize, _x, _y + _h + arrowSize, _x + _w, _y + arrowSize);
		}

		_x++;
		_y--;
		p_activeGraphics.setColor(0xffffff);

		if (up) {
			gfx_fillTriangle(_x - _w, _y - arrowSize, _x, _y - _h - arrowSize, _x + _w, _y - arrowSize);
		}

		if (down) {
			gfx_fillTriangle(_x - _w, _y + arrowSize, _x, _y + _h + arrowSize, _x + _w, _y + arrowSize);
		}
	}

	/**
	 * Draws the given text ids as softkey labels, the left one at x 3 and the right one
	 * right-aligned at x 237 on the bottom line; -1 leaves that side empty.
	 */
	public static void rm_paintSoftkeys(int rightKey, int leftKey) {
		if (p_lb_fillScreen) {return;}
		p_bgColor = 0x000000;
		p_activeGraphics.setColor(0xffa000);

		if (leftKey != -1) {
			gfx_drawString(1024, p_allTexts[leftKey], 3, 298 - gfx_getFontHeight(1024), 20);
		}

		if (rightKey != -1) {
			gfx_drawString(1024, p_allTexts[rightKey], 237, 298 - gfx_getFontHeight(1024), 24);
		}
	}

	/**
	 * Draws the current menu's title at the top centre in font 1 with an outline (1025).
	 */
	public static void rm_drawTopic() {
			p_bgColor = 0x000000;
			p_activeGraphics.setColor(0xffffff);
			gfx_drawString(1025,
							p_allTexts[p_rm_currentMenuTopic],
							240>>1,
							18,
							17);

	}

	


	/**
	 * Draws the menu screen: a confirmation box with paging arrows and yes/no softkeys, the intro,
	 * or the current menu. Drawing a normal menu sets p_batterySaving, which allows the run loop
	 * to wait.
	 */
	public static void menu_paint() {
		gfx_setClip(0, 0, 240, 299);
		if(p_rm_confirming) {
			rmi_paintBackground();
			int fullRegion = 57;

				// Print text
			
					final int tb_left = 7;
					final int tb_top = fullRegion;
						p_bgColor = 0x000000;
						p_activeGraphics.setColor(0xffffff);
					tb_draw(1024, tb_left, tb_top, p_confirmationPage * tb_maxLines);
					// Paint the scroller
					boolean paintUp, paintDown;

					// Up-Arrow
					if(p_confirmationPage > 0) {
						paintUp = true;
					}
					else {
						paintUp = false;
					}

					if(p_confirmationPage < tb_numPages - 1) {
						paintDown = true;
					}
					else {
						paintDown = false;
					}
					// Paint the scroller
					rm_paintScrollArrows(paintUp, paintDown);
					// Paint softkeys
					int rightKey = -1;
					rightKey = 28;
					
					int leftKey = -1;
					leftKey = 29;

					rm_paintSoftkeys(rightKey, leftKey);
					return;
		}

		if (p_rm_introMode) {
			rmi_introPaint();
			int rightKey = 74;
			rm_paintSoftkeys(rightKey, -1);
			return;
		}

		p_batterySaving = true;

		rmi_paintBackground();

		final int top = 57;

		int y = top;

		int rightKey = -1;
		int leftKey = -1;

		// Scrolling
		boolean paintUp = false;
		boolean paintDown = false;

		// Left softkey depends on the menu depth and on whether a game is running
		leftKey = p_inGame ? 35 : 34;
		if(p_rm_stackPos > 0) {
			leftKey = 32;
		}


		switch (p_rm_currentMenuType) {
			// Normal menu style

			case 0: {
				// Option entries show their on or off state. Greyed entries (state 1) are drawn
				// grey, and the cursor entry is drawn white and gives the right softkey its label.
				int e = 0, color = 0;
				String myString;
				int elementState = 0;

				// Draw the visible entries
				for (int i = p_rm_currentMenuScroll; (i < p_rm_currentMenuLength && (i - p_rm_currentMenuScroll) < p_rm_maxLines); i++) {
					e = p_rm_currentMenuElements[i] * 4;

					int type = p_indexTable2[128 + e];
					short value = p_indexTable2[128 + e + 1];
					elementState = p_indexTable2[128 + e + 2];
					int textID = p_indexTable2[128 + e + 3];

					myString = p_allTexts[textID];

					switch (type) {
						case 4: {
							myString += " : ";
							if (p_options[value] == 1) {
								myString += p_allTexts[36];
							} else {
								myString += p_allTexts[37];
							}
							break;
						}
					}

					// Which color should it get?
					color = 0xffa000;

					if (elementState == 1) {
						color = 0x606060;
					} else {
						// Selected?
						if (i == p_rm_currentMenuPointer) {
							color = 0xffffff;

							switch (type) {
								case 4:
								case 5:
									rightKey = 33;
									break;

								default:
									rightKey = 31;
									break;
							}
						}
					}


					// Output

					p_bgColor = 0x000000;
					p_activeGraphics.setColor(color);
					gfx_drawString(1024, myString, 120, y, 17);

					y += gfx_getFontHeight(1024);
				}

				// Up-Arrow
				if (p_rm_currentMenuScroll > 0) {
					paintUp = true;
				}

				// Down-Arrow
				if (p_rm_currentMenuScroll < (p_rm_currentMenuLength - p_rm_maxLines)) {
					paintDown = true;
				}

				// Paint the scroller
				rm_paintScrollArrows(paintUp, paintDown);

				rm_paintSoftkeys(rightKey, leftKey);
				break;
			}
			case 1: {
				final int tb_left = 7;
				final int tb_top = 57;
				final String text = p_rm_textboxText;

				
				// Print text
				p_activeGraphics.setColor(0xffa000);
				
				tb_draw(1024,
								tb_left, tb_top,
								p_rm_textboxCurrentLine);

				// Paint the scroller
				// Up-Arrow
				if (p_rm_textboxCurrentLine > 0) {
					paintUp = true;
				}

				// Down-Arrow
				if (p_rm_textboxCurrentLine < tb_lScrollLine) {
					paintDown = true;
				}

				// Paint the scroller
				rm_paintScrollArrows(paintUp, paintDown);

				rm_paintSoftkeys(rightKey, leftKey);

				break;
			}
			case 2: {
				rmi_gameMenu_paint(p_rm_menuStack[p_rm_stackPos]);
				break;
			}
		}

	}












	/**
	 * Inserts a score into table table and returns its place from 0 to 9, or -1 when it does not
	 * make it in. Entries with id 0 always take a new row. A non-zero id keeps one row per id: a
	 * better score moves that row up, and a score that is not better is dropped. Shown positions
	 * are recomputed so equal scores share a place, and the table is saved.
	 */
	public static int hs_addScore(int table, String name, int score, int scoreType, int id, String comment) {
		if ((hs_currentTable != table) || (hs_data_int == null)) {
			hs_load(table);
		}

		int addedPlace = -1;

		for (int myPlace = 0; myPlace < 10; myPlace++) {
			// A score must be strictly higher than the stored one, so a tie goes below the
			// existing entries.
			if (score <= hs_data_int[ myPlace ]) {
				continue;
			}

			// Moving rows 8 down to myPlace one place down drops row 9.
			if (id == 0) {
				// Entries without an id always get a new line: move down the old values
				for (int i = 8; i >= myPlace; i--) {
					for (int k = 0; k < 5; k++) {
						hs_data_int[(i + 1) + (k * 10)] = hs_data_int[i + (k * 10)];
					}

					for (int k = 0; k < 2; k++) {
						hs_data_string[(i + 1) + (k * 10)] = hs_data_string[i + (k * 10)];
					}
				}
			} else {
				// Look for an existing entry with the same id
				int oldPlace = -1;
				for (int i = 0; i < 10; i++) {
					if (hs_data_int[i + 40] == id) {
						oldPlace = i;
					}
				}

				if (oldPlace == -1) {
					// Move down the old values
					for (int i = 8; i >= myPlace; i--) {
						for (int k = 0; k < 5; k++) {
							hs_data_int[(i + 1) + (k * 10)] = hs_data_int[i + (k * 10)];
						}

						for (int k = 0; k < 2; k++) {
							hs_data_string[(i + 1) + (k * 10)] = hs_data_string[i + (k * 10)];
						}
					}
				} else {
					// The existing entry with this id is at least as good
					if (oldPlace < myPlace) {
						break;
					}

					// Move down the values above the old entry, replacing it
					if (oldPlace > myPlace) {
						// Only the rows between the new place and the old row move, so the old row
						// is overwritten and no other row is lost.
						for (int i = oldPlace - 1; i >= myPlace; i--) {
							for (int k = 0; k < 5; k++) {
								hs_data_int[(i + 1) + (k * 10)] = hs_data_int[i + (k * 10)];
							}

							for (int k = 0; k < 2; k++) {
								hs_data_string[(i + 1) + (k * 10)] = hs_data_string[i + (k * 10)];
							}
						}
					}
				}
			}

			// Fill in the new entry
			if (null == name) {
				// Without a name, the local date and time formatted with text 27 are stored as the
				// name. The UTC date gives the zone's offset, computed once; then the local time.
				int now = (int) (System.currentTimeMillis() / 1000);
				p_cal_setTime(now);
				if (p_cal_timezoneTemp == -1) {
					p_cal_timezoneTemp = TimeZone.getDefault().getOffset(1, p_cal_year, p_cal_month - 1, p_cal_day, 1,
							p_cal_secs * 1000) / 1000;
				}
				p_cal_setTime(now + p_cal_timezoneTemp);
				// Text 27 gives the layout, with %1 for the year up to %6 for the second.
				name = cal_format(p_allTexts[ 27 ]);
			}

			hs_data_int[myPlace] = score;
			hs_data_int[myPlace + 10] = myPlace; // Position
			hs_data_int[myPlace + 20] = scoreType; // Score type
			hs_data_int[myPlace + 30] = (int) (System.currentTimeMillis() / 1000); // Date in seconds
			hs_data_int[myPlace + 40] = id; // Entry id

			hs_data_string[myPlace] = name;
			hs_data_string[myPlace + 10] = (comment == null ? "" : comment);

			addedPlace = myPlace;
			break;
		}

		// Score did not make it into the table
		if (addedPlace < 0) {
			return -1;
		}

		int samePlace = 1;
		int lastScore = -1;

		// Calculate elements positions (those who have the same can differ)
		for (int i = 0; i < 10; i++) {
			// Example with non-zero ids: scores 500, 500, 300 get positions 1, 1, 3. Rows with id
			// 0 always get their own row number.
			if ((hs_data_int[i] != lastScore) || (hs_data_int[i + 40] == 0)) {
				hs_data_int[i + 10] = i + 1;
				samePlace = i + 1;
				lastScore = hs_data_int[i];
			} else {
				hs_data_int[i + 10] = samePlace;
			}
		}

		hs_save();

		return addedPlace;
	}


	/**
	 * Creates the table arrays if needed and reads table table from record store "420" + table: 50
	 * ints, then 20 UTF strings. A missing store is filled with defaults and saved by hs_reset,
	 * and the call returns false.
	 */
	public static boolean hs_load(int table) {
		if (hs_data_int == null) {
			hs_data_int = new int[50];
			hs_data_string = new String[20];
		}

		hs_currentTable = table;

		byte[] data = mrg_loadData("420" + hs_currentTable);

		if (data == null) {
			hs_reset(table);
			return false;
		}

		try {

			p_bd_byteStream = new ByteArrayInputStream(data);
			p_bd_dataStream = new DataInputStream(p_bd_byteStream);

			for (int i = 0; i < hs_data_int.length; i++) {
				hs_data_int[i] = p_bd_dataStream.readInt();
			}

			for (int i = 0; i < hs_data_string.length; i++) {
				hs_data_string[i] = p_bd_dataStream.readUTF();
			}

			p_bd_byteStream = null;
			p_bd_dataStream = null;
			data = null;
		} catch (Exception e) {
			return true;
		}

		return true;
	}

	/**
	 * Writes the current table in the layout hs_load reads and returns mrg_saveData's result;
	 * returns false when no table was selected.
	 */
	public static boolean hs_save() {
		if (hs_currentTable < 0) {
			return false;
		}

		boolean result = false;
		byte[] data;

		try {

			p_be_byteStream = new ByteArrayOutputStream();
			p_be_dataStream = new DataOutputStream(p_be_byteStream);

			for (int i = 0; i < hs_data_int.length; i++) {
				p_be_dataStream.writeInt(hs_data_int[i]);
			}

			for (int i = 0; i < hs_data_string.length; i++) {
				p_be_dataStream.writeUTF(hs_data_string[i]);
			}

			data = p_be_byteStream.toByteArray();

			p_be_byteStream = null;
			p_be_dataStream = null;

			result = mrg_saveData("420" + hs_currentTable, data);
			data = null;
		} catch (Exception e) {
			return result;
		}

		return result;
	}


	/**
	 * Resets each table (only table 0 here) and restores the current table number; the arrays keep
	 * the last reset table's data.
	 */
	public static void hs_resetAll() {
		int s = hs_currentTable;
		for (int i = 0; i < 1; i++) {
			hs_reset(i);
		}

		hs_currentTable = s;
	}

  
	/**
	 * Fills table tablenum with defaults from the game_hs_* callbacks, positions 1 to 10, id 0 and
	 * the current time, then saves it.
	 */
	public static void hs_reset(int tablenum) {
		int i;
		if (hs_data_int==null) {
			hs_data_int=new int[50];
			hs_data_string=new String[20];
		}

		hs_currentTable=tablenum;

		for (i=0;i<10;i++) {
			hs_data_int[i+10]=i+1;
			hs_data_int[i]=game_hs_defaultscore(hs_currentTable, i);
			hs_data_int[i+20]=game_hs_defaultextra(hs_currentTable, i);
			hs_data_string[i]=game_hs_defaultname(hs_currentTable, i);

			hs_data_int[i+40]=0;
			hs_data_int[i+30]=hs_generateSessionID();
			hs_data_string[i+10]="";
		}
		hs_save();
	}

	/**
	 * Drops the table from memory; the next access loads it again.
	 */
	public static void hs_unload(){
		if (hs_data_int != null){
			int i;
		    for(i=0;i<20;i++)
				hs_data_string[i]= null;
			hs_data_int = null;
			hs_data_string = null;
		}
	}

	/**
	 * Seconds since the epoch, used both as a session id and as a time stamp.
	 */
	public static int hs_generateSessionID(){
		return (int)(System.currentTimeMillis()/1000);
		
	}

	/**
	 * Formats the ten rows for p_tb_make. Char 20 starts a left-aligned line with position and
	 * name, and char 21 splits it so the score is right-aligned on the same line.
	 */
	public static String hs_getHighscore_text(int tab){
		// Reloads when a different table is asked for, or after hs_unload.
		if ((hs_currentTable != tab) || (hs_data_int == null))
			hs_load(tab);
		
		final char opentab=(char)20;
		final char middletab=(char)21;
		
		StringBuffer sb = new StringBuffer();
		
		for(int i = 0;i < 10;i++){
			sb.append(opentab);
			sb.append(hs_data_int[10+i]);
			sb.append(' ');
			sb.append(hs_data_string[i]);
			sb.append(middletab);
			sb.append(hs_data_int[i]);
		}
		
		return sb.toString();
		
		
	}

	public static void p_tb_make(final int font,final String text,int width,int areaheight,boolean dobackup){
		
		int tpos;
		int p, p2;
		int nextalign;
		int rowpos;
		int align;
		int lastpause;
		int lastyield;
		int i;
		// we want to backup some vars for later re-update of the defaultText
		if (dobackup){
			p_tbBackupFont=font;
			p_tbBackupString=text;
			p_tbBackupWidth=width;
			p_tbBackupHeight=areaheight;
		}

		// let's make up an array for each needed line, and then scroll it up or down
		tpos=0;
		rowpos=-1;
		p=-1;
		align=17;

		// Clears the old lines first so their strings can be collected.
		for(i=0;i<tb_lines.length;i++){
			tb_lines[i]=null;
			tb_lines_right[i]=null;
		}
		System.gc();

		tb_maxwidth=width;
		// At least one line per page, even when areaheight is below the font height.
		tb_maxLines=areaheight/gfx_getFontHeight(font);
		if (tb_maxLines<1)
			tb_maxLines=1;

		tb_numLines=0;

		int doText;
		int lineEnd;
		int cancelSaveLine;
		int addnewline;
		String multiline=null;
		p2=-1;
		doText=0;
		lastpause=(int)System.currentTimeMillis();
		lastyield=0;

		tb_loadFinished=false;

		while( tpos <text.length() ){
			// keep the loading box alive while long texts are split
			if (!p_inGame && (int)(System.currentTimeMillis()-lastpause)>250 && lastyield==0){
				mrg_drawLoadingBox();
				lastpause=(int)System.currentTimeMillis();
			}
			addnewline=1;
			cancelSaveLine=0;
			lineEnd=tpos;
			nextalign=-1;
			char ch = text.charAt(tpos);
			
			// A newline leaves addnewline at 1, so the line ends here and the newline itself is
			// not stored.
			if(ch =='\n'){ 
			}else if (ch == (char) 20){ 
					 nextalign=20;
			}else if( ch == (char)22 ){ 
					 nextalign=17;
			}else if( ch == (char)21 ){ 
					 // In a left-aligned line, the first char 21 records the left column and the
					 // line continues as if it were a space.
					 if (align== 20 && p2< 0 ){
							 multiline= text.substring(p+1,tpos);
							 p2=tpos;
							 addnewline=0;
							 ch =' '; 
					 }else{
							 nextalign=24; 
					 }
			 }else{
					 doText=1;
					 addnewline=0;
			 }

			 // A control char before any text only sets the alignment and moves p past it.
			 if(doText==0 && nextalign!=-1 ){
				 align=nextalign;
				 addnewline=0;
				 nextalign=-1;
				 p++;
			 }else if(addnewline==0 ){ 

				 lineEnd=tpos;
				 // Measures the line including the current character. On overflow it ends at the
				 // split point, else at the last space, else just before this character.
				 if ( gfx_stringWidth( font,text.substring(p+1, tpos+1))>=tb_maxwidth){
					 addnewline=1;
					 if (p2>=0){
						 lineEnd=p2;
						 p2=-1;
						 nextalign=24;
					 }else{
						 if (rowpos!=-1){
							 lineEnd=rowpos;
						 }else{
							 lineEnd=tpos-1;
							 cancelSaveLine=1;
						 }
					 }
				 }
			 }

			 // Remembers the last space as the word break; a split char counts, since it was
			 // turned into a space.
			 if (ch==' ')
				 rowpos=tpos;


			 if ((addnewline==0) && (tpos == text.length()-1) ){
				 addnewline=1;
				 lineEnd=text.length();
			 }

			 if (addnewline!=0){

				 if(p2>=0){
					 tb_lines[tb_numLines]= multiline;
					 tb_lines_right[tb_numLines]=text.substring(p2+1, lineEnd);
					 tb_aligns[tb_numLines]=-65535;
					 p2=-1;
				 }else{
					 tb_lines[tb_numLines]= text.substring(p+1, lineEnd);
					 tb_aligns[tb_numLines]=align;
				 }
				 p=lineEnd;
				 tpos=lineEnd;
				 // With no space to drop, p moves back one so the next line starts at lineEnd
				 // itself instead of after it.
				 if (cancelSaveLine!=0)
					 p--;
				 tb_numLines++;

				 rowpos=-1;
				 doText=0;
				 if (nextalign!=-1)
					 align=nextalign;

			 }
			 tpos++;
		}

		tb_numPages=0;
		// Rounds up: 7 lines at 3 per page give 3 pages.
		for(;tb_numPages*tb_maxLines<tb_numLines;tb_numPages++){

		}

		tb_lScrollLine=tb_numLines-tb_maxLines;

		tb_loadFinished=true;

		System.gc();

	}

	/**
	 * Draws one page of the laid-out text from line firstline, one font height apart. Centred and
	 * right anchors are placed at the middle or right end of tb_maxwidth. A two-column line draws
	 * its left part at x and its right part right-aligned at x + tb_maxwidth.
	 */
	public static void tb_draw(final int font,int x,int y,int firstline){

		int ali;
		int al_x;
		int lastAlign;
		if (!tb_loadFinished)
			return;

		// here we're going to draw the text in the given area
		for(int l=firstline;l<firstline+tb_maxLines&&l<tb_numLines;l++){
			if (l<0||l>=100)
				continue;

			ali=tb_aligns[l];
			lastAlign=-1;

			al_x=x;
			if ( ali==-65535){
				ali=20;
				lastAlign=20;
			}

			if ((ali&1)!=0)
				al_x=x+(tb_maxwidth>>1);

			if ((ali&8)!=0)
				al_x=x+tb_maxwidth;

			// check alignement
			gfx_drawString(font,tb_lines[l],al_x,y,ali);
			if( lastAlign == 20){
				gfx_drawString(font,tb_lines_right[l],al_x+tb_maxwidth,y,24);
			}
			y+=gfx_getFontHeight(font);
		}
	}

	// converts a time in seconds into date and time of day
	public static void p_cal_setTime(int t){
		// Days since the epoch are shifted to a count whose years begin in March. The month
		// formula (5d+2)/153 then gives 0 for March, and indexes 10 and 11 become January and
		// February of the following year. Years use 1461-day four-year cycles only.
		p_cal_day= ( t/86400 + 718812 + 730 - 28 - 31 ) ;
		p_cal_secs = t % 86400;
		p_cal_year = (p_cal_day * 4 +3 ) / 1461;
		p_cal_day -= p_cal_year * 1461/4;
		p_cal_month = (5 * p_cal_day + 2) / 153;
		// For example day index 0 gives month index 0, which is month 3, and day 1.
		p_cal_day += 1 - ( (153 * p_cal_month + 2 ) / 5);

		int yearcarry = p_cal_month / 10;
		p_cal_month += 3 - 12 * yearcarry;
		p_cal_year += yearcarry;
	}

	/**
	 * Zero-pads value to sz digits and puts it in place of %pos in p_cal_tmpstr; for example 7 at
	 * size 2 gives 07.
	 */
	public static void p_cal_fmt(int pos, int value,int sz){

		StringBuffer sb = new StringBuffer();

		sb.append(value);
		while (sb.length() < sz)
			sb.insert(0, '0');

		p_cal_tmpstr = txt_stringParam(p_cal_tmpstr, sb.toString(), pos);
	}

	/**
	 * Fills %1 year, %2 month, %3 day, %4 hour, %5 minute and %6 second from the last
	 * p_cal_setTime.
	 */
	public static String cal_format(final String st){

		p_cal_tmpstr= st;

		p_cal_fmt(1, p_cal_year, 4);
		
		p_cal_fmt(2, p_cal_month, 2);

		p_cal_fmt(3, p_cal_day, 2);

		p_cal_fmt(4, p_cal_secs / 3600, 2);

		p_cal_fmt(5, (p_cal_secs / 60) % 60, 2);

		
		p_cal_fmt(6, p_cal_secs % 60, 2);

		return p_cal_tmpstr;
	}





	

//////////////////////////////////RMI CALLBACKS/////////////////////////////////////////
	public static String game_getConfirmationText(int menuid) {
		// Element 17 has its own confirmation text; other elements use the default built in
		// rm_confirm.
		switch (menuid) {			
			case 17: return p_allTexts[24];
		}
		return null;
	}

	
	/////////////////////////////

	public static void set_menu_access(){

		// Updates menu element records from the options. State words sit at 128 + element*4 + 2,
		// so 222 is element 23, 226 element 24, 218 element 22, 194 element 16 and 130 element 0.
		// Cup entries 23 and 24 are greyed until options 4 and 5 are set, and element 16 is
		// greyed.
		p_indexTable2[222]=(short)(1-p_options[4]);
		p_indexTable2[226]=(short)(1-p_options[5]);


		// The last rm_setElementType call decides element 17: data 1 when a continue level is
		// saved, so starting anew then asks for confirmation, and data 0 otherwise.
		if (p_options[6]==1)
			rm_setElementType(17,3,0);
		else
			rm_setElementType(17,1,11);

		p_indexTable2[218]=0;

		rm_setElementType(17,3,0);

		p_indexTable2[194]=1;

		int continueState=2;
		if(p_options[11]>0)
			continueState=0;

		// Element 0 is hidden (state 2) unless a continue level is saved.
		p_indexTable2[130]=(short)continueState;

		if(p_options[11]>0)
			rm_setElementType(17,3,1);
		else
			rm_setElementType(17,3,0);


	}

	/**
	 * Runs once, when the start menu is first built.
	 */
	public static void rmi_init(){
		intro_randtable=null;
		sfx_stopAll();
		set_menu_access();
	}

	/**
	 * Starts the chosen cup at the given difficulty; p_rm_gotoGame makes menu_logic hand over to
	 * the race.
	 */
	public static void startcup(int difficulty){
		camel_setdifficulty(difficulty);
		p_rm_gotoGame=true;
	}

	//////////////////////////////////rmi FUNCTIONS/////////////////////////////////////////////
	
	public static void rmi_resetScores() {
		// Clears the three best cup totals shown in the menus.
		p_options[7]=0;
		p_options[8]=0;
		p_options[9]= 0;
	}
	
	/**
	 * Game menu actions: 18 and 19 start a cup at difficulty 0 or 1, 12 ends the race, 22 to 24
	 * choose cups 0 to 2, 17 starts single races from level 0, 0 continues them from the saved
	 * level, and 11 resumes the running race.
	 */
	public static void rmi_gameAction(int action) {
		
		show_loading_guys=true;
		if (action==18 || action==19) 
			startcup(action-18);

		if (action==12){
			p_rm_gotoGame=true;
			game_exit();
		}

		// A cup that was won before opens menu 10 first; otherwise it starts at difficulty 0.
		if ( action >= 22 && action <=24){
			int index=action-22;
			p_options[12]=(byte)index;
			camel_setgamemode(0, index);
			if(p_options[4+index]==1){
				rm_pushMenu(10);
			}else{
				startcup(0);
			}
		}
		
		if (action==17){
			camel_continueGame=false;
			camel_setgamemode(1,0);
			camel_setdifficulty(0);
			p_rm_gotoGame=true;
		}

		if (action==0){
			camel_continueGame=true;
			camel_setgamemode(1,p_options[11]-1);
			camel_setdifficulty(0);
			p_rm_gotoGame=true;
		}
		
		// Resuming a race in progress shows text 98 in a box that waits for a key, which also
		// pauses game time.
		if (action==11){
			if (alibox_on==false && (race_status==3 || race_status==STATUS_COUNTDOWN))
				ali_textbox(p_allTexts[98] , true, -1, -1);
			p_rm_gotoGame=true;
		}
	}
	
	/**
	 * Fills intro_randtable. The inner loop draws again until the value differs from the previous
	 * one, so neighbours never match. Then it plays sound 0 once.
	 */
	public static void rmi_introStart() {


		intro_randtable=new byte[1024];
		int rnd=-1;
		int t;
		for( int i=0;i<1024;i++){
			// never repeat the previous value
			for(t=rnd;t==rnd;t=(rand()%5));
			intro_randtable[i]=(byte)t;
			rnd=t;
		}

		p_playSound(0,128,1);


	}
	
	/**
	 * Draws the intro from the time since its first frame, in 2000 ms steps: sequence = time /
	 * 2000. Sprites slide in at 240 pixels per 1024 ms, two scrolling road rows start at y 73 and
	 * 225, and from sequence 10 an image fades in. At sequence 14 (28 s) it ends by sending
	 * hideNotify's key press.
	 */
	public static void rmi_introPaint() {
		if (introtimestart ==-1)
			introtimestart=smoothtime;
		
		int instime=smoothtime-introtimestart;
		
		int by1=73;
		int by2=225;
		
		int bgmove=0;
		int introsprt=-1;
		
		int fadein=-65536;
		
		boolean show_choose=false;
		
		boolean show_fuel=false;
		
		int sequence=instime/2000;
		int seqtime=instime-2000*sequence;
		
		switch(sequence){
		case 0:
		case 1:
			introsprt=-1;
		break;
			
		case 2:
			introsprt=42;
			// Slides in from the right: at 0 ms the offset is 2000*240>>10 = 468 pixels, shrinking
			// toward 0.
			bgmove=(2000-seqtime)*240>>10;
			if (bgmove<0)
				bgmove=0;
			break;
		case 3:
		case 4:
			introsprt=42;
			bgmove=0;
			break;
				
		case 5:
			introsprt=42;
			bgmove=-(seqtime*240>>10);
			
			if(seqtime>1000)
				show_fuel=true;
			break;
		case 6:
			show_fuel=true;
			break;
			
		case 7:
			introsprt=41;
			bgmove=(2000-seqtime)*240>>10;
			break;

		case 8:case 9:
			introsprt=41;
			bgmove=0;
			break;
		
		case 10: case 11:
			// Runs from -58 at 20 s to 0 after 928 ms more, one pixel per 16 ms; it is the x of
			// the image drawn at the lower road row.
			fadein= ( ((seqtime+2000*(sequence-10))>>4)-58);
			if (fadein>0)
				fadein=0;
			
			introsprt=41;
			bgmove=0;
		break;
			
		case 12:
			fadein=0;
			introsprt=41;
			bgmove=-(seqtime*240>>10);
			show_choose=true;
			
			break;
		case 13:
			// Grows with the square of time and pushes the two road rows apart by a quarter of its
			// value.
			fadein=(seqtime*seqtime*240>>21);
			break;
		
		case 14:
			p_mrgame.keyPressed(p_indexTable2[4]-30);
			return;
		}

		
		int y2=by2,y1=by1;
		
			
		if (fadein>0){
			y2+=fadein>>2;
			y1-=fadein>>2;
		}
		
			
		int iColor;
		int bandtop,bandbottom;

		for(int i=0;i<15;i++){

			// Fifteen colour bands of about 299/16 pixels each; after sequence 1, only bands
			// between the two road rows are redrawn.
			bandtop=(i*299>>4);
			bandbottom=((i+1)*299>>4);

			if (sequence<2 || (bandbottom>=y1 && bandtop<=y2) ){

			
				iColor=colorslide(0xf60000, 0xa00000, i<<4);
				p_activeGraphics.setColor(iColor);
				p_activeGraphics.fillRect(0, bandtop, 240, bandbottom);
				
			}

		}
		
		// draw the road stripes
		int lo_y1,lo_y2;
		
	    lo_y1=y2;
	    lo_y2=y1;
	    
	    // Draws road pieces 74 pixels apart in pairs of rows, the upper row moving left and the
	    // lower right. Each further pair is 48 pixels further out and scrolls faster (grmult),
	    // until the lower row leaves the screen.
	    for(int grmult=3;y2<299;grmult++){

	    int xaxis, xaxis2, gridx, gridy,animation,animation2, gmax;
		    xaxis=-((instime*grmult>>5)%74);
		    xaxis2=-(((0x7FFFFFFF-instime*grmult)>>5)%74);
		    gridx=100+(grmult*51);
		    gridy=100+(grmult*171);
		    animation=(instime*grmult)>>5;
		    animation=(animation/74);
		    animation+=gridx;
		    animation2=(0x7FFFFFFF-instime*grmult)>>5;
		    animation2=(animation2/74);
		    animation2+=gridy;
		    gmax=gridy+906876;
		    
		    byte[] randtable=intro_randtable;
		    
		    while( xaxis<240 ||
		    xaxis2<240){
		        
		        int road=4;
		        
		        // The first positions of a row draw nothing, the next few draw piece 4, and after
		        // that pieces come from the random table.
		        if(animation-gridx>13)
		            road=randtable[animation % 1024];
		        
		        if((animation-gridx)>6)
		          gfx_drawImage(36+road,xaxis,y1,36,0);	
		        
		        road=4;
	            
		        if((animation2-gmax)<-11)
		            road=randtable[animation2 % 1024];
		        
		        if((animation2-gmax)<-5)
		          gfx_drawImage(36+road,xaxis2,y2,20,0);
		        
		        xaxis+=74;
		        xaxis2+=74;
		        animation++;
		        animation2++;
		        
		        }    
		    y2+=48;
		    y1-=48;

	      
	    }
		
		y1=lo_y2;
		y2=lo_y1;
		

		if(y1<43)
			y1=43;


		p_activeGraphics.setColor(0xff5020);
		for(int q=0;q<3;q++){
			// Three orange lines grow in from the sides until 2000, 3000 and 4000 ms, one pixel
			// per 8 ms.
			int inset=((1000*(q+2))-instime)>>3;
			
			if(inset<0) inset=0;
			
			p_activeGraphics.fillRect(0,y1+(3*(q+1)),240-inset,1);
			p_activeGraphics.fillRect(inset,y2-(3*(q+1)),240-inset,1);
		}


		// draw the sprites

		if(introsprt !=-1)
			gfx_drawImage(introsprt,0x78+bgmove,0x95,3,0);
		
		// A new random delay of 100 plus up to 729 ms picks new images; the first check resets an
		// alitime left more than a second in the future.
		if (alitime>(instime+1000)) alitime=0;
		if ( instime> alitime){
			alitime=instime+0x64+(rand()%10)* (rand()%10)*(rand()%10);
			alinum=(rand()%4);
			alihandy=(rand()%4);
		}

		if (fadein!=-65536)	
			gfx_drawImage(15+alinum,fadein,y2-9,36,0);

		p_activeGraphics.setColor(0xFFFFFF);

		int fh=gfx_getFontHeight(1024);

		int texty=0x95-fh/2;

		if(show_choose){
			gfx_drawString(1024,p_allTexts[75],0x78,texty-gfx_getFontHeight(1024),17);
			gfx_drawString(1024,p_allTexts[76],0x78,texty+gfx_getFontHeight(1024),17);
		}
		if(show_fuel){
			gfx_drawString(1024,p_allTexts[77],0x78,texty,17);
		}


	}

	/**
	 * Draws the menu background. During a running game the menu title replaces logo image 0, and
	 * the logo is also left out during confirmations.
	 */
	public static void rmi_paintBackground(){

		draw_camel_bg();

		if (p_inGame){
			p_activeGraphics.setColor(0xffffff);
			gfx_drawString(1025,p_allTexts[p_rm_currentMenuTopic],0x78,0x12,17);
		}else if (p_rm_confirming==false)
			gfx_drawImage(0,0x78,1,17,0);

	}


	/////////////////////////////MENU/////////////////////////////////////////////////////


	public static void setcupscoretext(int w){
		// Sets cupscoretext to text 12+w, with %1 the best total saved for cup w.
		int m0= p_options[7+w];
		
		cupscoretext=txt_stringParam(p_allTexts[12+w], "" + m0,1);
	}


	/**
	 * Text 11 with %1 to %3 the best totals of the three cups and %4 their sum.
	 */
	public static String rmi_getTextBoxText(int tbox){
		int m0=p_options[7];
		int m1=p_options[8];
		int m2=p_options[9];
		return txt_stringParam(p_allTexts[11],new String[]{""+m0,""+m1,""+m2,""+(m0+m1+m2)});
	}


	/**
	 * Draws the cup chooser: the world map with the cup under the cursor, the title, and the cup's
	 * best score, or text 16 when the cup's element is not in state 0. Then the softkeys.
	 */
	public static void rmi_gameMenu_paint(int menuIndex) {
		draw_worldmap(p_rm_currentMenuPointer,-1);	
		String text;

		int element=22+p_rm_currentMenuPointer;
		int elementState=p_indexTable2[128+(element*4)+2];

		p_activeGraphics.setColor(0xffffff);
        
		text= cupscoretext;

		if (elementState!=0)
			text=p_allTexts[16];
        gfx_drawString(1025,p_allTexts[15],120,18,	17);



		int fh=gfx_getFontHeight(1024);
		int softkeyY=(298-fh);
		// Halfway between the softkey line and the bottom, but at least one line above the
		// softkeys; with font height 14, (284+285)>>1 = 284 is raised to 270.
		int b_y=(softkeyY+299-fh)>>1;
		
		
		if (b_y> (softkeyY-fh))
			b_y=(softkeyY-fh);
		
		p_activeGraphics.setColor(0xFFA000);
        
		p_bgColor=0x00;
		gfx_drawString(1024,text,0x78,b_y,17);
        
		rm_paintScrollArrows(true,true);

		if (elementState==0)
			rm_paintSoftkeys(3,32);
		else 
			rm_paintSoftkeys(-1,32);
    
}

  /**
   * Key handling for the cup chooser. A key matching the next code of a fixed sequence advances
   * opencode_pos, and any other key resets it; completing the sequence sets options 4 to 6,
   * updates the menus and saves. Up and down move among three cups with wrap-around. Fire picks a
   * cup whose element is in state 0, and cancel goes back.
   */
  public static void rmi_gameMenu_keyPressed(final int keycode,final int menuIndex){

	  // secret key sequence that unlocks all worlds
	  final int[] konami = new int[] {72, 65, 84, 85, 82, 65};
	  
	  if(keycode ==konami[opencode_pos]){
		  opencode_pos++;
		  if (opencode_pos == konami.length){
			  int z;
			  for(z=4;z<7;z++) p_options[z]=1;
			  set_menu_access();
			  opencode_pos=0;
			  secretdone=!secretdone;
			  // save some stuffs
			  mrg_saveOptions();
		  }
	  }else
		  opencode_pos=0;
	  
	  int select=0; // must be 1 or -1 only
	  
    // Up moves to the next cup and down to the previous one.
    if (mrg_isKey(keycode,KEY_UP))
           select=1;
	if (mrg_isKey(keycode,KEY_DOWN) )
           select=-1;
      

    if (select!=0){
    	p_rm_currentMenuPointer+=select;
        	
    	if (p_rm_currentMenuPointer<0)
        		p_rm_currentMenuPointer=2;
        if (p_rm_currentMenuPointer>2)
        		p_rm_currentMenuPointer=0;
      	setcupscoretext(p_rm_currentMenuPointer);
    }
    
    if (mrg_isKey(keycode,196612)){
    	int stateIndex=128+((22+p_rm_currentMenuPointer)*4)+2;    
    	if (p_indexTable2[stateIndex]==0)
    		rm_doAction(22+p_rm_currentMenuPointer,1);       
    }
    
    if (mrg_isKey(keycode, 9))
        rm_doAction(13,1);
  }
  
  /**
   * Starts on the cup chosen last time (option 12).
   */
  public static void rmi_gameMenu_init(int menuIndex){

  	p_rm_currentMenuPointer=p_options[12];

  	setcupscoretext(p_rm_currentMenuPointer);
  }



  public static void rmi_gameMenu_keyReleased(int keycode,int menuIndex){
	  
  }
  
	public static int abs(int x){
		if(x <0)
			return -x;
		return x;
	}

	    /**
	     * Non-negative random int from one shared Random, created on first use.
	     */
	    public static int rand(){

	    	if(rand_randomi==null){
	    		rand_randomi=new Random();
	    	}

	        return abs(rand_randomi.nextInt());
	    }

	static final int game_speed = 30;

	static final int MAXCAMELS = 7;
	static final int mapwidth = 140;
	static final int mapheight = 20;

	/**
	 * Loads the level's track and route grids, 2800 bytes each, from file b4, b3 or b2 for levels
	 * 0 to 2, 3 to 5 and 6 to 8 of each nine. For example level 4 uses b3 at offsets 5600 and
	 * 8400. Then it loads tile group 5, whose images start at id 62.
	 */
	public static void loadmap() {
		if (tileset != 1) {
			gfx_unloadGroup(5);
		}
		if (tileset != 2) {
			gfx_unloadGroup(5);
		}
		switch (level_num % 9) {
		case 0:
			trackdata = (p_getFile_byte(4, 0, mapwidth * mapheight, trackdata));
			routedata = (p_getFile_byte(4, mapwidth * mapheight, mapwidth * mapheight, routedata));
			break;
		case 1:
			trackdata = (p_getFile_byte(4, mapwidth * mapheight * 2, mapwidth * mapheight, trackdata));
			routedata = (p_getFile_byte(4, mapwidth * mapheight * 3, mapwidth * mapheight, routedata));
			break;
		case 2:
			trackdata = (p_getFile_byte(4, mapwidth * mapheight * 4, mapwidth * mapheight, trackdata));
			routedata = (p_getFile_byte(4, mapwidth * mapheight * 5, mapwidth * mapheight, routedata));
			break;
		case 3:
			trackdata = (p_getFile_byte(3, 0, mapwidth * mapheight, trackdata));
			routedata = (p_getFile_byte(3, mapwidth * mapheight, mapwidth * mapheight, routedata));
			break;
		case 4:
			trackdata = (p_getFile_byte(3, mapwidth * mapheight * 2, mapwidth * mapheight, trackdata));
			routedata = (p_getFile_byte(3, mapwidth * mapheight * 3, mapwidth * mapheight, routedata));
			break;
		case 5:
			trackdata = (p_getFile_byte(3, mapwidth * mapheight * 4, mapwidth * mapheight, trackdata));
			routedata = (p_getFile_byte(3, mapwidth * mapheight * 5, mapwidth * mapheight, routedata));
			break;
		case 6:
			trackdata = (p_getFile_byte(2, 0, mapwidth * mapheight, trackdata));
			routedata = (p_getFile_byte(2, mapwidth * mapheight, mapwidth * mapheight, routedata));
			break;
		case 7:
			trackdata = (p_getFile_byte(2, mapwidth * mapheight * 2, mapwidth * mapheight, trackdata));
			routedata = (p_getFile_byte(2, mapwidth * mapheight * 3, mapwidth * mapheight, routedata));
			break;
		case 8:
			trackdata = (p_getFile_byte(2, mapwidth * mapheight * 4, mapwidth * mapheight, trackdata));
			routedata = (p_getFile_byte(2, mapwidth * mapheight * 5, mapwidth * mapheight, routedata));
			break;
		}
		gfx_loadGroup(5);
		firsttile_index = 62;
	}

	/**
	 * Tile number at a map cell, with coordinates clamped to the map edges.
	 */
	public static int gettile(int tx, int ty) {
		if (tx < 0) {
			tx = 0;
		}
		if (ty < 0) {
			ty = 0;
		}
		if (tx >= mapwidth) {
			tx = mapwidth - 1;
		}
		if (ty >= mapheight) {
			ty = mapheight - 1;
		}
		return trackdata[tx + ty * mapwidth];
	}

	/**
	 * Route byte at a map cell, clamped like gettile.
	 */
	public static int getroute(int tx, int ty) {
		if (tx < 0) {
			tx = 0;
		}
		if (ty < 0) {
			ty = 0;
		}
		if (tx >= mapwidth) {
			tx = mapwidth - 1;
		}
		if (ty >= mapheight) {
			ty = mapheight - 1;
		}
		return routedata[tx + ty * mapwidth];
	}

	/**
	 * Draws the visible tiles. Positions are in 1/256 tiles, so pixels are position*48>>8, and the
	 * first tile starts at minus the remainder. Adding 48*65536 before % keeps the remainder
	 * non-negative. For example globalxpos 300 gives 56 pixels, remainder 8, so the first column
	 * of tile 1 is at x -8. Rows stop at y 254, the track area's clip.
	 */
	public static void paint_track() {

		// a large multiple of tilesize keeps the remainder positive
		int lx = -(((globalxpos * tilesize >> 8) + tilesize * 65536) % tilesize);
		int ly = -(((globalypos * tilesize >> 8) + tilesize * 65536) % tilesize);

		int wx = globalxpos >> 8, wy = globalypos >> 8;

		for (int ty = ly; ty <= 254; ty += tilesize) {
			int tx = wx;
			for (int px = lx; px <= 240; px += tilesize) {
				int t = gettile(tx, wy) - 1;
				// Tile numbers start at 1, so tile t uses image firsttile_index + t - 1; anchor
				// 4|16 is LEFT|TOP.
				gfx_drawImage(firsttile_index + t, px, ty, 4 | 16, 0);
				tx++;
			}
			wy++;
		}
	}

	static final int tilesize = 48;

	static final int runinfadetime = 1000;

	/**
	 * Creates the camel table on first use and puts the seven camels at the start: tile 4, 8 plus
	 * their offsets, no speed, state 4, not finished. Strength is lower for lower indexes,
	 * difficulty 0 and early levels, and the player, camel 0, always gets 110. Camel 6 at
	 * difficulty 0 on level 0 gets 110 - 0 - 6 - 12 - 5 = 87.
	 */
	public static void init_camels() {
		if (cameltables == false) {
			cameldatas = new int[126];
			camelLColl = new boolean[MAXCAMELS];
			camelColl = new boolean[MAXCAMELS];
			cameltables = true;
		}
		for (int i = 0; i < MAXCAMELS; i++) {
			cameldatas[7 * 7 + i] = i; // camel number
			cameldatas[3 * 7 + i] = 0; // x speed
			cameldatas[16 * 7 + i] = 0; // x speed of the previous frame
			cameldatas[4 * 7 + i] = 0; // y speed

			cameldatas[5 * 7 + i] = 1024 + cxpo[i];
			cameldatas[6 * 7 + i] = 2048 + cypo[i];

			cameldatas[11 * 7 + i] = cameldatas[5 * 7 + i];
			cameldatas[12 * 7 + i] = cameldatas[6 * 7 + i];

			cameldatas[9 * 7 + i] = cameldatas[5 * 7 + i] >> 8;
			cameldatas[10 * 7 + i] = cameldatas[6 * 7 + i] >> 8;

			// Gives each camel a different animation start.
			cameldatas[8 * 7 + i] = i << 8;

			cameldatas[0 * 7 + i] = 0; // moved x
			cameldatas[1 * 7 + i] = 0; // moved y
			cameldatas[2 * 7 + i] = 0; // fall height
			cameldatas[13 * 7 + i] = 4;

			cameldatas[15 * 7 + i] = i;
			cameldatas[14 * 7 + i] = -1;

			camelColl[i] = false;
			camelLColl[i] = false;

			cameldatas[17 * 7 + i] = 110 - (6 - i) * 5 - (1 - difficulty_level) * 6
					- ((8 - level_num) * 3 >> 1) - 5;
		}

		cameldatas[15 * 7] = 0; // we are always first

		cameldatas[17 * 7] = 110;

		lastpushsound = 0;

		// Horn offsets per image, two bytes each, from file b1.
		camel_hornPos = p_getFile_byte(1, 0, 34, null);
	}

	/**
	 * One race frame. It reads the steering keys, eases the camera, then runs as many fixed 30 ms
	 * steps as the elapsed time allows, moving every camel by tile rules, steering, acceleration
	 * and friction and pushing touching camels apart. After the steps it spawns dust, records
	 * finishers, and updates animation and fall states.
	 */
	public static void race_logic() {
		int xdir = 0;
		int ydir = 0;

		int c_angle = 0;

		int i;

		// Ids below 65536 are shifted codes: 'Q', 'W', 'O' and 'U' are 81, 87, 79 and 85, which
		// are KEY_NUM3, KEY_NUM9, KEY_NUM1 and KEY_NUM7 plus 30. 'Q' steers up and right, 'W' down
		// and right, 'O' up and left, 'U' down and left.
		if (mrg_isKey(131093) || mrg_isKey('Q') || mrg_isKey('O')) {
			ydir--;
		}
		if (mrg_isKey(131095) || mrg_isKey('W') || mrg_isKey('U')) {
			ydir++;
		}
		if (mrg_isKey(131089) || mrg_isKey('Q') || mrg_isKey('W')) {
			xdir++;
		}
		if (mrg_isKey(131091) || mrg_isKey('O') || mrg_isKey('U')) {
			xdir--;
		}

		for (i = 0; i < MAXCAMELS; i++) {
			cameldatas[16 * 7 + i] = cameldatas[3 * 7 + i];
		}

		// Camera target: 0 when steering right (xdir 1), -240 with no x key and -480 when steering
		// left; each frame moves 1/8 of the way toward it.
		int tox = (xdir - 1) * 240;
		int toy = ydir * 299;

		cameramovex = ((cameramovex * 7 + tox)) >> 3;
		cameramovey = ((cameramovey * 7 + toy)) >> 3;

		delta_leftover += timedelta;

		// Fixed 30 ms steps, with the rest kept for the next frame. For example 70 ms give two
		// steps and leave 10; because the test is >, exactly 60 gives one step and leaves 30.
		while (delta_leftover > game_speed) {
			delta_leftover = delta_leftover - game_speed;
			for (int y = 0; y < MAXCAMELS; y++) {
				// Falling camels (state 5) are not moved by the steps.
				if (cameldatas[13 * 7 + y] == 5) {
					continue;
				}

				int nx = 0;
				int ny = 0;

				int ncy = cameldatas[6 * 7 + y] >> 8;
				int ncx = cameldatas[5 * 7 + y] >> 8;

				int destx = ncx;
				int desty = ncy;

				// Above a speed of 8192, the camel looks one tile ahead in that direction when
				// choosing its route.
				if (cameldatas[3 * 7 + y] > 8192) {
					nx = 1;
				} else if (cameldatas[3 * 7 + y] < -8192) {
					nx = -1;
				}

				if (cameldatas[4 * 7 + y] > 8192) {
					ny = 1;
				} else if (cameldatas[4 * 7 + y] < -8192) {
					ny = -1;
				}

				destx = destx + nx;
				desty = desty + ny;

				int rt = tiletypetable[gettile(ncx, ncy)];

				// Both tile coordinates changed at once: when crossing a corner, the camel falls
				// if either side tile is type 3.
				if (ncx != cameldatas[9 * 7 + y] && ncy != cameldatas[10 * 7 + y]) {
					int t1 = tiletypetable[gettile(ncx, cameldatas[10 * 7 + y])];
					int t2 = tiletypetable[gettile(cameldatas[9 * 7 + y], ncy)];
					if (t1 == 3 || t2 == 3) {
						cameldatas[13 * 7 + y] = 5;
						cameldatas[8 * 7 + y] = gametime;
					}
				} else if (rt == 3) {
					// Entering a type 3 tile: the axis of entry is found from the tile change. A
					// camel slower than 10000 on that axis is put back inside the previous tile,
					// 20 units from its edge or at 20 + 215 = 235 toward the side it was moving
					// to. A faster camel falls.
					int dn = 0;
					int x = 1;
					if (ncy > cameldatas[10 * 7 + y]) {
						dn = 1;
						x = 1;
					} else if (ncy < cameldatas[10 * 7 + y]) {
						dn = 1;
						x = 0;
					} else if (ncx > cameldatas[9 * 7 + y]) {
						dn = 0;
						x = 1;
					} else if (ncx < cameldatas[9 * 7 + y]) {
						dn = 0;
						x = 0;
					}

					if (dn == 0 && abs(cameldatas[3 * 7 + y]) < 10000) {
						if (y == 0) {
							setVibra(150);
							add_particles(2, cameldatas[5 * 7 + 0], cameldatas[6 * 7 + 0], cameldatas[3 * 7 + 0] * 3,
									cameldatas[4 * 7 + 0] * 3);
						}
						cameldatas[5 * 7 + y] = (cameldatas[9 * 7 + y] << 8) + 20 + x * 215;

						cameldatas[3 * 7 + y] = 0;

						ncx = cameldatas[9 * 7 + y];

					} else if (dn == 1 && abs(cameldatas[4 * 7 + y]) < 10000) {

						if (y == 0) {
							setVibra(150);
							add_particles(2, cameldatas[5 * 7 + 0], cameldatas[6 * 7 + 0], cameldatas[3 * 7 + 0] * 3,
									cameldatas[4 * 7 + 0] * 3);
						}

						cameldatas[6 * 7 + y] = (cameldatas[10 * 7 + y] << 8) + 20 + x * 215;
						cameldatas[4 * 7 + y] = 0;

						ncy = cameldatas[10 * 7 + y];
					} else {

						cameldatas[13 * 7 + y] = 5;
						cameldatas[8 * 7 + y] = gametime;

						if (y == 0) {
							setVibra(300);
							add_particles(6, cameldatas[5 * 7 + 0], cameldatas[6 * 7 + 0], cameldatas[3 * 7 + 0] * 3,
									cameldatas[4 * 7 + 0] * 3);
						} else {
							add_particles(4, cameldatas[5 * 7 + y], cameldatas[6 * 7 + y], cameldatas[3 * 7 + y] * 3,
									cameldatas[4 * 7 + y] * 3);
						}
					}
				} else if (rt == 1) {

					// Type 1 tiles cap both speeds at 4096.
					if (cameldatas[3 * 7 + y] > 4096) {
						cameldatas[3 * 7 + y] = 4096;
					}

					if (cameldatas[3 * 7 + y] < -4096) {
						cameldatas[3 * 7 + y] = -4096;
					}

					if (cameldatas[4 * 7 + y] > 4096) {
						cameldatas[4 * 7 + y] = 4096;
					}

					if (cameldatas[4 * 7 + y] < -4096) {
						cameldatas[4 * 7 + y] = -4096;
					}

				} else {

					// remember the last safe position
					if (abs(cameldatas[11 * 7 + y] - cameldatas[5 * 7 + y])
							+ abs(cameldatas[12 * 7 + y] - cameldatas[6 * 7 + y]) > 512) {
						// This happens only after moving more than 512 units (two tiles,
						// Manhattan) since the last record.
						cameldatas[11 * 7 + y] = cameldatas[5 * 7 + y];
						cameldatas[12 * 7 + y] = cameldatas[6 * 7 + y];
					}
				}

				// The current tile becomes the one compared against in the next step.
				cameldatas[9 * 7 + y] = ncx;
				cameldatas[10 * 7 + y] = ncy;

				int tdx = 0;
				int tdy = 0;

				if (y == 0) {
					tdx = xdir;
					tdy = ydir;
				} else {

					// Computer camels follow the route grid: dir % 4 gives x (1 right, 2 left) and
					// dir >> 2 gives y (1 down, 2 up). The look-ahead cell is used unless it has
					// no route or is of type 3 or 1, in which case the current cell's route is
					// used. With no vertical route, vertical speed above 2048 is steered back.
					int _bx = 0;
					int _by = 0;

					int dir = getroute(destx, desty);
					int upcoming_tile = tiletypetable[gettile(destx, desty)];

					if (dir < 1 || upcoming_tile == 3 || upcoming_tile == 1) {
						dir = getroute(ncx, ncy);
					}

					tdx = dir % 4;
					if (tdx == 2) {
						tdx = -1;
					}

					tdy = dir >> 2;

					if (tdy == 2) {
						tdy = -1;
					}

					if (tdy == 0) {
						if (cameldatas[4 * 7 + y] > 2048) {
							tdy = -1;
						} else if (cameldatas[4 * 7 + y] < -2048) {
							tdy = 1;
						}
					}

					// finished camels stop steering
					if (cameldatas[14 * 7 + y] != -1) {
						tdx = 0;
						tdy = 0;
					}
				}

				// direction of the current movement
				c_angle = 0;
				if (cameldatas[3 * 7 + y] > 0) {
					c_angle = 1;
				} else if (cameldatas[3 * 7 + y] < 0) {
					c_angle = -1;
				}

				int t_angle = 0;
				if (cameldatas[4 * 7 + y] > 0) {
					t_angle = 1;
				} else if (cameldatas[4 * 7 + y] < 0) {
					t_angle = -1;
				}

				// Acceleration from strength, doubled on the y axis; 110 gives 216 in x and 432 in
				// y. It shrinks by speed>>9 as speed grows in the steered direction.
				int accx = (cameldatas[17 * 7 + y] - 2) << 1;
				int accy = (cameldatas[17 * 7 + y] - 2) << 2;

				if (c_angle == tdx) {
					accx -= abs(cameldatas[3 * 7 + y] >> 9);
				}

				if (accx < 0) {
					accx = 0;
				}

				if (t_angle == tdy) {
					accy -= abs(cameldatas[4 * 7 + y] >> 9);
				}

				if (accy < 0) {
					accy = 0;
				}

				// Speed cap of 16384. With position += speed>>9 that is 32 units per step, so a
				// 256-unit tile takes 8 steps.
				int cmax = 4096 * 4;

				if (y == 0) {
					cmax = 4096 * 4;
				}

				// The player's x speed changes only while an x key is pressed, so with no key it
				// keeps its speed; computer camels always apply acceleration and friction.
				if (y == 0) {
					if (tdx != 0) {
						cameldatas[3 * 7 + y] += tdx * accx;
						cameldatas[3 * 7 + y] -= (c_angle << 4) + (cameldatas[3 * 7 + y] >> 6); // friction

						// Friction takes 16 plus 1/64 of the speed, so 6400 becomes 6400 - 16 -
						// 100 = 6284. It must not flip the sign, so a flipped value is set to 0.
						if (c_angle == -1 && cameldatas[3 * 7 + y] > 0) {
							cameldatas[3 * 7 + y] = 0;
						}

						if (c_angle == 1 && cameldatas[3 * 7 + y] < 0) {
							cameldatas[3 * 7 + y] = 0;
						}

						if (cameldatas[3 * 7 + y] > cmax) {
							cameldatas[3 * 7 + y] = cmax;
						}

						if (cameldatas[3 * 7 + y] < -cmax) {
							cameldatas[3 * 7 + y] = -cmax;
						}
					}
				} else {
					cameldatas[3 * 7 + y] += tdx * accx;
					cameldatas[3 * 7 + y] -= (c_angle << 4) + (cameldatas[3 * 7 + y] >> 6); // friction

					if (c_angle == -1 && cameldatas[3 * 7 + y] > 0) {
						cameldatas[3 * 7 + y] = 0;
					}

					if (c_angle == 1 && cameldatas[3 * 7 + y] < 0) {
						cameldatas[3 * 7 + y] = 0;
					}

					if (cameldatas[3 * 7 + y] > cmax) {
						cameldatas[3 * 7 + y] = cmax;
					}

					if (cameldatas[3 * 7 + y] < -cmax) {
						cameldatas[3 * 7 + y] = -cmax;
					}

				}

				cameldatas[4 * 7 + y] += (tdy) * accy;
				cameldatas[4 * 7 + y] -= (t_angle << 4) + (cameldatas[4 * 7 + y] >> 6); // friction

				if (t_angle == -1 && cameldatas[4 * 7 + y] > 0) {
					cameldatas[4 * 7 + y] = 0;
				}

				if (t_angle == 1 && cameldatas[4 * 7 + y] < 0) {
					cameldatas[4 * 7 + y] = 0;
				}

				if (cameldatas[4 * 7 + y] > cmax) {
					cameldatas[4 * 7 + y] = cmax;
				}

				if (cameldatas[4 * 7 + y] < -cmax) {
					cameldatas[4 * 7 + y] = -cmax;
				}

				cameldatas[5 * 7 + y] += cameldatas[3 * 7 + y] >> 9;
				cameldatas[6 * 7 + y] += cameldatas[4 * 7 + y] >> 9;

			}
			// Each pair of camels closer than 160 in x and 96 in y is pushed 16 units apart on
			// both axes; fallen camels are left out.
			for (int y = 0; y < MAXCAMELS; y++) {
				for (int j = y + 1; j < MAXCAMELS; j++) {

					if (cameldatas[13 * 7 + y] < 5 && cameldatas[13 * 7 + j] < 5
							&& abs(cameldatas[5 * 7 + y] - cameldatas[5 * 7 + j]) < 160
							&& abs(cameldatas[6 * 7 + y] - cameldatas[6 * 7 + j]) < 96) {
						camelColl[y] = true;
						camelColl[j] = true;

						int yc5 = cameldatas[5 * 7 + y];
						int yc6 = cameldatas[6 * 7 + y];

						int jc5 = cameldatas[5 * 7 + j];
						int jc6 = cameldatas[6 * 7 + j];

						if (yc5 < jc5) {
							cameldatas[5 * 7 + y] += -16;
							cameldatas[5 * 7 + j] += 16;
						} else {
							cameldatas[5 * 7 + y] += 16;
							cameldatas[5 * 7 + j] += -16;
						}

						if (yc6 < jc6) {
							cameldatas[6 * 7 + y] += -16;
							cameldatas[6 * 7 + j] += 16;
						} else {
							cameldatas[6 * 7 + y] += 16;
							cameldatas[6 * 7 + j] += -16;
						}

						// Speeds are exchanged only on the first frame of a contact, while the
						// 16-unit pushes apply on every tick.
						if (!camelLColl[y] && !camelLColl[j]) {

							if ((y == 0 || j == 0) && smoothtime - lastpushsound > 300) {
								lastpushsound = smoothtime;

								add_particles(4, cameldatas[5 * 7 + 0], cameldatas[6 * 7 + 0],
										cameldatas[3 * 7 + 0] * 3, cameldatas[4 * 7 + 0] * 3);

								setVibra(100);
							}

							int y1 = cameldatas[3 * 7 + y];
							int y2 = cameldatas[4 * 7 + y];

							int j1 = cameldatas[3 * 7 + j];
							int j2 = cameldatas[4 * 7 + j];

							// the stronger camel is pushed less
							int pri = cameldatas[17 * 7 + y] - cameldatas[17 * 7 + j];
							// Example: player strength 110 against 87 gives pri 87 and rpri 41.
							// The player's speed moves 41/64 of the way toward 2*j1 - y1, and the
							// other camel's moves 87/64 of its way.
							int rpri = -pri;

							pri += 64;
							rpri += 64;

							if (pri < 8) {
								pri = 8;
							}

							if (rpri < 8) {
								rpri = 8;
							}

							cameldatas[3 * 7 + y] = (cameldatas[3 * 7 + y] + ((j1 * 2 - y1 - cameldatas[3 * 7 + y])
									* rpri >> 6));
							cameldatas[4 * 7 + y] = (cameldatas[4 * 7 + y] + ((j2 * 2 - y2 - cameldatas[4 * 7 + y])
									* rpri >> 6));

							cameldatas[3 * 7 + j] = (cameldatas[3 * 7 + j] + ((y1 * 2 - j1 - cameldatas[3 * 7 + j])
									* pri >> 6));
							cameldatas[4 * 7 + j] = (cameldatas[4 * 7 + j] + ((y2 * 2 - j2 - cameldatas[4 * 7 + j])
									* pri >> 6));

						}

					}
				}
			}

		}

		// dust particles and finish placings
		for (int y = 0; y < MAXCAMELS; y++) {

			// Dust near the player (within 1024 units) from camels whose x speed changed, with a
			// chance of t2 / (16*timedelta + 1) per frame.
			int t1 = abs(cameldatas[5 * 7 + y] - cameldatas[5 * 7 + 0]) + abs(cameldatas[6 * 7 + y] - cameldatas[6 * 7 + 0]);
			int t2 = abs(cameldatas[16 * 7 + y] - cameldatas[3 * 7 + y]);

			if (t1 < 1024 && t2 > 0) {
				if ((rand() % ((timedelta << 4) + 1)) < t2) {
					add_particles(1, cameldatas[5 * 7 + y], cameldatas[6 * 7 + y], cameldatas[3 * 7 + y],
							cameldatas[4 * 7 + y]);
				}
			}

			if (cameldatas[14 * 7 + y] == -1) {
				// 34560 is tile 135 times 256.
				if (cameldatas[5 * 7 + y] > 34560) { // finish line

					cameldatas[14 * 7 + y] = current_placing;

					current_placing++;

					// In single-race mode, the saved continue level is cleared once two camels
					// have finished.
					if (gamemode != 0) {
						if (current_placing == 3) {
							p_options[11] = 0;
						}
					}
				}
			}

		}

		for (int y = 0; y < MAXCAMELS; y++) {

			// The contact flags of this frame become the previous-frame flags, and the current
			// flags are cleared.
			camelLColl[y] = camelColl[y];
			camelColl[y] = false;

			// Speed, with y counting half.
			int speed = abs(cameldatas[3 * 7 + y]) + abs(cameldatas[4 * 7 + y] >> 1);
			if (cameldatas[13 * 7 + y] == 5) {

				int dt = gametime - cameldatas[8 * 7 + y];

				// Falling: fall height follows (dt*dt>>14) - (dt>>4), below 0 at first and rising
				// later; dt 1300 gives 103 - 81 = 22. Past 18, crash dust is added and the timer
				// restarts. runinfadetime (1000 ms) later, the camel is back on its last safe
				// position, stopped, in state 4.
				if (cameldatas[2 * 7 + y] > 18) { // fall finished

					if (gametime - cameldatas[8 * 7 + y] > runinfadetime) {

						cameldatas[5 * 7 + y] = cameldatas[11 * 7 + y];
						cameldatas[6 * 7 + y] = cameldatas[12 * 7 + y];
						cameldatas[9 * 7 + y] = cameldatas[5 * 7 + y] >> 8;
						cameldatas[10 * 7 + y] = cameldatas[6 * 7 + y] >> 8;
						cameldatas[13 * 7 + y] = 4;

						cameldatas[3 * 7 + y] = 0;
						cameldatas[4 * 7 + y] = 0;

					}

				} else {
					cameldatas[2 * 7 + y] = (dt * dt >> 14) - (dt >> 4);
					// During the fall the camel drifts with the speed it had: speed*dt*3>>16.
					cameldatas[0 * 7 + y] = (cameldatas[3 * 7 + y] * dt * 3) >> 16;
					cameldatas[1 * 7 + y] = (cameldatas[4 * 7 + y] * dt * 3) >> 16;

					if (cameldatas[2 * 7 + y] > 18) { // crash particles
						add_particles(6, cameldatas[5 * 7 + y] + cameldatas[0 * 7 + y],
								cameldatas[6 * 7 + y] + cameldatas[1 * 7 + y] - 192,
								cameldatas[3 * 7 + y] * 3, cameldatas[4 * 7 + y] * 3);
						add_particles(6, cameldatas[5 * 7 + y] + cameldatas[0 * 7 + y],
								cameldatas[6 * 7 + y] + cameldatas[1 * 7 + y] - 192,
								cameldatas[3 * 7 + y] * 3, cameldatas[4 * 7 + y] * 3);

						cameldatas[8 * 7 + y] = gametime;
					}

				}

			} else { // running

				cameldatas[0 * 7 + y] = 0;
				cameldatas[1 * 7 + y] = 0;
				cameldatas[2 * 7 + y] = 0;

				// Running states: below speed 256, state 0 for the first 1000 ms of standing, 3
				// for 500 ms more, then 4. A camel in state 4 goes to 3 when it moves. From 10000
				// the state is 2 when moving right, otherwise 1. Field 8 restarts at 0 when the
				// state changes to 1 or 2 and then advances with speed, giving paint_camels its
				// animation phase.
				if (speed < 256) {

					if (cameldatas[13 * 7 + y] == 1 || cameldatas[13 * 7 + y] == 2) {
						cameldatas[8 * 7 + y] = gametime;
					}

					if (gametime - cameldatas[8 * 7 + y] < runinfadetime) {
						cameldatas[13 * 7 + y] = 0;
					} else if (gametime - cameldatas[8 * 7 + y] < runinfadetime + 500) {
						cameldatas[13 * 7 + y] = 3;
					} else if (gametime - cameldatas[8 * 7 + y] >= runinfadetime + 500) {
						cameldatas[13 * 7 + y] = 4;
					}
				} else if (cameldatas[13 * 7 + y] == 4) {
					cameldatas[13 * 7 + y] = 3;
				} else if (speed >= 10000) {
					if (cameldatas[3 * 7 + y] >= 0) {
						if (cameldatas[13 * 7 + y] != 2) {
							cameldatas[8 * 7 + y] = 0;
						}
						cameldatas[13 * 7 + y] = 2;

						speed -= 5000;

					} else {
						if (cameldatas[13 * 7 + y] != 1) {
							cameldatas[8 * 7 + y] = 0;
						}
						cameldatas[13 * 7 + y] = 1;
					}
				} else {
					if (cameldatas[13 * 7 + y] != 1) {
						cameldatas[8 * 7 + y] = 0;
					}
					cameldatas[13 * 7 + y] = 1;
				}

				cameldatas[8 * 7 + y] += (timedelta * speed * 3) >> 14;

			}

			// Positions past the map's right edge wrap to 0.
			if (cameldatas[5 * 7 + y] > mapwidth << 8) {
				cameldatas[5 * 7 + y] = 0;
			}
		}
	}

	
	/**
	 * Key ids are lists, (count << 16) | offset: KEY_UP is 2 codes at 0, KEY_DOWN 2 at 2, KEY_LV 2
	 * at 7, KEY_FIRE 4 at 9.
	 */
	public final static int STATUS_MAP = 1, STATUS_COUNTDOWN = 2;
	public final static int KEY_UP=131072, KEY_FIRE=262153, KEY_DOWN=131074, KEY_LV=131079;

	/**
	 * Fills the draw order (field 7, slots 49 to 55) with camel ids sorted by y position (field 6)
	 * using selection sort, so camels lower on screen are drawn later and on top.
	 */
	public static void sort_objects() {
		for(int i = 0; i < MAXCAMELS; i++)
			cameldatas[49 + i] = i;

		for(int i = 0; i < MAXCAMELS; i++) {
			int minv = cameldatas[42 + cameldatas[49 + i]]; // 42 = ypos
			int mini = i;
			for(int j = i+1; j < MAXCAMELS; j++) {
				if (cameldatas[42 + cameldatas[49 + j]] < minv) {
					minv = cameldatas[42 + cameldatas[49 + j]];
					mini = j;
				}
			}
			if (mini != i) {
				int tmp = cameldatas[49 + i];
				cameldatas[49 + i] = cameldatas[49 + mini];
				cameldatas[49 + mini] = tmp;
			}
		}
	}

	/**
	 * Draws the camels in sort_objects order. The state picks the frame (3 to 9 walking, 10 to 16
	 * running), kameli_animaatiot maps the frame to an image, and the rider sits at that image's
	 * sit offset, raised by the fall height. A falling camel also gets image 61. Non-player camels
	 * with strength 95 or more use images 59 and 60 instead, and the cup leader's rider gets image
	 * 58 above.
	 */
	public static void paint_camels() {
		for(int i = 0; i < MAXCAMELS; i++) {
			int camelId = cameldatas[49 + i];
			
			int frame = 0;
			
			switch(cameldatas[91 + camelId]) {
				case 0: frame = 0; break;
				// Adding camelId offsets each camel's phase so they don't step in unison; frames 3..9
				// here and 10..16 below both stay inside the 17 loaded animation entries.
				case 1: frame = 3 + ((cameldatas[56 + camelId] >> 7) + camelId) % 7; break;
				case 2: frame = 10 + ((cameldatas[56 + camelId] >> 7) + camelId) % 7; break;
				case 3: frame = 1; break;
				case 4: frame = 2; break;
				case 5: frame = 0; break;
			}
			
				// Map units to pixels: (position - view) * 48 >> 8, with y shifted 12 pixels down.
				int px = (cameldatas[35 + camelId] - globalxpos) * tilesize >> 8;
				int py = ((cameldatas[42 + camelId] - globalypos) * tilesize >> 8) + 12;

				byte anim = kameli_animaatiot[frame];
				byte sitpx = camel_sitpos[anim*2];
				byte sitpy = camel_sitpos[anim*2+1];
				
				int rider = camelId > 6 ? 6 : camelId;
				
				if(cameldatas[91 + camelId] == 5)
					gfx_drawImage(61, px + (cameldatas[0 + camelId] * tilesize >> 8), py - sitpy + 2 + (cameldatas[7 + camelId] * tilesize >> 8) + 30, Graphics.BOTTOM|Graphics.HCENTER, 0);
				if(cameldatas[119 + rider] < 95 || rider == 0) {
					gfx_drawImage(19 + anim, px-sitpx, py, Graphics.BOTTOM|Graphics.LEFT, 0);
					gfx_drawImage(43, px-sitpx + camel_hornPos[anim*2], py-(gfx_getImageHeight(19+anim))+camel_hornPos[anim*2+1], Graphics.BOTTOM|Graphics.LEFT, 0);
				} else {
					int pxoff = 25;
					sitpy = 30;
					gfx_drawImage(59 + (anim % 2), px - pxoff, py, Graphics.BOTTOM|Graphics.LEFT, 0);
				}
				
				if(cameldatas[14 + camelId] > 18) // hyppytimer
					rider = 7;
				
				gfx_drawImage(7 + rider, px + (cameldatas[0 + camelId] * tilesize >> 8), py - sitpy + 2 + (cameldatas[7 + camelId] * tilesize >> 8) + cameldatas[14+camelId], Graphics.BOTTOM|Graphics.HCENTER, 0);
				
				if(rider == derleader)
					gfx_drawImage(58, px + (cameldatas[0 + camelId] * tilesize >> 8), py - sitpy + 2 + (cameldatas[7 + camelId] * tilesize >> 8) + cameldatas[14+camelId] - 50 - 2, Graphics.BOTTOM|Graphics.HCENTER, 0);
		}
	}

	/**
	 * Counts the 53-pixel rows that fit between y 57 and the bottom, then scrolls so the player's
	 * row is the last one visible, or shows the top when it fits. Example: 3 rows with the player
	 * at row 5 give scroll 3, showing rows 3 to 5.
	 */
	public static void init_scoreboard(int type/*0=level*/) {
		{
			int p = 57;
			int numlines = 0;
			while(p < 298-gfx_getFontHeight(0)-50) {
				p += 53;
				numlines++;
			}

			int playerRow = 0;
			for(int j = 0; j < MAXCAMELS; j++) {
				int camelId = type==0?race_positions[j]:cup_positions[j];
				if(camelId == 0)	{ playerRow = j; }
			}			
			scoreboard_numlines = numlines;
			scoreboard_scroll_i = playerRow-scoreboard_numlines+1;
			if(scoreboard_scroll_i < 0)	scoreboard_scroll_i = 0;
		}
	}
	
	/**
	 * Clamps the first shown row to the range 0 to 7 - numlines.
	 */
	public static void scoreboard_scroll(int direction) {
		scoreboard_scroll_i+=direction;
		if(scoreboard_scroll_i<0) // scroll
			scoreboard_scroll_i=0;
		if(scoreboard_scroll_i>= (7 - scoreboard_numlines))
			scoreboard_scroll_i=7 - scoreboard_numlines;
	}
	
	/**
	 * Blends two RGB colours per channel, with weight d out of 256 for c2. For example 0xf60000
	 * and 0xa00000 at d 128 give red (246*128 + 160*128)>>8 = 203, so 0xcb0000.
	 */
	public static int colorslide(int c1, int c2, int d) {
		c2= (((c1 & 255) * (256-d) + (c2 & 255) * d)>>8)
		+ (((((c1 >> 8) & 255) * (256-d) + (((c2 >> 8) & 255)) * d)>>8)<<8)
		+ (((((c1 >> 16) & 255) * (256-d) + (((c2 >> 16) & 255)) * d)>>8)<<16);
		return c2;
	}
	
	/**
	 * Paints fifteen horizontal bands shading from col1 to col2 in steps of 16/256, then three
	 * one-pixel lines from y 46. The lines are white after a cup scoreboard asked for it and
	 * orange otherwise; cupscorebg lasts for one call only.
	 */
	public static void draw_camel_bg() {
		int col1 = 0xf60000;
		int col2 = 0xa00000;
		if(cupscorebg) {
			col1 = 0xf60000;
			col2 = 0xa00000;
			}
		
		for(int i = 0; i < 15; i++) {
			int s1 = (i*299)>>4;
			int s2 = ((i+1)*299)>>4;
			int col = colorslide(col1, col2, i<<4);
			p_activeGraphics.setColor(col);
			p_activeGraphics.fillRect(0,s1,240,s2);
		}
		{
			int p = 46;
			if(cupscorebg)
				p_activeGraphics.setColor(0xffffff);
			else
				p_activeGraphics.setColor(0xff5020);
			for(int i = 0; i < 3; i++) {
				p_activeGraphics.fillRect(0,p,240,1); p += 3;
			}
		}
		cupscorebg = false;
	}
	
	/**
	 * Draws the race (type 0) or cup (type 1) results, one 53-pixel row per camel from the scroll
	 * position, with place, rider image, name and points. The player's row sits on a blinking red
	 * bar. Race rows show this race's points and cup rows the totals.
	 */
	public static void draw_scoreboard(int type/*0=level*/) {
		if(type == 1) cupscorebg = true;
		
		draw_camel_bg();
		p_activeGraphics.setColor(0xffffff);

		gfx_drawString(1025, type==1? p_allTexts[48+cup] : p_allTexts[99 + (level_num%9)], 120, 18, Graphics.TOP|Graphics.HCENTER);
				
		int kohta = scoreboard_scroll_i;
		{
			int p = 57;
			int p2=240-gfx_getFontHeight(1024);
			
			if(type == 1 && kohta == 0) {
				// The leader image marks the top row of the cup table.
				gfx_drawImage(58,35,p-3,Graphics.BOTTOM|Graphics.HCENTER,0);
			}
			while(p < 298-gfx_getFontHeight(0)-50 && kohta < 7) {
				int camelId = type==0?race_positions[kohta]:cup_positions[kohta];
				String name = ""+(1+kohta)+".";
				int p3 = p+50-gfx_getFontHeight(1024);
				if(camelId == 0 && cursorBlink) {
					p_activeGraphics.setColor(0xff1010);
					p_activeGraphics.fillRect(0,p-1,240,53);
				}
				p_activeGraphics.setColor(0xffa000);
				p_bgColor = 0;
				gfx_drawString(1024, name, 2, p3, Graphics.TOP|Graphics.LEFT);
				gfx_drawImage(7 + camelId, 15, p, Graphics.TOP|Graphics.LEFT, 0);
				p_activeGraphics.setColor(type==1?0xffffff:0xffa000);
				p_bgColor = 0;
				gfx_drawString(1024, p_allTexts[57 + camelId], 60, p3, Graphics.TOP|Graphics.LEFT);
				p_activeGraphics.setColor(0xffffff);
			
				String points = ""+(type==0?cup_scores[(cup_level * 7) + camelId]:cup_scores[21+camelId]);
				p_bgColor = 0;
				gfx_drawString(1024, points, p2, p3, Graphics.TOP|Graphics.HCENTER);
				kohta++;
				p+=53;
				p_activeGraphics.setColor(0xf60000);
				if(type==1) p_activeGraphics.setColor(0xe0e0e0);
				p_activeGraphics.fillRect(0,p-2,240,1);
			}
		}
		
		boolean paintUp = false, paintDown = false;
		if(scoreboard_scroll_i > 0) paintUp = true;
		if(scoreboard_scroll_i < 7 - scoreboard_numlines) paintDown = true;
		rm_paintScrollArrows(paintUp, paintDown);
	
	}

	/**
	 * Draws the nine cities of the three cups with the chosen cup highlighted and each cup's
	 * cities joined by lines. Icon mode 1 marks the chosen cup, 2 the current city at a cup's
	 * first race, and 4 a cup whose previous cup was not won. Later races of a cup move a marker
	 * from the previous city to the current one over 2048 ms, blinking every 256 ms until it
	 * arrives.
	 */
	public static void draw_worldmap(int cupnum, int level_num) {
		draw_camel_bg();
		int mapx=15, mapy=74;	
		int lastx=0, lasty=0;

		int cupwise_level = level_num - (cupnum*3);
		
		for(int i = 0; i < 9; i++) {
			int xloc = mapx + citycoordinates[i*2], yloc=mapy + citycoordinates[i*2+1];
			if((i < 3+cupnum*3) && (i >= cupnum*3))
				p_activeGraphics.setColor(0xffff00);
			else
				p_activeGraphics.setColor(0x886666);
			// i % 3 == 0 starts a new cup, so no line joins it to the previous cup's last city.
			if(i % 3 != 0)
				p_activeGraphics.drawLine(xloc, yloc, lastx, lasty);
			lastx = xloc; lasty = yloc;
		}
		for(int i = 0; i < 9; i++) {
			int mode = 0, xloc = citycoordinates[i*2], yloc=citycoordinates[i*2+1];
			if((i < 3+cupnum*3) && (i >= cupnum*3)) mode=1;
			if(level_num == i && cupwise_level == 0) mode = 2;
			if(cupnum > 0 && p_options[04+cupnum-1] == 0 && mode==1) 
				mode=4;
			gfx_drawImage(1 + mode, mapx + xloc, mapy + yloc, Graphics.VCENTER|Graphics.HCENTER, 0);
		}
		
		if(cupwise_level > 0) {
			if(level_num != lworldmaplevel)
				worldmaptime = smoothtime;
			
			int dtime = smoothtime - worldmaptime;
			int bl = (smoothtime>>8)%2;

			if(dtime > 2048) {
				dtime=2048;
				bl = 0;
			}
			dtime = 2048 - dtime;
			// Linear blend with 11-bit weights: at dtime 1024 the marker is halfway between city
			// level_num-1 and city level_num.
			gfx_drawImage(3 + bl, mapx + ((citycoordinates[level_num*2] * (2048-dtime) + citycoordinates[level_num*2-2] * dtime)>>11), mapy + ((citycoordinates[level_num*2+1] * (2048-dtime) + citycoordinates[level_num*2-1] * dtime)>>11), Graphics.VCENTER|Graphics.HCENTER, 0);
			lworldmaplevel = level_num;
		} else {
			lworldmaplevel = -1;
		}			
	}
	
	/**
	 * Allocates the fifteen particle slots, all free.
	 */
	public static void init_particles() {
		
		// dust particles
		dpart_x = new int[15];
		dpart_y = new int[15];
		dpart_xs = new int[15];
		dpart_ys = new int[15];
		dpart_t = new int[15];
		
		for(int i = 0; i < 15; i++)
			dpart_t[i] = -65536;
	}
	
	public static int getParticle() {
		int mini = 0;
		int mint = Integer.MAX_VALUE;
		for(int i = 0; i < 15; i++) {
			int ti = dpart_t[i];
			// A free slot is taken first; otherwise the slot with the earliest start time is reused.
			if(ti == -65536) return i;
			if(ti < mint) {
				mint = ti;
				mini = i;
			}
		}
		return mini;
	}
	
	/**
	 * Starts up to 15 particles, each 80 ms later than the one before and back-dated by 300 ms,
	 * scattered at random within about ±amount*24 units of the base. For example amount 4 gives
	 * offsets from -96 to 95.
	 */
	public static void add_particles(int amount, int baseposx, int baseposy, int basevelox, int baseveloy) {
		if(amount > 15) amount = 15;
		for(int i = 0; i < amount; i++) {
			int n = getParticle();
			dpart_t[n] =gametime + (i * 80);
			dpart_t[n] = dpart_t[n]-300;
			dpart_x[n] = baseposx + (rand() % (amount * 48)) - ((amount * 48)>>1);
			dpart_y[n] = baseposy + (rand() % (amount * 48)) - ((amount * 48)>>1);
			dpart_xs[n] = basevelox;
			dpart_ys[n] = baseveloy;
		}
	}
	
	/**
	 * Draws live particles. Slots older than 1200 ms are freed, and ones that have not started yet
	 * are skipped. The image is 55 plus |age - 600| / 200 capped at 2, so 57 at both ends of the
	 * life and 55 around 600 ms. Each draw also drifts the particle by random jitter plus its
	 * speed times timedelta, and snaps it to even pixels plus a one-pixel flicker by frame.
	 */
	public static void draw_particles() {
		int flickerrx = (frameNum>>1) & 1;
		int flickerry = frameNum & 1;
		for(int i = 0; i < 15; i++) {
			if(dpart_t[i] == -65536) continue;

			int dtp = gametime - dpart_t[i];

			if(dtp > 1200) {
				dpart_t[i] = -65536;
				continue;
			}
			
			if(dtp <= 0) continue;
			dtp = abs(dtp - 600) / 200;
			
			int px = (dpart_x[i] - globalxpos) * tilesize >> 8;
			int py = (dpart_y[i] - globalypos) * tilesize >> 8;

			dpart_x[i] += ((((rand() % 96) - 48) << 10) + dpart_xs[i]) * timedelta >> 16;
			dpart_y[i] += ((((rand() % 96) - 48) << 10) + dpart_ys[i]) * timedelta >> 16;

			if(dtp > 2) dtp = 2;
			gfx_drawImage(55 + dtp, (px&0xfffffffe) + flickerrx, (py&0xfffffffe) + flickerry, Graphics.VCENTER|Graphics.HCENTER, 0);
		}
	}
	
	/**
	 * Default table scores are 10000, 9000 and so on down to 1000.
	 */
	public static int game_hs_defaultscore(int table, int i) {
		return 10000 - (i * 1000);
	}

	/**
	 * Default names are texts 63 down to 57 for rows 0 to 6, then texts 54 to 56.
	 */
	public static String game_hs_defaultname(int table, int i) {
		if(i < 7) {
			return p_allTexts[63 - i];
		} else {
			return p_allTexts[54 + (i-7)];
		}
	}

	public static int game_hs_defaultextra(int table, int i) {
		return -1;
	}
	
	public static void camel_setgamemode(int modenum, int cup) {
		gamemode = modenum;
		MrGame.cup = cup;
	}

	public static void camel_setdifficulty(int difficulty) {
		difficulty_level = difficulty;
	}

	public static void game_free() {
	}
	
	/**
	 * Sets race defaults once at start-up: tile types, counters, cup arrays, particles, and the
	 * camel start offsets, animation tables and city coordinates from file b0. Tile types not
	 * listed are 0.
	 */
	public static void game_preinit() {
		
        // defaults
		tiletypetable = new int[25];
		
        tiletypetable[ 0]=3;
        tiletypetable[ 1]=2;
        tiletypetable[ 7]=3;
        tiletypetable[ 8]=1;
        tiletypetable[ 9]=2;
        tiletypetable[10]=1;
        tiletypetable[11]=2;
        tiletypetable[13]=3;
        tiletypetable[14]=3;
        tiletypetable[15]=2;
        tiletypetable[16]=3;
        tiletypetable[17]=2;
        tiletypetable[18]=2;
        tiletypetable[19]=3;
        tiletypetable[20]=2;
        tiletypetable[21]=3;
        tiletypetable[22]=3;
        tiletypetable[23]=3;
        tiletypetable[24]=3;
		
		alibox_key=false;
		cameltables = false;
		
		lastLoadingTime = 0;
		lastUpdateTime = 0;
		load_line = 0;
		load_maxlines = -1;
		
		opencode_pos = 0;
		secretdone = false;
		
		lworldmaplevel = -1;
		worldmaptime = 0;
		
		cupscorebg = false;
		
		introtimestart = -1;
		
		show_loading_guys = false;
		
		cup_placings = new int[28];
		cup_scores = new int[28];
		race_positions = new int[7];
		cup_positions = new int[7];
		
		init_particles();
		
		// Layout of b0 read here: 20 bytes of x offsets at 0, 20 of y offsets at 20, 17 animation
		// bytes at 40, 34 sit offset bytes at 57, and 36 bytes (nine x,y pairs) of cities at 91.
		cxpo = p_getFile_short(0,0,20,null);
		cypo = p_getFile_short(0,20,20,null);
		
		citycoordinates = p_getFile_short(0,91,36,null);
		
		kameli_animaatiot = p_getFile_byte(0,40,17,null);
		camel_sitpos = p_getFile_byte(0,57,34,null);
	
		trackdata = null;
		routedata = null;
	}

	/**
	 * Starts a session. It loads the race sounds and images, then frees the palettes, which
	 * gfx_loadGroup(5) in loadmap reloads. Mode 0 plays the chosen cup's three races from level
	 * cup*3 on tileset cup+1. Other modes start at level cup with tileset 1 + ((1 + level/9) % 3),
	 * so level 10 gives 3, and greet with text 98 or 85.
	 */
	public static void game_start() {


		lcountdown = -1;
		
		alinum = 0;
		alitime = 0;
		alihandy = 0;
		
		
		exitGame = false;
		
		
		
		sfx_loadGroup(1);
        gfx_loadGroup(4);
		
        
        gfx_loadGroup(2);
        
        p_freeGlobalPalettes();
		
        txt_loadGroup(3);
        for(int j = 0; j < cup_scores.length; j++) {
			cup_placings[j] = cup_scores[j] = 0;
		}
		derleader = -1;
        
		if(gamemode == 0) {
			repaintAll = true;
			tileset = cup + 1;
			cup_level = 0;
			level_num = cup * 3;
			reset_race();
		} else {
			if(camel_continueGame) {
				// Rebuilds the saved session id from options 13 to 16, each byte stored minus 128
				// by reset_race; for example a byte 5 is stored as -123 and comes back as 5.
				session_number = (p_options[13]+128)<<24 | (p_options[14]+128)<<16 | (p_options[15]+128)<<8 | (p_options[16]+128);
			} else {
				session_number = hs_generateSessionID();
			}
			level_num = cup;
			{
			tileset = 1 + (level_num / 9);
			tileset = 1 + (tileset % 3);
			}

			cup = 0;
			reset_race();
			if(camel_continueGame)
				ali_textbox(p_allTexts[98], true, -1, 2);
			else
				ali_textbox(p_allTexts[85], true, -1, 2);
		}
		
		System.gc();
	}
	
	/**
	 * Loads the level and places the camels. In mode 0 the map shows first with gametime held, so
	 * countdown_timer starts counting only after fire.
	 */
	public static void reset_race() {
		loadmap();
		init_camels();
		mrg_resetKeys();
		
		cameramovex = cameramovey = 0;

		camel_lpos = 6;
		current_placing = 1;
		race_last_status = -1;
		sfx_stopAll();
		// Mode 0 shows the map first, with game time held; other modes start the countdown at once
		// and save the level and session so the game can be continued.
		if(gamemode == 0) {
			race_status = STATUS_MAP;
			gametimePaused = true;
		} else {
			race_status = STATUS_COUNTDOWN;
			gametimePaused = false;
			// Saves level+1 and the session bytes so that menu action 0 can continue from here.
			p_options[11] = (byte)(level_num+1);
			p_options[13] = (byte)((session_number>>24)-128);
			p_options[14] = (byte)(((session_number>>16)&255)-128);
			p_options[15] = (byte)(((session_number>>8)&255)-128);
			p_options[16] = (byte)((session_number&255)-128);
		}
		
		countdown_timer = gametime;

		sort_objects();
		alibox_timeout = -1;
		alibox_on = false;

		mrg_saveOptions();
	}
	
	/**
	 * Makes the next game_logic return false, which ends the session.
	 */
	public static void game_exit() {
		exitGame = true;
		
	}
	
	/**
	 * Frees the race's sounds, images and texts.
	 */
	public static void game_unload() {
		sfx_unloadGroup(1);
		gfx_unloadGroup(4);
		gfx_unloadGroup(2);
		gfx_unloadGroup(5);
		txt_unloadGroup(3);
	}

	/**
	 * Race keys. A box waiting for a key takes only fire, and the map waits for fire. On the
	 * scoreboards up and down scroll, and fire moves on: race board to cup board, cup board to the
	 * next race or, after the third race, to the end. During the race KEY_LV opens the in-game
	 * menu.
	 */
	public static void game_keyPressed(int keystate) {
		if(alibox_key) {
			if(mrg_isKey(keystate, KEY_FIRE)) {
				ali_action();
			}
			return;
		}
			
		// Fire on the pre-race map starts the countdown through action 2.
		if(race_status == STATUS_MAP) {
			if(mrg_isKey(keystate, KEY_FIRE)) {
				alibox_action = 2;
				ali_action();
			}
			return;
		}
		
		if(race_status == 5 || race_status == 6) {
			if(mrg_isKey(keystate, KEY_UP))
				scoreboard_scroll(-1);
			if(mrg_isKey(keystate, KEY_DOWN))
				scoreboard_scroll(1);
		}
		
		if(race_status == 5) {
			if(mrg_isKey(keystate, KEY_FIRE)) {
				alibox_action = 5;
				ali_action();
			}
			return;
		}
		
		if(race_status == 6) {
			if(mrg_isKey(keystate, KEY_FIRE)) {
				if(cup_level < 2)
					alibox_action = 1;
				else
					alibox_action = 3;
				ali_action();
			}
			return;
		}
		
 		if(mrg_isKey(keystate, KEY_LV)) {
 			mrg_requestIngameMenu();
 		}

	}

	public static void game_keyReleased(int keystate) {
		
	}


    public MrGame()
    {
        super(false);
    }

    /**
     * Keeps s and this canvas in statics for the static code and creates the game thread without
     * starting it.
     */
    public MrGame(S s)
    {
        super(false);
        p_start = s;
        p_mrgame = this;
        setFullScreenMode(true);
        p_thread = new Thread(this);
    }
    /**
     * Opens the message box with s laid out in font 1, 180 pixels wide and 155 high, saved as the
     * backup text box. Its height fits the shown lines plus 18 pixels, and its bottom is at y 182.
     * With key true it waits for fire and pauses game time; otherwise it closes after timeout ms.
     * action runs when it closes.
     */
    public static void ali_textbox(String s, boolean key, int timeout, int action)
    {
        p_tb_make(1, s, 180, 155, true);
        alibox_on = true;
        alibox_key = key;
        alibox_page = 0;
        alibox_timeout = timeout;
        alibox_action = action;
        int lines = tb_maxLines;
        if(tb_numLines < lines)
            lines = tb_numLines;
        alibox_height = hack_font_b2.getHeight() * lines + 18;
        alibox_y = 191 - alibox_height - 9;
        if(tb_numPages == 1)
        {
        }
        // a box that waits for a key pauses the race until it is closed
        if(alibox_key)
        {
            gametimePaused = true;
            mrg_resetKeys();
        }
        alibox_starttime = smoothtime;
    }
    public static void calculate_cup_scores()
    {
        // camels still racing are placed behind the finished ones, ordered by distance
        for(int i = 0; i < MAXCAMELS; i++)
            if(cameldatas[98 + i] == -1)
            {
                int best = 0;
                int ahead = 0;
                int dist = cameldatas[35 + i];
                for(int j = 0; j < MAXCAMELS; j++)
                {
                    int place = cameldatas[98 + j];
                    if(place > best)
                        best = place;
                    if(place == -1 && cameldatas[35 + j] > dist)
                        ahead++;
                }
                cameldatas[21 + i] = best + 1 + ahead;
            }

        for(int i = 0; i < MAXCAMELS; i++)
        {
            int place = cameldatas[98 + i];
            if(place == -1)
                place = cameldatas[21 + i];
            cup_placings[cup_level * 7 + i] = place;
            int score = (7 - place) * (difficulty_level + 1);
            cup_scores[cup_level * 7 + i] = score;
            race_positions[place - 1] = i;
        }

        // totals of all races so far
        for(int i = 0; i < MAXCAMELS; i++)
        {
            int total = 0;
            for(int j = 0; j <= cup_level; j++)
                total += cup_scores[j * 7 + i];
            cup_scores[21 + i] = total;
            cup_placings[21 + i] = -1;
        }

        // rank the totals
        for(int i = 0; i < MAXCAMELS; i++)
        {
            int bestScore = -1;
            int bestCamel = -1;
            for(int j = 0; j < MAXCAMELS; j++)
                if(cup_placings[21 + j] == -1)
                {
                    int score = cup_scores[21 + j];
                    if(score > bestScore)
                    {
                        bestScore = score;
                        bestCamel = j;
                    }
                }

            cup_placings[21 + bestCamel] = i + 1;
            cup_positions[i] = bestCamel;
        }

        derleader = cup_positions[0];
    }
    public static void ali_action()
    {
        repaintAll = true;
        if(alibox_key)
        {
            alibox_page++;
            alibox_starttime = smoothtime;
            if(alibox_page < tb_numPages)
                return;
            alibox_key = false;
            gametimePaused = false;
        }
        alibox_on = false;
        switch(alibox_action)
        {
            case 1:
                level_num++;
                if(gamemode == 0)
                    cup_level++;
                else
                if(level_num % 9 == 0)
                {
                    tileset++;
                    if(tileset > 3)
                        tileset = 1;
                }
                reset_race();
                break;

            case 2:
                gametimePaused = false;
                race_status = STATUS_COUNTDOWN;
                break;

            case 3:
                gametimePaused = false;
                rm_setSpecialStartMenu(9);
                exitGame = true;
                break;

            case 4:
                race_status = 5;
                gametimePaused = true;
                init_scoreboard(0);
                break;

            case 5:
                race_status = 6;
                gametimePaused = true;
                init_scoreboard(1);
                break;

            case 6:
                gametimePaused = false;
                rm_setSpecialStartMenu(5);
                exitGame = true;
                break;
        }
    }
    public static void paint_alibox()
    {
        p_activeGraphics.setColor(0xffffff);
        p_activeGraphics.fillRect(15, alibox_y, 210, alibox_height);
        p_activeGraphics.setColor(0);
        p_activeGraphics.drawRect(15, alibox_y, 210, alibox_height);
        gfx_drawImage(44, 44, alibox_y + alibox_height, 17, 0);
        tb_draw(1, 30, alibox_y + 9, alibox_page * tb_maxLines);
    }
    public static String getNumberEnding(int i)
    {
        switch(i)
        {
            case 1:
                return p_allTexts[81];

            case 2:
                return p_allTexts[82];

            case 3:
                return p_allTexts[83];

            default:
                return p_allTexts[84];
        }
    }
    public static boolean game_logic()
    {
        showcontinue = false;
        if(exitGame)
        {
            set_menu_access();
            return false;
        } else
        if(race_status == STATUS_MAP)
            showcontinue = true;
        else
        if(gametimePaused)
            showcontinue = true;
        
        repaintScreen = true;
        if(alibox_on && alibox_timeout != -1 && smoothtime - alibox_starttime > alibox_timeout)
            ali_action();
        if(gametimePaused)
            return true;
        if(race_last_status != race_status)
        {
            race_status_timer = gametime;
            race_last_status = race_status;
        }
        switch(race_status)
        {
            case STATUS_COUNTDOWN:
                if(gametime - race_status_timer > 4000)
                    race_status = 3;
                break;

            case 3:
                race_logic();
                sort_objects();
                if(cameldatas[98] != -1)
                {
                    if(gamemode == 0)
                    {
                        calculate_cup_scores();
                        if(cameldatas[98] == 1)
                        {
                            p_playSound(8, 128, 1);
                        } else
                        {
                            p_playSound(2, 128, 1);
                        }
                        race_status = 4;
                        int cupPlace = cup_placings[21];
                        int cupTotal = cup_scores[21];
                        int raceWon = 0;
                        if(cameldatas[98] == 1)
                            raceWon = 1;
                        int cupWon = 0;
                        if(cupPlace == 1)
                            cupWon = 1;
                        String params[] = {
                            new StringBuffer().append("").append(cameldatas[98]).append(getNumberEnding(cameldatas[98])).toString(), new StringBuffer().append("").append(cupPlace).append(getNumberEnding(cupPlace)).toString(), new StringBuffer().append("").append(cupTotal).toString()
                        };
                        String text;
                        if(cup_level < 2)
                        {
                            text = p_allTexts[88 + raceWon];
                        } else
                        {
                            byte wonBefore = p_options[4 + cup];
                            if(cupPlace == 1)
                            {
                                if(cup < 2)
                                    p_options[12] = (byte)(cup + 1);
                                p_options[4 + cup] = 1;
                            }
                            if(p_options[7 + cup] < cupTotal)
                                p_options[7 + cup] = (byte)cupTotal;
                            mrg_saveOptions();
                            set_menu_access();
                            if(cupWon == 0)
                                text = p_allTexts[90 + raceWon];
                            else
                                text = p_allTexts[92 + cup + wonBefore * 3];
                        }
                        ali_textbox(txt_stringParam(text, params), true, -1, 4);
                    } else
                    {
                        int score = (level_num + 1) * 1000 - cameldatas[98] * 100 + rand() % 100;
                        race_status = 4;
                        String scoreParams[] = {
                            new StringBuffer().append("").append(level_num + 1).toString(), new StringBuffer().append("").append(cameldatas[98]).append(getNumberEnding(cameldatas[98])).toString(), new StringBuffer().append("").append(score).toString()
                        };
                        hs_addScore(0, null, score, 0, session_number, null);
                        if(cameldatas[98] <= 3)
                            ali_textbox(txt_stringParam(p_allTexts[86], scoreParams), true, -1, 1);
                        else
                            ali_textbox(txt_stringParam(p_allTexts[87], scoreParams), true, -1, 6);
                        if(cameldatas[98] <= 3)
                        {
                            p_playSound(8, 128, 1);
                        } else
                        {
                            p_playSound(2, 128, 1);
                        }
                    }
                }
                break;
        }
        globalxpos = cameldatas[35] - 192 + cameldatas[0] + cameramovex;
        globalypos = cameldatas[42] + cameldatas[7] - 880 + cameramovey;
        int seconds = (gametime - countdown_timer) / 1000;
        if(lcountdown != seconds && seconds < 5)
            if(seconds == 0)
            {
                ali_textbox(p_allTexts[78], false, 1000, 0);
                sfx_stopAll();
                p_playSound(1, 128, 1);
            } else
            if(seconds == 2)
            {
                ali_textbox(p_allTexts[79], false, 1000, 0);
                p_playSound(1, 128, 1);
            } else
            if(seconds == 4)
            {
                ali_textbox(p_allTexts[80], false, 1000, 0);
                p_playSound(5, 128, 1);
            }
        lcountdown = seconds;
        return true;
    }
    public static void game_paint()
    {
        if(race_status == STATUS_MAP)
        {
            draw_worldmap(cup, level_num);
            p_activeGraphics.setColor(0xffffff);
            gfx_drawString(1025, p_allTexts[48 + cup], 120, 18, 17);
            p_activeGraphics.setColor(0xffa000);
            gfx_drawString(1025, p_allTexts[108 + level_num % 9], 120, 299 - gfx_getFontHeight(1), 33);
            gfx_drawString(1025, p_allTexts[99 + level_num % 9], 120, 299 - gfx_getFontHeight(1) * 2, 33);
        } else
        if(race_status == 5 || race_status == 6)
        {
            draw_scoreboard(race_status - 5);
        } else
        {
            gfx_setClip(0, 0, 240, 254);
            paint_track();
            paint_camels();
            draw_particles();
            gfx_setClip(0, 0, 240, 299);
            p_activeGraphics.setColor(0xffffff);
            if(alitime > smoothtime + 1000)
                alitime = 0;
            if(smoothtime > alitime)
            {
                alitime = smoothtime + rand() % 10 * (rand() % 10) * (rand() % 10) + 100;
                alinum = rand() % 4;
                alihandy = rand() % 4;
            }
            gfx_drawImage(45, 0, 299, 36, 0);
            gfx_drawImage(15 + alinum, 0, 299, 36, 0);
            if(alihandy < 2)
                gfx_drawImage(46 + alihandy, 58, 299, 36, 0);
            int rivalsAhead = 0;
            int playerx = cameldatas[35];
            if(cameldatas[98] == -1)
            {
                for(int i = 1; i < MAXCAMELS; i++)
                    if(cameldatas[98 + i] != -1 || cameldatas[35 + i] > playerx)
                        rivalsAhead++;

            } else
            {
                rivalsAhead = cameldatas[98] - 1;
            }
            camel_lpos = rivalsAhead;
            gfx_drawImage(48 + rivalsAhead, 188, 277, 33, 0);
            if(alibox_on)
                paint_alibox();
        }
        if(showcontinue && cursorBlink)
            gfx_drawImage(6, 240, 299, 40, 0);
        repaintAll = false;
    }
    public static void game_loadingCallback(int rectType, int objId)
    {
        if(lastLoadingTime > smoothtime)
            lastLoadingTime = 0xffff0000;
        if(lastUpdateTime > smoothtime)
            lastUpdateTime = 0xffff0000;
        if(smoothtime - lastLoadingTime > 200)
        {
            if(show_loading_guys && (smoothtime - lastUpdateTime > 1200 + 700 * load_maxlines || tb_lScrollLine != 0x10000))
            {
                load_line += load_maxlines;
                if(tb_lScrollLine != 0x10000)
                    load_line = tb_numLines;
                if(p_options[10] == -1 || load_line >= tb_numLines)
                {
                    p_options[10]++;
                    if(p_options[10] >= 9)
                        p_options[10] = 1;
                    load_line = 0;
                    p_tb_make(1024, p_allTexts[65 + p_options[10] - 1], 225, 299 - (57 + gfx_getFontHeight(1024) + 50 + 18), true);
                    tb_lScrollLine = 0x10000;
                    load_maxlines = tb_maxLines;
                }
                lastUpdateTime = smoothtime;
            }
            mrg_forcePaintNow();
            lastLoadingTime = smoothtime;
        }
    }
    public static void game_forcedPaint()
    {
        int phase = smoothtime >> 6;
        draw_camel_bg();
        p_activeGraphics.setColor(0xff5020);
        for(int x = phase % 30 - 15; x < 240; x += 30)
            p_activeGraphics.fillRect(x, 18 + ((gfx_getFontHeight(1) >> 1) - 7), 15, 15);

        p_activeGraphics.setColor(0xffffff);
        gfx_drawString(1025, p_allTexts[45], 120, 18, 17);
        p_activeGraphics.setColor(0xffa000);
        if(show_loading_guys && tb_lScrollLine == 0x10000)
        {
            int y = 57;
            gfx_drawString(1024, p_allTexts[57 + p_options[10] - 1], 120, y, 17);
            y += gfx_getFontHeight(1024);
            gfx_drawImage(7 + p_options[10] - 1, 120, y, 17, 0);
            tb_draw(1024, 7, 57 + gfx_getFontHeight(1024) + 50 + 18, load_line);
        }
    }
}
