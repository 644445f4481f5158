import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MrGame extends GameCanvas implements Runnable
{
    public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
    public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
    public static final byte[] CHUNK_tRNS = "tRNS".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static int p_pngpos;
    public static int p_pngsize;
    public static byte p_pngtable[] = new byte[30135];
    public static byte p_temptable[] = new byte[4096];
    public static int p_crc32_value;
    public static boolean p_gp_loaded = false;
    public static int[] p_crc_table;
    public static short p_globalPalettes[][];
    public static boolean pgfx_noisefilter;
    public static boolean p_soundGroupLoaded[];
    public static int sfx_currentindex;
    public static int sfx_currentpriority;
    public static byte midisounds[][];
    public static PlayerListener p_playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object data) { }
    };
    public static Player lastSound;
    public static boolean p_soundSystemInited = false;
    public static Font hack_font_b1 = Font.getFont(0, 0, 8);
    public static Font hack_font_b2 = Font.getFont(64, 1, 0);
    public static Font hack_font_b3 = Font.getFont(64, 1, 16);
    public static Font hack_font_sm = Font.getFont(0, 0, 8);
    public static int p_bgColor;
    public static int p_fonts_activeFont = -1;
    public static int p_fonts_activeFrame = -1;
    public static Graphics p_fonts_activeGraphics = null;
    public static int p_clip_x = 0;
    public static int p_clip_y = 0;
    public static int p_clip_width = 240;
    public static int p_clip_height = 299;
    public static Graphics3D p_g3d;
    public static int frameNum;
    public static int smoothtime;
    public static int gametime;
    public static int timedelta;
    public static boolean cursorBlink;
    public static int p_lastCursorBlink;
    public static boolean gametimePaused;
    public static int p_realtime;
    public static int p_lasttime;
    public static int p_timebuffer[] = new int[4];
    public static int p_timebufferlen;
    public static int p_mspf;
    public static int p_starttime;
    public static byte p_options[];
    public static byte p_indexTable1[];
    public static short p_indexTable2[];
    public static int p_indexTable3[];
    public static Image p_allImages[] = new Image[86];
    public static boolean mainTextLoaded;
    public static boolean p_mainGroupsLoaded;
    public static boolean p_lb_fillScreen;
    public static int p_loadingBoxCounter;
    public static DataInputStream p_currentFile;
    public static String p_allTexts[] = new String[117];
    public static int p_keyBuffer[] = new int[20];
    public static boolean p_keys[] = new boolean[90];
    public static boolean p_keyTypeBuffer[] = new boolean[20];
    public static int p_keyCounter = 0;
    public static boolean p_newKeyEvent;
    public static Graphics p_activeGraphics;
    public static boolean p_doPaint = false;
    public static boolean p_paintFinished;
    public static ByteArrayOutputStream p_be_byteStream;
    public static DataOutputStream p_be_dataStream;
    public static ByteArrayInputStream p_bd_byteStream;
    public static DataInputStream p_bd_dataStream;
    public static boolean p_inGame;
    public static boolean p_gameDisplay;
    public static boolean p_forcedPaint;
    public static boolean p_paused;
    public static boolean repaintScreen;
    public static boolean repaintAll;
    public static S p_start;
    public static Thread p_thread;
    public static MrGame p_mrgame;
    public static int p_lastUserActionTime;
    public static Object p_batterySaver = new Object();
    public static boolean p_batterySaving;
    public static int p_rm_stackPos;
    public static int p_rm_menuStack[] = new int[5];
    public static int p_rm_pointerStack[] = new int[5];
    public static int p_rm_currentMenuScroll;
    public static int p_rm_currentMenuElements[] = new int[8];
    public static int p_rm_currentMenuLength;
    public static int p_rm_currentMenuType;
    public static String p_rm_textboxText;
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
    public static String hs_data_string[];
    public static int hs_data_int[];
    public static int tb_maxLines;
    public static int tb_numLines;
    public static int tb_numPages;
    public static int tb_lScrollLine;
    public static int tb_aligns[] = new int[100];
    public static String tb_lines[] = new String[100];
    public static String tb_lines_right[] = new String[100];
    public static boolean tb_loadFinished;
    public static int tb_maxwidth;
    public static int p_tbBackupWidth;
    public static int p_tbBackupHeight;
    public static int p_tbBackupFont;
    public static String p_tbBackupString;
    public static int p_cal_secs;
    public static int p_cal_day;
    public static int p_cal_month;
    public static int p_cal_year;
    public static String p_cal_tmpstr;
    public static int p_cal_timezoneTemp;
    public static boolean exitGame;
    public static int delta_leftover;
    public static int race_status;
    public static int race_last_status;
    public static int race_status_timer;
    public static int countdown_timer;
    public static byte current_placing;
    public static int level_num;
    public static int cup_level;
    public static int session_number;
    public static int cup_placings[];
    public static int cup_positions[];
    public static int race_positions[];
    public static int cup_scores[];
    public static int cameramovex;
    public static int cameramovey;
    public static int alinum;
    public static int alitime;
    public static int alihandy;
    public static int camel_lpos;
    public static int gamemode;
    public static int cup;
    public static int difficulty_level;
    public static boolean alibox_on;
    public static boolean alibox_key;
    public static int alibox_page;
    public static int alibox_starttime;
    public static int alibox_y;
    public static int alibox_height;
    public static int alibox_action;
    public static int alibox_timeout;
    public static int derleader;
    public static byte intro_randtable[];
    public static boolean show_loading_guys;
    public static boolean camel_continueGame;
    public static int introtimestart;
    public static String cupscoretext;
    public static int opencode_pos;
    public static boolean secretdone;
    public static Random rand_randomi;
    public static byte kameli_animaatiot[];
    public static byte camel_sitpos[];
    public static byte trackdata[];
    public static byte routedata[];
    public static int globalxpos;
    public static int globalypos;
    public static int firsttile_index;
    public static short cxpo[];
    public static short cypo[];
    public static int tileset;
    public static int cameldatas[];
    public static boolean camelColl[];
    public static boolean camelLColl[];
    public static boolean cameltables;
    public static int lastpushsound;
    public static byte camel_hornPos[];
    public static int scoreboard_scroll_i;
    public static int scoreboard_numlines;
    public static boolean cupscorebg;
    public static short citycoordinates[];
    public static int lworldmaplevel;
    public static int worldmaptime;
    public static int dpart_x[];
    public static int dpart_y[];
    public static int dpart_xs[];
    public static int dpart_ys[];
    public static int dpart_t[];
    public static int lcountdown;
    public static boolean showcontinue;
    public static int tiletypetable[];
    public static int lastLoadingTime;
    public static int lastUpdateTime;
    public static int load_line;
    public static int load_maxlines;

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

    public static void p_update_crc32(byte buf[], int len) {
        if (p_crc_table == null)
            p_make_crc_table();
        for (int n = 0; n < len; n++)
            p_crc32_value = p_crc_table[(p_crc32_value ^ buf[n]) & 0xff] ^ (p_crc32_value >>> 8);
    }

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

    public static void p_chunk2png(byte name[], int len) {
        // The CRC covers type and data but not the length, seeded with all ones and inverted at
        // the end. The chunk data must already sit in p_temptable from index 0.
        p_crc32_value = -1;
        p_int2png(len);
        p_bytea2png(name, 4);
        p_bytea2png(p_temptable, len);
        p_update_crc32(name, 4);
        p_update_crc32(p_temptable, len);
        p_int2png(p_crc32_value ^ -1);
    }

    public static int p_encodePngFromBuf(int offset) throws Exception {
        // Output always starts at index 0 of p_pngtable. The source at offset is a 5-byte header
        // (16-bit width, 16-bit height, palette index) followed by w*h pixel indices.
        p_pngpos = 0;
        // PNG signature
        p_bytea2png(new byte[] {
            -119, 80, 78, 71, 13, 10, 26, 10
        }, 8);
        int width = p_readShort(offset);
        offset += 2;
        int height = p_readShort(offset);
        offset += 2;
        // The palette index is unsigned, 0..255, and must be below the count loaded from "p".
        int palsize = p_pngtable[offset++];
        if (palsize < 0)
            palsize += 256;
        p_int2table(0, width);
        p_int2table(4, height);
        p_temptable[8] = 8;
        p_temptable[9] = 3;
        p_temptable[10] = 0;
        p_temptable[11] = 0;
        p_temptable[12] = 0;
        p_chunk2png(CHUNK_IHDR, 13);
        // RGB565 palette entries expanded to RGB888
        for (int n = 1; n < p_globalPalettes[palsize].length; n++) {
            int col = p_globalPalettes[palsize][n];
            if (!pgfx_noisefilter) {
                int tmp = col >> 11 & 0x1f;
                p_temptable[n * 3] = (byte) ((tmp << 3) + (tmp >> 2));
                tmp = col >> 5 & 0x3f;
                p_temptable[n * 3 + 1] = (byte) ((tmp << 2) + (tmp >> 4));
                tmp = col & 0x1f;
                p_temptable[n * 3 + 2] = (byte) ((tmp << 3) + (tmp >> 2));
            } else {
                int tmp = col >> 11 & 0x1f;
                p_temptable[n * 6] = (byte) ((tmp << 3) + (tmp >> 2));
                tmp = col >> 5 & 0x3f;
                p_temptable[n * 6 + 1] = (byte) ((tmp << 2) + (tmp >> 4));
                tmp = col & 0x1f;
                p_temptable[n * 6 + 2] = (byte) ((tmp << 3) + (tmp >> 2));
                // The second entry of each pair is darker: 5-bit channels are scaled by 7 and the
                // 6-bit one by 3.5, so full red gives 217 beside 255.
                p_temptable[n * 6 + 3] = (byte) (((((col >> 11) & 0x1f) * 14) >> 1));
                p_temptable[n * 6 + 4] = (byte) (((((col >> 5) & 0x3f) * 14) >> 2));
                p_temptable[n * 6 + 5] = (byte) ((((col & 0x1f) * 14) >> 1));
            }
        }
        // The length covers entries 0 up to the palette length, one more than the loop fills,
        // doubled with the noise filter. With the filter, a palette may hold at most 127 colours
        // so the 2*(length+1) entries stay within PNG's 256.
        if (pgfx_noisefilter)
            p_chunk2png(CHUNK_PLTE, p_globalPalettes[palsize].length * 6 + 6);
        else
            p_chunk2png(CHUNK_PLTE, p_globalPalettes[palsize].length * 3 + 3);
        // tRNS with one byte sets alpha only for index 0. That byte is p_temptable[0], which still
        // holds the top byte of the 16-bit width and so is always 0. Index 0 is fully transparent
        // and every other index is opaque.
        p_chunk2png(CHUNK_tRNS, 1);
        // zlib header
        p_temptable[0] = 120;
        p_temptable[1] = -38;
        p_chunk2png(CHUNK_IDAT, 2);
        // Adler-32 sums over the uncompressed scanlines
        int s1 = 1;
        int s2 = 0;
        // Every scanline starts with filter byte 0 (None). For example, w=10 and h=3 give 33
        // bytes, 30 of them from the source.
        int len = height * (width + 1);
        int k = 0;
        do {
            int tmplen = len;
            // Blocks are capped at 4087 so the 5-byte block header plus the data fit the 4096
            // bytes of p_temptable. A height of 0 still yields one empty final block.
            if (tmplen > 4087)
                tmplen = 4087;
            len -= tmplen;
            for (int n = 0; n < tmplen; n++) {
                int data = 0;
                if (k % (width + 1) != 0) {
                    data = p_pngtable[offset];
                    offset++;
                }
                k++;
                p_temptable[n + 5] = (byte) data;
                int tmpdata = data;
                if (tmpdata < 0)
                    tmpdata += 256;
                // The Adler-32 sums include the filter bytes. Reducing modulo 65521 on every byte
                // keeps both sums in int range.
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
            p_temptable[1] = (byte) (tmplen & 0xff);
            p_temptable[2] = (byte) ((tmplen >>> 8) & 0xff);
            p_temptable[3] = (byte) (65535 - tmplen & 0xff);
            p_temptable[4] = (byte) (65535 - tmplen >>> 8 & 0xff);
            p_chunk2png(CHUNK_IDAT, tmplen + 5);
        } while (len > 0);
        // Adler-32 is stored big-endian as s2 then s1, in its own IDAT after the last block.
        p_int2table(0, s1 + (s2 << 16));
        p_chunk2png(CHUNK_IDAT, 4);
        p_chunk2png(CHUNK_IEND, 0);
        p_pngsize = p_pngpos;
        // Returns the offset just past the consumed pixels: the start plus 5 + w*h.
        return offset;
    }

    public static int p_findChunk(byte name[]) {
        // Stops 3 short so the 4-byte compare stays in range. Returns the start of the length
        // field, 4 before the type, or -1. The first match wins, even one inside chunk data.
        for (int n = 0; n < p_pngsize - 3; n++) {
            int k;
            for (k = 0; k < 4 && name[k] == p_pngtable[n + k]; k++);
            if (k == 4)
                return n - 4;
        }

        return -1;
    }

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
        // Big-endian. A top byte of 128 or more gives a negative int.
        return (n1 << 24) + (n2 << 16) + (n3 << 8) + n4;
    }

    public static int p_readShort(int n) {
        int n1 = p_pngtable[n];
        int n2 = p_pngtable[n + 1];
        if (n1 < 0)
            n1 += 256;
        if (n2 < 0)
            n2 += 256;
        return (n1 << 8) + n2;
    }

    public static void p_p_loadGlobalPalettes() {
        if (p_gp_loaded)
            return;
        try {
            data_openFile("p", 0L);
            // File "p" holds an unsigned count byte, then per palette an unsigned size byte and
            // size-1 big-endian shorts. Entry 0 is never read and stays 0.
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

            // Set only after a full read. An exception leaves the flag false, so the next call
            // reads again.
            p_gp_loaded = true;
        } catch (Exception exception) { }
    }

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

    public static void gfx_loadGroup(int n) {
        // Group counts sit at p_indexTable2[30+n] and first image indices at [36+n], so an n above
        // 5 would read an index as a count.
        int sz = p_indexTable2[30 + n];
        int nn = p_indexTable2[36 + n];
        p_p_loadGlobalPalettes();
        // A group counts as loaded when its first image is present. Palettes are loaded even then.
        if (p_allImages[nn] != null)
            return;
        try {
            data_openFile(new StringBuffer().append("g").append(n).toString(), 0L);
            for (int k = 0; k < sz; k++) {
                p_loading(2, nn);
                loadImage(nn);
                nn++;
            }

            data_closeFile();
        } catch (Exception exception) { }
    }

    public static void gfx_unloadGroup(int n) {
        int sz = p_indexTable2[30 + n];
        int nn = p_indexTable2[36 + n];
        // Palettes stay loaded; only p_freeGlobalPalettes drops them.
        for (int k = 0; k < sz; k++) {
            p_allImages[nn] = null;
            nn++;
        }

    }

    public static void loadImage(int id) {
        try {
            int len = p_indexTable3[4 + id];
            // The packed image is read into the tail of p_pngtable, ending one byte short of the
            // end, because the encoder writes the PNG from index 0 of the same buffer. Output must
            // never reach source bytes not yet read.
            int offset = 30135 - len - 1;
            int gp = offset;
            data_readToByteArray(offset, len, p_pngtable);
            byte props = p_indexTable1[id];
            // Bit 0x20 selects the noise filter, 0x10 edge smoothing and 0x01 doubling.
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
                // The doubled image needs 4*w*h bytes and ends exactly where the source pixels
                // end, so it starts 3*w*h bytes before them, with its 5-byte header just ahead.
                // The offset must therefore be at least 3*w*h + 5. Each write lands below every
                // source pixel or neighbour still to be read, so the forward pass works in place.
                // Example: w=10, h=4 fills p-120 to p+39.
                int paloff = p - w * h * 3;
                int bpos = paloff - 5;
                p_pngtable[paloff - 5] = (byte) ((w * 2) >> 8);
                p_pngtable[paloff - 4] = (byte) ((w * 2) & 0xff);
                p_pngtable[paloff - 3] = (byte) ((h * 2) >> 8);
                p_pngtable[paloff - 2] = (byte) ((h * 2) & 0xff);
                p_pngtable[paloff - 1] = (byte) pal;
                // One triple per output corner: top-right (up-right, up, right), then
                // bottom-right, bottom-left and top-left. A corner takes the diagonal neighbour's
                // colour only if it differs from the pixel and both orthogonal neighbours beside
                // it share it.
                int offsets[] = {
                    1 - w, -w, 1, 1 + w, 1, w, -1 + w, w, -1, -1 - w, 
                    -1, -w
                };
                byte neighb[] = new byte[4];
                for (int iy = 0; iy < h; iy++) {
                    for (int ix = 0; ix < w; ix++) {
                        int off = p + ix + iy * w;
                        byte cur = p_pngtable[off];
                        boolean huba = false;
                        if ((props & 0x10) != 0)
                            huba = true;
                        int hubalen = 0;
                        for (int k = 0; k < 4; k++)
                            neighb[k] = cur;

                        if (huba) {
                            // Border pixels are never smoothed, since some neighbours would fall
                            // outside the image.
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
                                        hubalen++;
                                    }
                                }

                            }
                            // Only one or two changed corners are kept. None, three or four fall
                            // back to the plain pixel, so a lone pixel ringed by one colour is not
                            // shaved away.
                            if (hubalen < 1 || hubalen > 2) {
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
                        // Each 2x2 block takes neighb[3] top-left, [0] top-right, [2] bottom-left
                        // and [1] bottom-right, matching the triple order. The output row stride
                        // is 2*w, so one source row fills 4*w bytes.
                        p_pngtable[paloff + ix * 2 + iy * w * 2 * 2] = neighb[3];
                        p_pngtable[paloff + ix * 2 + iy * w * 2 * 2 + 1] = neighb[0];
                        p_pngtable[paloff + ix * 2 + iy * w * 2 * 2 + w * 2] = neighb[2];
                        p_pngtable[paloff + ix * 2 + iy * w * 2 * 2 + 1 + w * 2] = neighb[1];
                    }

                }

                // The encoder now reads the doubled header and pixels instead of the source.
                gp = bpos;
            }
            offset = p_encodePngFromBuf(gp);
            p_allImages[id] = pngencoder_getImage(p_pngtable, 0, p_pngsize);
            int k = p_pngtable[offset++];
            byte pal = (byte) (k & 0xf);
        } catch (Exception exception) { }
    }
}
