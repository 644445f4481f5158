import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable { 

	public static int p_bgColor;

	public static int smoothtime;

	//////////////////////////////////// VARIABLES ////////////////////////////////////////

	public static byte[] p_options; //array of options

	public static short[] p_indexTable2;

	public static String[] p_allTexts=new String[117]; // Text array

	public static Graphics p_activeGraphics; //currently active Graphics

	public static boolean p_inGame; //is game running?

	public static MrGame p_mrgame; //Instance of Main Game thread

	public static boolean p_rm_gotoGame;

	public static boolean p_rm_confirming;

	public static int p_rm_currentMenuPointer;

	public static int p_rm_currentMenuTopic;



	public static int hs_currentTable;

	public static int[] hs_data_int;

	public static String[] hs_data_string;



	public static int tb_maxLines;

	public static int tb_numLines;

	public static int tb_numPages;

	public static int tb_lScrollLine;

	public static int[] tb_aligns=new int[100];

	public static String[] tb_lines=new String[100];

	public static String[] tb_lines_right=new String[100];

	public static boolean tb_loadFinished;

	public static int tb_maxwidth;

	public static int p_tbBackupFont;

	public static int p_tbBackupWidth;

	public static int p_tbBackupHeight;

	public static String p_tbBackupString;

	
// related to time now
	public static int p_cal_secs;

	public static int p_cal_day;

	public static int p_cal_month;

	public static int p_cal_year;

	public static String p_cal_tmpstr;

	public static int race_status;

	public static int alinum;

	public static int alitime;

	public static int alihandy;

	
	public static boolean alibox_on;

	public static byte[] intro_randtable;
	public static boolean show_loading_guys;
	public static boolean camel_continueGame;

	public static int introtimestart;

	public static String cupscoretext;

	public static int opencode_pos; //open all code position

	public static boolean secretdone;

	
	public static Random rand_randomi; //global access to the random generator
  
	public static void hs_reset(int tablenum) {
		int i;
		if (hs_data_int==null) {
			hs_data_int=new int[50];
			hs_data_string=new String[20];
		}

		hs_currentTable=tablenum;

		// Layout: ints 0-9 scores, 10-19 ranks 1..10, 20-29 extra values, 30-39 session IDs, 40-49
		// zero; strings 0-9 names, 10-19 empty.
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

	public static void hs_unload(){
		if (hs_data_int != null){
			int i;
		    for(i=0;i<20;i++)
				hs_data_string[i]= null;
			hs_data_int = null;
			hs_data_string = null;
		}
	}

	public static int hs_generateSessionID(){
		// Seconds since the epoch, truncated to int.
		return (int)(System.currentTimeMillis()/1000);
		
	}

	public static String hs_getHighscore_text(int tab){
		// Reloads only when a different table is asked for.
		if (hs_currentTable != tab)
			hs_load(tab);
		
		// Control chars read by p_tb_make: 20 starts a left-aligned line, and 21 moves the score
		// into a right column.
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

		for(i=0;i<tb_lines.length;i++){
			tb_lines[i]=null;
			tb_lines_right[i]=null;
		}
		System.gc();

		tb_maxwidth=width;
		tb_maxLines=areaheight/gfx_getFontHeight(font);
		// At least one line even if the area is shorter than a font line.
		if (tb_maxLines<1)
			tb_maxLines=1;

		tb_numLines=0;

		int doText;
		int recordTabCar;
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
			recordTabCar=tpos;
			nextalign=-1;
			char tparg0 = text.charAt(tpos);
			
			if(tparg0 =='\n'){ 
			}else if (tparg0 == (char) 20){ 
					 // 20, 17 and 24 are Graphics anchors LEFT|TOP, HCENTER|TOP and RIGHT|TOP.
					 nextalign=20;
			}else if( tparg0 == (char)22 ){ 
					 nextalign=17;
			}else if( tparg0 == (char)21 ){ 
					 // In a left-aligned line the first char 21 splits the line into a left part
					 // and a right column. Anywhere else it switches to right alignment.
					 if (align== 20 && p2< 0 ){
							 multiline= text.substring(p+1,tpos);
							 p2=tpos;
							 addnewline=0;
							 // Counts the split point as a space so wrapping can break there.
							 tparg0 =' '; 
					 }else{
							 nextalign=24; 
					 }
			 }else{
					 doText=1;
					 addnewline=0;
			 }

			 if(doText==0 && nextalign!=-1 ){
				 align=nextalign;
				 addnewline=0;
				 nextalign=-1;
				 p++;
			 }else if(addnewline==0 ){ 

				 recordTabCar=tpos;
				 // Measures from the line start through the current character; once that reaches
				 // tb_maxwidth the line breaks at the last space, or at the column split when one
				 // is pending.
				 if ( gfx_stringWidth( font,text.substring(p+1, tpos+1))>=tb_maxwidth){
					 addnewline=1;
					 if (p2>=0){
						 recordTabCar=p2;
						 p2=-1;
						 nextalign=24;
					 }else{
						 if (rowpos!=-1){
							 recordTabCar=rowpos;
						 }else{
							 // With no space on the line, the line is cut before the previous
							 // character, and p is stepped back so that character starts the next
							 // line.
							 recordTabCar=tpos-1;
							 cancelSaveLine=1;
						 }
					 }
				 }
			 }

			 if (tparg0==' ')
				 rowpos=tpos;


			 // Flushes the rest of the text as a final line when the last character is reached
			 // inside a line.
			 if ((addnewline==0) && (tpos == text.length()-1) ){
				 addnewline=1;
				 recordTabCar=text.length();
			 }

			 if (addnewline!=0){

				 if(p2>=0){
					 tb_lines[tb_numLines]= multiline;
					 tb_lines_right[tb_numLines]=text.substring(p2+1, recordTabCar);
					 // Marks a two-column line; tb_draw draws tb_lines_right at the right edge.
					 tb_aligns[tb_numLines]=-65535;
					 p2=-1;
				 }else{
					 tb_lines[tb_numLines]= text.substring(p+1, recordTabCar);
					 tb_aligns[tb_numLines]=align;
				 }
				 p=recordTabCar;
				 tpos=recordTabCar;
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
		// Rounds up, e.g. 25 lines at 10 per page gives 3 pages.
		for(;tb_numPages*tb_maxLines<tb_numLines;tb_numPages++){

		}

		// Negative when the whole text fits in the area.
		tb_lScrollLine=tb_numLines-tb_maxLines;

		tb_loadFinished=true;

		System.gc();

	}

	public static void tb_draw(final int font,int x,int y,int firstline){

		int ali;
		int al_x;
		int lastAlign;
		if (!tb_loadFinished)
			return;

		// here we're going to draw the text in the given area
		for(int l=firstline;l<firstline+tb_maxLines&&l<tb_numLines;l++){
			// Guards the 100-entry line arrays against a negative or too large firstline.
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
		// Converts days to a March-based calendar, so February ends each year and leap days fall
		// at its end; 1461 is the number of days in four years.
		p_cal_day= ( t/86400 + 718812 + 730 - 28 - 31 ) ;
		p_cal_secs = (int)(t % 86400);
		p_cal_year = (p_cal_day * 4 +3 ) / 1461;
		p_cal_day -= (int)((long)(p_cal_year * 1461)/4);
		// Month index 0 is March and 10 and 11 are January and February; for example index 10
		// gives 10/10 = 1, so the month becomes 10+3-12 = 1 and the year goes up by one.
		p_cal_month = (5 * p_cal_day + 2) / 153;
		p_cal_day += 1 - ( (153 * p_cal_month + 2 ) / 5);

		int yearcarry = p_cal_month / 10;
		p_cal_month += 3 - 12 * yearcarry;
		p_cal_year += yearcarry;
	}

	public static void p_cal_fmt(int pos, int value,int sz){

		StringBuffer sb = new StringBuffer();

		sb.append(value);

		p_cal_tmpstr = txt_stringParam(p_cal_tmpstr, sb.toString(), pos);
	}

	public static String cal_format(final String st){

		// Placeholders 1 to 6 take year, month, day, hours, minutes and seconds; works through the
		// shared p_cal_tmpstr.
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
		switch (menuid) {			
			case 17: return p_allTexts[24];
		}
		return null;
	}

	
	/////////////////////////////

	public static void set_menu_access(){

		// Offsets 218, 222, 226 are 128+id*4+2 for menu elements 22..24, which the world menu
		// checks before starting a world.
		p_indexTable2[222]=(short)(1-p_options[4]);
		p_indexTable2[226]=(short)(1-p_options[5]);


		if (p_options[6]==1)
			rm_setElementType(17,3,0);
		else
			rm_setElementType(17,1,11);

		p_indexTable2[218]=1;
		p_indexTable2[222]=1;
		p_indexTable2[226]=0;

		rm_setElementType(17,3,0);

		p_indexTable2[194]=1;

		int sounditem=2;
		if(p_options[11]>0)
			sounditem=0;

		p_indexTable2[130]=(short)sounditem;

		if(p_options[11]>0)
			rm_setElementType(17,3,1);
		else
			rm_setElementType(17,3,0);


	}

	public static void rmi_init(){
		intro_randtable=null;
		sfx_stopAll();
		set_menu_access();
	}

	public static void startcup(int difficulty){
		camel_setdifficulty(difficulty);
		p_rm_gotoGame=true;
	}

	//////////////////////////////////rmi FUNCTIONS/////////////////////////////////////////////
	
	public static void rmi_resetScores() {
		p_options[7]=0;
		p_options[8]=0;
		p_options[9]= 0;
	}
	
	public static void rmi_gameAction(int action) {
		
		show_loading_guys=true;
		// Actions 18 and 19 start a cup at difficulty 0 and 1.
		if (action==18 || action==19) 
			startcup(action-18);

		if (action==12){
			p_rm_gotoGame=true;
			game_exit();
		}

		if ( action >= 22 && action <=24){
			int index=action-22;
			// Stored so rmi_gameMenu_init restores the cursor to this world.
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
			// p_options[11] > 0 is what enables menu element 0, so the mode index is not negative
			// here.
			camel_setgamemode(1,p_options[11]-1);
			camel_setdifficulty(0);
			p_rm_gotoGame=true;
		}
		
		if (action==11){
			if (alibox_on==false && (race_status==3 || race_status==2))
				ali_textbox(p_allTexts[98] , true, -1, -1);
			p_rm_gotoGame=true;
		}
	}
	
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
	
	public static void rmi_introPaint() {
		if (introtimestart ==-1)
			introtimestart=smoothtime;
		
		int instime=smoothtime-introtimestart;
		
		int by1=73;
		int by2=225;
		
		int bgmove=0;
		int cars=0;
		
		int introsprt=-1;
		
		int fadein=-65536;
		
		boolean show_choose=false;
		
		boolean show_fuel=false;
		
		// The intro runs in 2000 ms sequences, counted from the first paint.
		int sequence=instime/2000;
		int seqtime=instime-2000*sequence;
		
		switch(sequence){
		case 0:
		case 1:
			introsprt=-1;
		break;
			
		case 2:
			introsprt=42;
			// Slides the sprite in: at seqtime 0 the offset is 2000*240>>10 = 468, falling to 0 at
			// 2000 ms.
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
			// Rises from -58 at the start of sequence 10 and is clamped at 0 after 928 ms.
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
			// Quadratic exit: at seqtime 2000 this is 4000000*240>>21 = 457, still within int
			// range.
			fadein=(seqtime*seqtime*240>>21);
			break;
		
		case 14:
			// Sequence 14 ends the intro by faking a key press.
			p_mrgame.keyPressed(p_indexTable2[4]-30);
			return;
		}

		
		int y2=by2,y1=by1;
		
			
		if (fadein>0){
			y2+=fadein>>2;
			y1-=fadein>>2;
		}
		
			
		int iColor;
		int bpool1,bpool2;

		for(int i=0;i<15;i++){

			bpool1=(i*299>>4);
			bpool2=((i+1)*299>>4);

			// After the first two sequences only bands between the two road rows are repainted.
			if (sequence<2 || (bpool2>=y1 && bpool1<=y2) ){

			
				iColor=colorslide(0xf60000, 0xa00000, i<<4);
				p_activeGraphics.setColor(iColor);
				p_activeGraphics.fillRect(0, bpool1, 240, bpool2);
				
			}

		}
		
		// draw the road stripes
		int lo_y1,lo_y2;
		
	    lo_y1=y2;
	    lo_y2=y1;
	    
	    // Each pass moves the two rows 48 px apart and scrolls them faster, until the lower row
	    // leaves the screen.
	    for(int grmult=3;y2<299;grmult++){

	    int xaxis, xbxis, gridx, gridy,animation,animation2, gmax;
		    xaxis=-((instime*grmult>>5)%74);
		    // Counting down from 0x7FFFFFFF makes the lower row scroll the other way.
		    xbxis=-(((0x7FFFFFFF-instime*grmult)>>5)%74);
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
		    xbxis<240){
		        
		        int road=4;
		        
		        if(animation-gridx>13)
		            road=randtable[(int)(animation % 1024)];
		        
		        if((animation-gridx)>6)
		          gfx_drawImage(36+road,xaxis,y1,36,0);	
		        
		        road=4;
	            
		        if((animation2-gmax)<-11)
		            road=randtable[(int)(animation2 % 1024)];
		        
		        if((animation2-gmax)<-5)
		          gfx_drawImage(36+road,xbxis,y2,20,0);
		        
		        xaxis+=74;
		        xbxis+=74;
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
			// Lines grow in from the sides, fully drawn at 2000, 3000 and 4000 ms.
			int binabin=((1000*(q+2))-instime)>>3;
			
			if(binabin<0) binabin=0;
			
			p_activeGraphics.fillRect(0,y1+(3*(q+1)),240-binabin,1);
			p_activeGraphics.fillRect(binabin,y2-(3*(q+1)),240-binabin,1);
		}


		// draw the sprites

		if(introsprt !=-1)
			gfx_drawImage(introsprt,0x78+bgmove,0x95,3,0);
		
		// Resets a pause left over from an earlier intro run.
		if (alitime>(instime+1000)) alitime=0;
		if ( instime> alitime){
			// Next frame change 100 ms plus up to 729 ms from now.
			alitime=instime+0x64+(rand()%10)* (rand()%10)*(rand()%10);
			alinum=(rand()%4);
			alihandy=(rand()%4);
		}

		if (fadein!=-65536)	
			gfx_drawImage(15+alinum,fadein,y2-9,36,0);

		p_activeGraphics.setColor(0xFFFFFF);

		int fh=gfx_getFontHeight(1024);

		int nuPy=0x95-fh/2;

		if(show_choose){
			gfx_drawString(1024,p_allTexts[75],0x95,nuPy-gfx_getFontHeight(1024),17);
			gfx_drawString(1024,p_allTexts[76],0x95,nuPy+gfx_getFontHeight(1024),17);
		}
		if(show_fuel){
			gfx_drawString(1024,p_allTexts[77],0x78,nuPy,17);
		}


	}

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
		int m0= p_options[7+w];
		
		cupscoretext=txt_stringParam(p_allTexts[12+w], "" + m0,1);
	}


	public static String rmi_getTextBoxText(int tbox){
		int m0=p_options[7];
		int m1=p_options[8];
		int m2=p_options[9];
		return txt_stringParam(p_allTexts[11],new String[]{""+m0,""+m1,""+m2,""+(m0+m1+m2)});
	}


	public static void rmi_gameMenu_paint(int menuIndex) {
		draw_worldmap(p_rm_currentMenuPointer,-1);	
		String tbe;

		int uupparAm=22+p_rm_currentMenuPointer;
		int choseResult=p_indexTable2[128+(uupparAm*4)+2];

		p_activeGraphics.setColor(0xffffff);
        
		tbe= cupscoretext;

		if (choseResult!=0)
			tbe=p_allTexts[16];
        gfx_drawString(1025,p_allTexts[15],120,18,	17);



		int ag=gfx_getFontHeight(1024);
		int o0=(298-ag);
		int ebs=(299-ag);
		int taf=o0+ebs;
		// With a 12 px font, b_y is 286, then clamped to 274.
		int b_y=taf>>1;
		
		
		if (b_y> (o0-ag))
			b_y=(o0-ag);
		
		p_activeGraphics.setColor(0xFFA000);
        
		p_bgColor=0x00;
		gfx_drawString(1024,tbe,0x78,b_y,17);
        
		rm_paintScrollArrows(true,true);

		if (choseResult==0)
			rm_paintSoftkeys(3,32);
		else 
			rm_paintSoftkeys(-1,32);
    
}

  public static void rmi_gameMenu_keyPressed(final int keycode,final int arg1){

	  // secret key sequence that unlocks all worlds
	  final int[] konami = new int[] {72, 65, 84, 85, 82, 65};
	  
	  // A wrong key restarts the sequence and does not count as its first key.
	  if(keycode ==konami[opencode_pos]){
		  opencode_pos++;
		  if (opencode_pos == konami.length){
			  int z;
			  for(z=4;z<7;z++) p_options[z]=1;
			  set_menu_access();
			  opencode_pos=0;
			  // Toggles on every completed entry of the sequence.
			  secretdone=!secretdone;
			  // save some stuffs
			  mrg_saveOptions();
		  }
	  }else
		  opencode_pos=0;
	  
	  int select=0; // must be 1 or -1 only
	  
    if (mrg_isKey(keycode,131072))
           select=1;
	if (mrg_isKey(keycode,131074) )
           select=-1;
      

    if (select!=0){
    	p_rm_currentMenuPointer+=select;
        	
    	// The cursor wraps around the three worlds 0..2.
    	if (p_rm_currentMenuPointer<0)
        		p_rm_currentMenuPointer=2;
        if (p_rm_currentMenuPointer>2)
        		p_rm_currentMenuPointer=0;
      	setcupscoretext(p_rm_currentMenuPointer);
    }
    
    if (mrg_isKey(keycode,196612)){
    	// Four shorts per menu element, flag at offset 2; nonzero means element 22+pointer is
    	// locked, the same test rmi_gameMenu_paint uses for the softkeys.
    	int poss=128+((22+p_rm_currentMenuPointer)*4)+2;    
    	if (p_indexTable2[poss]==0)
    		rm_doAction(22+p_rm_currentMenuPointer,1);       
    }
    
    if (mrg_isKey(keycode, 9))
        rm_doAction(13,1);
  }
  
  public static void rmi_gameMenu_init(int menuIndex){

  	p_rm_currentMenuPointer=p_options[12];

  	setcupscoretext(p_rm_currentMenuPointer);
  }



  public static void rmi_gameMenu_keyReleased(int arg0,int arg1){
	  
  }
  
	public static int abs(int x){
		if(x <0)
			return -x;
		return x;
	}

	    public static int rand(){

	    	int r;
	    	// Random is created on the first call.
	    	if(rand_randomi==null){
	    		rand_randomi=new Random();
	    	}

			r=MrGame.abs(rand_randomi.nextInt());

	        return r;
	    }


}
