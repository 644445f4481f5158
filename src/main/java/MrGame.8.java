import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable
{
    public static Font hack_font_b2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static int smoothtime;
    public static int gametime;
    public static boolean cursorBlink;
    public static boolean gametimePaused;
    public static byte[] p_options;
    public static String[] p_allTexts = new String[117];
    public static Graphics p_activeGraphics;
    public static boolean repaintScreen;
    public static boolean repaintAll;
    public static S p_start;
    public static Thread p_thread;
    public static MrGame p_mrgame;
    public static int tb_maxLines;
    public static int tb_numLines;
    public static int tb_numPages;
    public static int tb_lScrollLine;
    public static boolean exitGame;
    public static int race_status;
    public static int race_last_status;
    public static int race_status_timer;
    public static int countdown_timer;
    public static int level_num;
    public static int cup_level;
    public static int session_number;
    public static int[] cup_placings;
    public static int[] cup_scores;
    public static int[] race_positions;
    public static int[] cup_positions;
    public static int globalxpos;
    public static int globalypos;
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
    public static int tileset;
    public static boolean show_loading_guys;
    public static int cameldatas[];
    public static int lcountdown;
    public static boolean showcontinue;
    public static int lastLoadingTime;
    public static int lastUpdateTime;
    public static int load_line;
    public static int load_maxlines;

    public MrGame()
    {
        super(false);
    }

    public MrGame(S s)
    {
        super(false);
        p_start = s;
        p_mrgame = this;
        setFullScreenMode(true);
        p_thread = new Thread(this);
    }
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
        // Only the lines of one page count, plus 9 pixels of padding above and below.
        alibox_height = hack_font_b2.getHeight() * lines + 18;
        // The box's bottom edge is always at 182. With font height 16 and 3 lines, height is 66
        // and y is 116.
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
        for(int i = 0; i < 7; i++)
            if(cameldatas[98 + i] == -1)
            {
                int best = 0;
                int ahead = 0;
                int dist = cameldatas[35 + i];
                for(int j = 0; j < 7; j++)
                {
                    int place = cameldatas[98 + j];
                    if(place > best)
                        best = place;
                    if(place == -1 && cameldatas[35 + j] > dist)
                        ahead++;
                }
                // An unfinished camel is placed after the worst finished place, plus one for each
                // unfinished camel further along. With places 1 to 3 taken and two unfinished
                // camels ahead, it gets 3 + 1 + 2 = 6. Equal distances give equal places.
                cameldatas[21 + i] = best + 1 + ahead;
            }

        for(int i = 0; i < 7; i++)
        {
            int place = cameldatas[98 + i];
            if(place == -1)
                place = cameldatas[21 + i];
            cup_placings[cup_level * 7 + i] = place;
            // Place 1 scores 6 and place 7 scores 0, scaled by difficulty. At difficulty_level 2,
            // first place gives 6 * 3 = 18.
            int score = (7 - place) * (difficulty_level + 1);
            cup_scores[cup_level * 7 + i] = score;
            // Place must be 1 to 7, or this index is out of range.
            race_positions[place - 1] = i;
        }

        // totals of all races so far
        for(int i = 0; i < 7; i++)
        {
            int total = 0;
            for(int j = 0; j <= cup_level; j++)
                total += cup_scores[j * 7 + i];
            // Slots 21 to 27 hold the cup totals, so per-race rows exist only for cup_level 0 to
            // 2.
            cup_scores[21 + i] = total;
            cup_placings[21 + i] = -1;
        }

        // rank the totals
        for(int i = 0; i < 7; i++)
        {
            // Totals are picked highest first among unranked camels. On equal totals the lower
            // camel index wins because the comparison is strict. This relies on totals being at
            // least -1, or bestCamel stays -1.
            int bestScore = -1;
            int bestCamel = -1;
            for(int j = 0; j < 7; j++)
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
            // A key box advances one page per call. The action runs only after the last page.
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
            // Action 0 and unlisted values just close the box.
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
                race_status = 2;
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
        if(race_status == 1)
            showcontinue = true;
        else
        if(gametimePaused)
            showcontinue = true;
        
        repaintScreen = true;
        // A timeout of -1 means the box waits for a key instead of closing on its own.
        if(alibox_on && alibox_timeout != -1 && smoothtime - alibox_starttime > alibox_timeout)
            ali_action();
        // Returning here keeps race_status_timer from being restamped while paused.
        if(gametimePaused)
            return true;
        if(race_last_status != race_status)
        {
            // Each status change records when it began, for timed states such as the 4000 ms wait
            // in status 2.
            race_status_timer = gametime;
            race_last_status = race_status;
        }
        switch(race_status)
        {
            case 2:
                if(gametime - race_status_timer > 4000)
                    race_status = 3;
                break;

            case 3:
                race_logic();
                sort_objects();
                // Camel 0's place stays -1 until it finishes, which ends the race.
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
                        // Camel 0's overall cup place and total after this race.
                        int i = cup_placings[21];
                        int j = cup_scores[21];
                        int l2 = 0;
                        if(cameldatas[98] == 1)
                            l2 = 1;
                        int k = 0;
                        if(i == 1)
                            k = 1;
                        String as[] = {
                            new StringBuffer().append("").append(cameldatas[98]).append(getNumberEnding(cameldatas[98])).toString(), new StringBuffer().append("").append(i).append(getNumberEnding(i)).toString(), new StringBuffer().append("").append(j).toString()
                        };
                        String s;
                        if(cup_level < 2)
                        {
                            s = p_allTexts[88 + l2];
                        } else
                        {
                            // Read before the update below, so the final text depends on whether
                            // this cup had already been won.
                            byte byte0 = p_options[4 + cup];
                            if(i == 1)
                            {
                                if(cup < 2)
                                    p_options[12] = (byte)(cup + 1);
                                p_options[4 + cup] = 1;
                            }
                            if(p_options[7 + cup] < j)
                                p_options[7 + cup] = (byte)j;
                            mrg_saveOptions();
                            set_menu_access();
                            if(k == 0)
                                s = p_allTexts[90 + l2];
                            else
                                s = p_allTexts[92 + cup + byte0 * 3];
                        }
                        ali_textbox(txt_stringParam(s, as), true, -1, 4);
                    } else
                    {
                        // Arcade score: at level_num 2 with third place this is 3000 - 300 +
                        // rand() % 100.
                        int i1 = (level_num + 1) * 1000 - cameldatas[98] * 100 + rand() % 100;
                        race_status = 4;
                        String as1[] = {
                            new StringBuffer().append("").append(level_num + 1).toString(), new StringBuffer().append("").append(cameldatas[98]).append(getNumberEnding(cameldatas[98])).toString(), new StringBuffer().append("").append(i1).toString()
                        };
                        hs_addScore(0, null, i1, 0, session_number, null);
                        // Only the top three go on to the next level (action 1). Others get action
                        // 6, which leaves the game.
                        if(cameldatas[98] <= 3)
                            ali_textbox(txt_stringParam(p_allTexts[86], as1), true, -1, 1);
                        else
                            ali_textbox(txt_stringParam(p_allTexts[87], as1), true, -1, 6);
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
        // Whole seconds since the countdown started. The lcountdown check shows each of the three
        // texts once, at seconds 0, 2 and 4.
        int j1 = (gametime - countdown_timer) / 1000;
        if(lcountdown != j1 && j1 < 5)
            if(j1 == 0)
            {
                // Countdown boxes close after 1000 ms with no action.
                ali_textbox(p_allTexts[78], false, 1000, 0);
                sfx_stopAll();
                p_playSound(1, 128, 1);
            } else
            if(j1 == 2)
            {
                ali_textbox(p_allTexts[79], false, 1000, 0);
                p_playSound(1, 128, 1);
            } else
            if(j1 == 4)
            {
                ali_textbox(p_allTexts[80], false, 1000, 0);
                p_playSound(5, 128, 1);
            }
        lcountdown = j1;
        return true;
    }
    public static void game_paint()
    {
        if(race_status == 1)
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
            // Status 5 draws scoreboard 0 and status 6 draws scoreboard 1, matching
            // init_scoreboard in actions 4 and 5.
            draw_scoreboard(race_status - 5);
        } else
        {
            // The track is clipped to height 254 so the bottom strip stays clear for the panel
            // drawn next.
            gfx_setClip(0, 0, 240, 254);
            paint_track();
            paint_camels();
            draw_particles();
            gfx_setClip(0, 0, 240, 299);
            p_activeGraphics.setColor(0xffffff);
            // A deadline more than a second ahead is treated as stale and reset, so the next check
            // fires.
            if(alitime > smoothtime + 1000)
                alitime = 0;
            if(smoothtime > alitime)
            {
                // The next change comes after 100 ms plus the product of three random digits,
                // giving up to 829 ms more.
                alitime = smoothtime + rand() % 10 * (rand() % 10) * (rand() % 10) + 100;
                alinum = rand() % 4;
                alihandy = rand() % 4;
            }
            gfx_drawImage(45, 0, 299, 36, 0);
            gfx_drawImage(15 + alinum, 0, 299, 36, 0);
            if(alihandy < 2)
                gfx_drawImage(46 + alihandy, 58, 299, 36, 0);
            int l = 0;
            int k1 = cameldatas[35];
            if(cameldatas[98] == -1)
            {
                // Live position counts rivals that have finished or are further along.
                for(int i2 = 1; i2 < 7; i2++)
                    if(cameldatas[98 + i2] != -1 || cameldatas[35 + i2] > k1)
                        l++;

            } else
            {
                l = cameldatas[98] - 1;
            }
            camel_lpos = l;
            // Uses one image per position, 48 to 54.
            gfx_drawImage(48 + l, 188, 277, 33, 0);
            if(alibox_on)
                paint_alibox();
        }
        if(showcontinue && cursorBlink)
            gfx_drawImage(6, 240, 299, 40, 0);
        repaintAll = false;
    }
    public static void game_loadingCallback(int i, int j)
    {
        // 0xffff0000 is -65536, so after smoothtime goes backwards the elapsed checks below pass
        // at once.
        if(lastLoadingTime > smoothtime)
            lastLoadingTime = 0xffff0000;
        if(lastUpdateTime > smoothtime)
            lastUpdateTime = 0xffff0000;
        if(smoothtime - lastLoadingTime > 200)
        {
            // A hint page stays up for 1200 ms plus 700 ms per visible line, unless tb_lScrollLine
            // was moved off 0x10000.
            if(show_loading_guys && (smoothtime - lastUpdateTime > 1200 + 700 * load_maxlines || tb_lScrollLine != 0x10000))
            {
                load_line += load_maxlines;
                if(tb_lScrollLine != 0x10000)
                    load_line = tb_numLines;
                if(p_options[10] == -1 || load_line >= tb_numLines)
                {
                    p_options[10]++;
                    // Hint number wraps from 8 back to 1.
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
        int i = smoothtime >> 6;
        draw_camel_bg();
        p_activeGraphics.setColor(0xff5020);
        // Squares repeat every 30 px and drift 1 px per 64 ms. Starting at -15 keeps the left edge
        // covered while they scroll.
        for(int j = i % 30 - 15; j < 240; j += 30)
            p_activeGraphics.fillRect(j, 18 + ((gfx_getFontHeight(1) >> 1) - 7), 15, 15);

        p_activeGraphics.setColor(0xffffff);
        gfx_drawString(1025, p_allTexts[45], 120, 18, 17);
        p_activeGraphics.setColor(0xffa000);
        if(show_loading_guys && tb_lScrollLine == 0x10000)
        {
            int i1 = 57;
            gfx_drawString(1024, p_allTexts[57 + p_options[10] - 1], 120, i1, 17);
            i1 += gfx_getFontHeight(1024);
            gfx_drawImage(7 + p_options[10] - 1, 120, i1, 17, 0);
            tb_draw(1024, 7, 57 + gfx_getFontHeight(1024) + 50 + 18, load_line);
        }
    }
}
