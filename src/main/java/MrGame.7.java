import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable {



	        
	public static int p_bgColor; // used by gfx-layer

	public static int frameNum;
	
	// time
	public static int smoothtime;
	public static int gametime;
	public static int timedelta;
	
	public static boolean cursorBlink;
	
	public final static int STATUS_COUNTDOWN = 1, STATUS_GO = 2; 
	public final static int KEY_UP=131072, KEY_FIRE=262153, KEY_LEFT=131074, KEY_LV=131079;

	
	public static boolean gametimePaused;
	
	public static byte[] p_options;


	public static int[] cup_placings;
	public static int[] cup_scores;
	
	public static String[] p_allTexts = new String[117];
	public static Graphics p_activeGraphics;
	public static boolean repaintAll;
	
	public static boolean exitGame;
	
	public static int race_status, race_last_status;
	public static int countdown_timer;
	public static byte current_placing;
	
	public static int level_num, cup_level, session_number;
	
	public static int[] race_positions;
	public static int[] cup_positions;
	
	public static int cameramovex;
	public static int cameramovey;

	public static int alinum, alitime;

	public static int alihandy;

	public static int camel_lpos;	
	
	public static int gamemode, cup, difficulty_level;
	
	public static boolean alibox_on;
	public static boolean alibox_key;
	public static int alibox_action,alibox_timeout;
	
	public static int derleader;
	
	public static boolean show_loading_guys;
	
	public static int lastLoadingTime;
	public static int lastUpdateTime;
	public static int load_line;
	public static int load_maxlines;
	public static boolean camel_continueGame;
	
	public static int introtimestart;

	public static int opencode_pos;
	public static boolean secretdone;
	
	public static byte[] kameli_animaatiot;
	public static byte[] camel_sitpos;
	
	public static byte[] trackdata;
	public static byte[] routedata;
	
	public static int globalxpos, globalypos;
	public static short[] cxpo;
	public static short[] cypo;
	
	public static int tileset;
	
	public static int[] cameldatas;
	public static boolean cameltables;
	public static byte[] camel_hornPos;
	
	public static int scoreboard_scroll_i, scoreboard_numlines;
	
	public static boolean cupscorebg;
	
	public static short[] citycoordinates;
	
	public static int lworldmaplevel, worldmaptime;

	public static int[] dpart_x;
	public static int[] dpart_y;
	public static int[] dpart_xs;
	public static int[] dpart_ys;
	public static int[] dpart_t;
	public static int lcountdown;
	
	public static int[] tiletypetable;

	/**
	 * Resets the draw order in cameldatas[49..55] and selection-sorts it by y, smallest first, so
	 * nearer camels are drawn over farther ones.
	 */
	public static void sort_objects() {
		for(int i = 0; i < 7; i++)
			cameldatas[49 + i] = i;

		for(int i = 0; i < 7; i++) {
			int minv = cameldatas[42 + cameldatas[49 + i]]; // 42 = ypos
			int mini = i;
			for(int j = i+1; j < 7; j++) {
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

	public static void paint_camels() {
		for(int i = 0; i < 7; i++) {
			int mpn = cameldatas[49 + i];
			
			int cf = 0;
			
			switch(cameldatas[91 + mpn]) {
				case 0: cf = 0; break;
				// Adding mpn offsets each camel's phase so they don't step in unison; frames 3..9
				// here and 10..16 below both stay inside the 17 loaded animation entries.
				case 1: cf = 3 + ((cameldatas[56 + mpn] >> 7) + mpn) % 7; break;
				case 2: cf = 10 + ((cameldatas[56 + mpn] >> 7) + mpn) % 7; break;
				case 3: cf = 1; break;
				case 4: cf = 2; break;
				case 5: cf = 0; break;
			}
			
				// World units scale to pixels by 48/256, so a camel 1024 units right of the camera
				// is drawn 192 px right.
				int px = (cameldatas[35 + mpn] - globalxpos) * 48 >> 8;
				int py = ((cameldatas[42 + mpn] - globalypos) * 48 >> 8) + 12;

				byte r2 = kameli_animaatiot[cf];
				byte sitpx = camel_sitpos[r2*2];
				byte sitpy = camel_sitpos[r2*2+1];
				
				int res = mpn > 6 ? 6 : mpn;
				
				if(cameldatas[91 + mpn] == 5)
					gfx_drawImage(61, px + (cameldatas[0 + mpn] * 48 >> 8), py - sitpy + 2 + (cameldatas[7 + mpn] * 48 >> 8) + 30, Graphics.BOTTOM|Graphics.HCENTER, 0);
				if(cameldatas[119 + res] < 95 || res == 0) {
					gfx_drawImage(19 + r2, px-sitpx, py, Graphics.BOTTOM|Graphics.LEFT, 0);
					gfx_drawImage(43, px-sitpx + camel_hornPos[r2*2], py-(gfx_getImageHeight(19+r2))+camel_hornPos[r2*2+1], Graphics.BOTTOM|Graphics.LEFT, 0);
				} else {
					int pxoff = 25;
					sitpy = 30;
					gfx_drawImage(59 + (r2 % 2), px - pxoff, py, Graphics.BOTTOM|Graphics.LEFT, 0);
				}
				
				if(cameldatas[14 + mpn] > 18) // hyppytimer
					res = 7;
				
				gfx_drawImage(7 + res, px + (cameldatas[0 + mpn] * 48 >> 8), py - sitpy + 2 + (cameldatas[7 + mpn] * 48 >> 8) + cameldatas[14+mpn], Graphics.BOTTOM|Graphics.HCENTER, 0);
				
				if(res == derleader)
					gfx_drawImage(58, px + (cameldatas[0 + mpn] * 48 >> 8), py - sitpy + 2 + (cameldatas[7 + mpn] * 48 >> 8) + cameldatas[14+mpn] - 50 - 2, Graphics.BOTTOM|Graphics.HCENTER, 0);
		}
	}

	public static void init_scoreboard(int type/*0=level*/) {
		{
			int p = 57;
			int numlines = 0;
			// Counts 53-px rows from y=57 that fit; this loop must match the one in
			// draw_scoreboard. With a font height of 16 the limit is 232, giving 4 lines.
			while(p < 298-gfx_getFontHeight(0)-50) {
				p += 53;
				numlines++;
			}

			int kparg = 0;
			for(int j = 0; j < 7; j++) {
				int kpar = type==0?race_positions[j]:cup_positions[j];
				// Position value 0 marks the player; the scroll is set so the player's row is the
				// last visible line, never below 0.
				if(kpar == 0)	{ kparg = j; }
			}			
			scoreboard_numlines = numlines;
			scoreboard_scroll_i = kparg-scoreboard_numlines+1;
			if(scoreboard_scroll_i < 0)	scoreboard_scroll_i = 0;
		}
	}
	
	public static void scoreboard_scroll(int direction) {
		scoreboard_scroll_i+=direction;
		if(scoreboard_scroll_i<0) // scroll
			scoreboard_scroll_i=0;
		// Keeps the scroll within 0..7-scoreboard_numlines so the last row of seven can't scroll
		// off.
		if(scoreboard_scroll_i>= (7 - scoreboard_numlines))
			scoreboard_scroll_i=7 - scoreboard_numlines;
	}
	
	/**
	 * Blends each RGB channel by d/256: d=0 gives c1, d=256 gives c2. Alpha is dropped. With
	 * 0xf60000, 0xa00000 and d=128 the red byte is (246+160)/2 = 203, giving 0xcb0000.
	 */
	public static int colorslide(int c1, int c2, int d) {
		c2= (((c1 & 255) * (256-d) + (c2 & 255) * d)>>8)
		+ (((((c1 >> 8) & 255) * (256-d) + (((c2 >> 8) & 255)) * d)>>8)<<8)
		+ (((((c1 >> 16) & 255) * (256-d) + (((c2 >> 16) & 255)) * d)>>8)<<16);
		return c2;
	}
	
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
			// d only reaches 224, so the last band stops short of col2.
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
		// The cup background applies to one call only; draw_scoreboard sets it again each time.
		cupscorebg = false;
	}
	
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
				gfx_drawImage(58,35,p-3,Graphics.BOTTOM|Graphics.HCENTER,0);
			}
			while(p < 298-gfx_getFontHeight(0)-50 && kohta < 7) {
				int kpar = type==0?race_positions[kohta]:cup_positions[kohta];
				String name = ""+(1+kohta)+".";
				int p3 = p+50-gfx_getFontHeight(1024);
				// The player's row is filled only while the cursor blinks, so it flashes.
				if(kpar == 0 && cursorBlink) {
					p_activeGraphics.setColor(0xff1010);
					p_activeGraphics.fillRect(0,p-1,240,53);
				}
				p_activeGraphics.setColor(0xffa000);
				p_bgColor = 0;
				gfx_drawString(1024, name, 2, p3, Graphics.TOP|Graphics.LEFT);
				gfx_drawImage(7 + kpar, 15, p, Graphics.TOP|Graphics.LEFT, 0);
				p_activeGraphics.setColor(type==1?0xffffff:0xffa000);
				p_bgColor = 0;
				gfx_drawString(1024, p_allTexts[57 + kpar], 60, p3, Graphics.TOP|Graphics.LEFT);
				p_activeGraphics.setColor(0xffffff);
			
				// cup_scores holds four blocks of 7: one per cup level, then the totals at 21.
				String po = ""+(type==0?cup_scores[(cup_level * 7) + kpar]:cup_scores[21+kpar]);
				p_bgColor = 0;
				gfx_drawString(1024, po, p2, p3, Graphics.TOP|Graphics.HCENTER);
				kohta++;
				p+=53;
				p_activeGraphics.setColor(0xf60000);
				if(type==1) p_activeGraphics.setColor(0xe0e0e0);
				p_activeGraphics.fillRect(0,p-2,240,1);
			}
		}
		
		boolean tree = false, outa = false;
		if(scoreboard_scroll_i > 0) tree = true;
		if(scoreboard_scroll_i < 7 - scoreboard_numlines) outa = true;
		rm_paintScrollArrows(tree, outa);
	
	}

	public static void draw_worldmap(int cupnum, int level_num) {
		draw_camel_bg();
		int kugege_x=15, kugege_y=74;	
		int lastx=0, lasty=0;

		int cupwise_level = level_num - (cupnum*3);
		
		for(int i = 0; i < 9; i++) {
			int xloc = kugege_x + (int)citycoordinates[i*2], yloc=kugege_y + (int)citycoordinates[i*2+1];
			if((i < 3+cupnum*3) && (i >= cupnum*3))
				p_activeGraphics.setColor(0xffff00);
			else
				p_activeGraphics.setColor(0x886666);
			// Lines join cities within a group of three only; the first city of each group starts
			// a new chain.
			if(i % 3 != 0)
				p_activeGraphics.drawLine(xloc, yloc, lastx, lasty);
			lastx = xloc; lasty = yloc;
		}
		for(int i = 0; i < 9; i++) {
			int mode = 0, xloc = (int)citycoordinates[i*2], yloc=(int)citycoordinates[i*2+1];
			if((i < 3+cupnum*3) && (i >= cupnum*3)) mode=1;
			if(level_num == i && cupwise_level == 0) mode = 2;
			if(cupnum > 0 && p_options[04+cupnum-1] == 0 && mode==1) 
				mode=4;
			gfx_drawImage(1 + mode, kugege_x + xloc, kugege_y + yloc, Graphics.VCENTER|Graphics.HCENTER, 0);
		}
		
		if(cupwise_level > 0) {
			// A new level restarts the slide; lworldmaplevel = -1 forces this on the next visit.
			if(level_num != lworldmaplevel)
				worldmaptime = smoothtime;
			
			int dtime = smoothtime - worldmaptime;
			int bl = (smoothtime>>8)%2;

			// The marker slides from the previous city to the current one over 2048 time units,
			// blinking every 256, then stays lit. At a remaining time of 1024 it is halfway.
			// cupwise_level > 0 keeps level_num*2-2 in range.
			if(dtime > 2048) {
				dtime=2048;
				bl = 0;
			}
			dtime = 2048 - dtime;
			gfx_drawImage(3 + bl, kugege_x + (((int)citycoordinates[level_num*2] * (2048-dtime) + (int)citycoordinates[level_num*2-2] * dtime)>>11), kugege_y + (((int)citycoordinates[level_num*2+1] * (2048-dtime) + (int)citycoordinates[level_num*2-1] * dtime)>>11), Graphics.VCENTER|Graphics.HCENTER, 0);
			lworldmaplevel = level_num;
		} else {
			lworldmaplevel = -1;
		}			
	}
	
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
		int mint = -1000;
		for(int i = 0; i < 15; i++) {
			int ti = dpart_t[i];
			// A free slot is taken first; otherwise the slot with the latest start time is reused,
			// or slot 0 if all are older than -1000.
			if(ti == -65536) return i;
			if(ti > mint) {
				mint = ti;
				mini = i;
			}
		}
		return mini;
	}
	
	public static void add_particles(int amount, int baseposx, int baseposy, int basevelox, int basevelo) {
		if(amount > 15) amount = 15;
		int gt = gametime;
		for(int i = 0; i < amount; i++) {
			int n = getParticle();
			// Starts are staggered by 80, and 300 is taken off so the first one is already partly
			// shown.
			dpart_t[n] =gt + (i * 80);
			dpart_t[n] = dpart_t[n]-300;
			// Spread is amount*48 wide and centred on the base; amount 0 runs no iterations, so
			// rand() % 0 never happens.
			dpart_x[n] = baseposx + (rand() % (amount * 48)) - ((amount * 48)>>1);
			dpart_y[n] = baseposy + (rand() % (amount * 48)) - ((amount * 48)>>1);
			dpart_xs[n] = basevelox;
			dpart_ys[n] = basevelo;
		}
	}
	
	public static void draw_particles() {
		int flickerrx = (frameNum>>1) & 1;
		int flickerry = frameNum & 1;
		for(int i = 0; i < 15; i++) {
			if(dpart_t[i] == -65536) continue;

			int dtp = gametime - (int)dpart_t[i];

			if(dtp > 1200) {
				dpart_t[i] = -65536;
				continue;
			}
			
			// A start time in the future means the particle is not shown yet.
			if(dtp <= 0) continue;
			// Image index is 0 at the middle of the 1200-unit life and 2 near either end: dtp=100
			// gives 500/200 = 2.
			dtp = abs(dtp - 600) / 200;
			
			int px = (dpart_x[i] - globalxpos) * 48 >> 8;
			int py = (dpart_y[i] - globalypos) * 48 >> 8;

			// The move is applied after px/py are taken, so it shows on the next frame.
			dpart_x[i] += ((((rand() % 96) - 48) << 10) + dpart_xs[i]) * timedelta >> 16;
			dpart_y[i] += ((((rand() % 96) - 48) << 10) + dpart_ys[i]) * timedelta >> 16;

			if(dtp > 2) dtp = 2;
			// Positions snap to even pixels and alternate by one pixel per frame.
			gfx_drawImage(55 + dtp, (px&0xfffffe) + flickerrx, (py&0xfffffe) + flickerry, Graphics.VCENTER|Graphics.HCENTER, 0);
		}
	}
	
	public static int game_hs_defaultscore(int gamemode, int i) {
		// Ranks step down by 1000: rank 0 gets 10000 and rank 9 gets 1000.
		return 10000 - (i * 1000);
	}

	public static String game_hs_defaultname(int gamemode, int i) {
		if(i < 7) {
			// Uses the text entries 57..63, the same range the scoreboard uses for racer names.
			return p_allTexts[63 - i];
		} else {
			return p_allTexts[54 + (i-7)];
		}
	}

	public static int game_hs_defaultextra(int gamemode, int i) {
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
	
	public static void game_preinit() {
		
        // defaults
		tiletypetable = new int[25];
		
        // Unset entries (2..6 and 12) stay 0.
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
		
		// Each file offset is the previous offset plus its count (0, 20, 40, 57, 91), so changing
		// one length shifts the ones after it.
		cxpo = p_getFile_short(0,0,20,null);
		cypo = p_getFile_short(0,20,20,null);
		
		citycoordinates = p_getFile_short(0,91,36,null);
		
		kameli_animaatiot = p_getFile_byte(0,40,17,null);
		camel_sitpos = p_getFile_byte(0,57,34,null);
	
		trackdata = null;
		routedata = null;
	}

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
				// Each option byte holds one session byte shifted down by 128, as reset_race
				// stores it; adding 128 undoes that, so a stored 72 reads back as 200.
				session_number = ((int)p_options[13]+128)<<24 | ((int)p_options[14]+128)<<16 | ((int)p_options[15]+128)<<8 | ((int)p_options[16]+128);
			} else {
				session_number = hs_generateSessionID();
			}
			// In this mode the cup argument carries the start level, so cup is cleared after use.
			level_num = cup;
			{
			// Levels 0-8 use tileset 2, 9-17 use 3 and 18-26 use 1.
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
	
	public static void reset_race() {
		loadmap();
		init_camels();
		mrg_resetKeys();
		
		cameramovex = cameramovey = 0;

		camel_lpos = 6;
		current_placing = 1;
		race_last_status = -1;
		sfx_stopAll();
		// Mode 0 holds game time during the countdown; other modes start at once and save the
		// level and session so the game can be continued.
		if(gamemode == 0) {
			race_status = STATUS_COUNTDOWN;
			gametimePaused = true;
		} else {
			race_status = STATUS_GO;
			gametimePaused = false;
			p_options[11] = (byte)(level_num+1);
			p_options[13] = (byte)((session_number>>24)-128);
			p_options[14] = (byte)(((session_number>>16)&255)-128);
			p_options[15] = (byte)(((session_number>>8)&255)-128);
			p_options[16] = (byte)((session_number&255)-128);
		}
		
		countdown_timer = gametime;

		// Run after init_camels so the first frame is drawn in order.
		sort_objects();
		alibox_timeout = -1;
		alibox_on = false;

		mrg_saveOptions();
	}
	
	public static void game_exit() {
		exitGame = true;
		
	}
	
	public static void game_unload() {
		sfx_unloadGroup(1);
		gfx_unloadGroup(4);
		gfx_unloadGroup(2);
		gfx_unloadGroup(5);
		txt_unloadGroup(3);
	}

	public static void game_keyPressed(int keystate) {
		// An open text box takes every key until fire is pressed.
		if(alibox_key) {
			if(mrg_isKey(keystate, KEY_FIRE)) {
				ali_action();
			}
			return;
		}
			
		// Fire during the countdown skips it through action 2.
		if(race_status == 1) {
			if(mrg_isKey(keystate, KEY_FIRE)) {
				alibox_action = 2;
				ali_action();
			}
			return;
		}
		
		if(race_status == 5 || race_status == 6) {
			if(mrg_isKey(keystate, KEY_UP))
				scoreboard_scroll(-1);
			if(mrg_isKey(keystate, KEY_LEFT))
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
				// cup_level runs 0..2, so action 3 follows the third level.
				if(cup_level < 2)
					alibox_action = 1;
				else
					alibox_action = 3;
				ali_action();
			}
			return;
		}
		
 		// The menu is only reached when no state above has returned.
 		if(mrg_isKey(keystate, KEY_LV)) {
 			mrg_requestIngameMenu();
 		}

	}

	public static void game_keyReleased(int keystate) {
		
	}
  
  

}
