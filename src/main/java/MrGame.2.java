import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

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

public class MrGame
  extends GameCanvas
  implements Runnable
{
  public static Image[] p_allImages = new Image[86];
  
  public static boolean[] p_soundGroupLoaded;
  public static int sfx_currentpriority;
  public static int sfx_currentindex;
  public static byte[][] midisounds;
  // Listener attached to every MIDI player; it ignores all events
  public static PlayerListener p_playerListener = new PlayerListener()
  {
    public final void playerUpdate(Player player, String event, Object data) {}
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
  public static int p_timebufferlen;
  public static int p_mspf;
  public static int p_starttime;
  public static int[] p_timebuffer = new int[4];
  public static byte[] p_options;
  public static byte[] p_indexTable1;
  public static short[] p_indexTable2;
  public static int[] p_indexTable3;
  public static boolean mainTextLoaded;
  public static boolean p_lb_fillScreen;
  public static int p_loadingBoxCounter;
  public static DataInputStream p_currentFile;
  public static String[] p_allTexts = new String[117];
  public static Graphics p_activeGraphics;
  public static boolean p_gameDisplay;
  public static boolean p_forcedPaint;
  public static boolean p_paused;
  public static boolean repaintScreen;
  public static boolean repaintAll;
  public static MrGame p_mrgame;
  public static boolean p_rm_introMode;
  public static boolean p_rm_confirming;
  
  public void hideNotify()
  {
    // Sends the key press only in intro mode when not already confirming. The same applies on
    // show.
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
  
  public void showNotify()
  {
    // Keys are reset before anything else runs on resume.
    mrg_resetKeys();
    repaintAll = true;
    repaintScreen = true;
    if ((p_rm_introMode) && (!p_rm_confirming)) {
      p_mrgame.keyPressed(p_indexTable2[4] - 30);
    }
    p_paused = false;
  }
  
  /**
   * Returns early when the sub rectangle lies fully outside the 240x299 area. Otherwise it clips
   * to the sub rectangle within the current clip and shifts the whole image so that (subx,suby)
   * lands at (px,py). It then restores the stored clip.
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
   * Table layout for group gr: indexTable2[44+gr] holds the first sound and [42+gr] the count.
   * indexTable3[90+first] holds the file offset. For each sound n, indexTable1[86+n] holds the
   * type, indexTable3[100+n] the size, and indexTable2[46+n] the midisounds slot.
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
        // Sounds are stored back to back, so unused types must still be skipped by size to keep
        // the stream aligned.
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
      // This is reached only if every read succeeds. After an exception the group stays unloaded
      // and a later call reads it again.
      p_soundGroupLoaded[gr] = true;
    }
    catch (Exception e) {}
  }
  
  public static void sfx_unloadGroup(int gr)
  {
    if (!p_soundSystemInited) {
      return;
    }
    // Stops any playing sound from the group before its data is released.
    sfx_stopGroup(gr);
    if (!p_soundGroupLoaded[gr]) {
      return;
    }
    short firstSound = p_indexTable2[(44 + gr)];
    short soundC = p_indexTable2[(42 + gr)];
    for (int n = firstSound; n < firstSound + soundC; n++)
    {
      byte type = p_indexTable1[(86 + n)];
      if (type == 1)
      {
        short index = p_indexTable2[(46 + n)];
        midisounds[index] = null;
      }
    }
    p_soundGroupLoaded[gr] = false;
  }
  
  public static void playMidiSound(int index, int loops)
  {
    sfx_stopAll();
    try
    {
      lastSound = Manager.createPlayer(new ByteArrayInputStream(midisounds[index]), "audio/midi");
      lastSound.prefetch();
      lastSound.addPlayerListener(p_playerListener);
      // A loops value of 1 keeps the player's single play. 0 becomes -1, which loops forever. Any
      // other value is passed on as the count.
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
  
  public static void playToneSound(int index, int loops)
  {
    sfx_stopAll();
    try
    {
      lastSound = Manager.createPlayer("device://tone");
      // ToneControl can only be fetched from a realized player.
      lastSound.realize();
      ToneControl tc = (ToneControl)lastSound.getControl("ToneControl");
      tc.setSequence(midisounds[index]);
      lastSound.start();
    }
    catch (Exception e) {}
  }
  
  public static void p_playSound(int index, int priority, int loop)
  {
    byte type = p_indexTable1[(86 + index)];
    // p_options[0] == 0 turns all sound off, and type 0 marks a silent entry.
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
    // This records the table index, not the midisounds slot. sfx_stop and sfx_stopGroup compare
    // against table indices.
    sfx_currentindex = index;
  }
  
  public static void sfx_stop(int index)
  {
    if (index == sfx_currentindex) {
      sfx_stopAll();
    }
  }
  
  public static void sfx_stopGroup(int gr)
  {
    if (!p_soundGroupLoaded[gr]) {
      return;
    }
    short firstSound = p_indexTable2[(44 + gr)];
    short soundC = p_indexTable2[(42 + gr)];
    // Stops only when the current sound lies in [firstSound, firstSound + soundC).
    if ((firstSound <= sfx_currentindex) && (firstSound + soundC > sfx_currentindex)) {
      sfx_stopAll();
    }
  }
  
  public static void sfx_stopAll()
  {
    // Acts only when a sound is recorded as playing. The state is cleared even if stop or close
    // throws.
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
   * Returns the offset to subtract from the anchor. Bit 0x1 centres and takes precedence over 0x8,
   * which aligns right. For example, width 50 centred gives 25.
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
   * Bit 0x2 centres and takes precedence over 0x20, which aligns to the bottom.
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
  
  public static void gfx_drawSubString(int font, String str, int offset, int len, int x, int y, int anchor)
  {
    p_setFont(p_activeGraphics, font);
    p_activeGraphics.drawSubstring(str, offset, len, x, y, anchor);
  }
  
  /**
   * Bits in font: the low 7 bits pick the font. 0x200 adds a shadow one pixel down-left, and 0x400
   * adds a four-way outline, both in p_bgColor. The main text is drawn last, in the caller's
   * colour, so it sits on top.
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
   * Only ids 0, 1, 2 and 16 map to fonts. Any other id gives null.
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
   * Skips setFont only for the same Graphics, the same frame and the same font id. A new frame
   * always sets the font again.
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
   * Intersects with the stored clip. For example, with clip 0,0,240,299 and x = -10, width 30, the
   * result is x 0, width 20.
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
   * x2 is exclusive, so the width is x2 - x1 and equal ends draw nothing.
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
   * Sorts the vertices by y with three compare-swaps, so that y1 <= y2 <= y3. It then fills rows
   * y1 up to but not including y3.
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
    int sx = 0;
    int ex = 0;
    for (int y = y1; y < y2; y++)
    {
      gfx_drawHLine(x1 + (sx >> 8), y, x1 + (ex >> 8));
      sx += grad1;
      ex += grad2;
    }
    // The lower half switches the start edge to vertex 2 to 3. ex continues along the long edge
    // from x1.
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
   * Fills the right triangle with its right angle at (x1,y1): one leg runs along row y1 to x2, the
   * other along column x1 to y2. If either leg has zero length, nothing is drawn. The loop steps
   * along the shorter leg, one strip per pixel, and each strip's length shrinks by one per step.
   */
  public static void gfx_fillRightTriangle(int x1, int y1, int x2, int y2)
  {
    int y = x1;
    int dx = y2 - y1;
    int ax = x2 - y;
    if ((ax == 0) || (dx == 0)) {
      return;
    }
    int sx = 1;
    int sy = 1;
    int ux = ax;
    int uy = dx;
    if (ax < 0)
    {
      sx = -1;
      ux = -ax;
    }
    if (dx < 0)
    {
      sy = -1;
      uy = -dx;
    }
    if (uy < ux)
    {
      int grad = (ax << 8) / uy;
      int ugrad = grad;
      int uy_tmp = y << 8;
      // For a leftward slope the start moves back one step so each strip extends left of its
      // position.
      if (grad < 0)
      {
        ugrad = -grad;
        uy_tmp -= ugrad;
      }
      int wy = dx;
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
        // The width adds the carried fraction before the shift (+ binds before >>). This lets
        // strips of fractional width tile with no gaps.
        p_activeGraphics.fillRect(uy_tmp >> 8, by, ugrad + (uy_tmp & 0xFF) >> 8, ly);
        wy -= sy;
        uy_tmp += grad;
      }
    }
    else
    {
      int grad = (dx << 8) / ux;
      int ugrad = grad;
      int ux_tmp = y1 << 8;
      if (grad < 0)
      {
        ugrad = -grad;
        ux_tmp -= ugrad;
      }
      int wx = ax;
      int bx = y;
      while (wx != 0)
      {
        bx = y;
        int lx = wx;
        if (wx < 0)
        {
          lx = -wx;
          bx -= lx;
        }
        p_activeGraphics.fillRect(bx, ux_tmp >> 8, lx, ugrad + (ux_tmp & 0xFF) >> 8);
        wx -= sx;
        ux_tmp += grad;
      }
    }
  }
  
  public static void p_gfx_init3d()
  {
    if (p_g3d == null) {
      p_g3d = Graphics3D.getInstance();
    }
  }
  
  /**
   * Call p_gfx_init3d first. Every bind must be matched by gfx_release3d.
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
   * Draws the line at the four offsets (0/1, 0/1), which makes it two pixels thick.
   */
  public static void gfx_drawThickLineAA(int x1, int y1, int x2, int y2)
  {
    for (int i = 0; i <= 1; i++) {
      for (int j = 0; j <= 1; j++) {
        p_activeGraphics.drawLine(x1 + i, y1 + j, x2 + i, y2 + j);
      }
    }
  }
  
  public static void mrp_initTime()
  {
    p_starttime = (int)System.currentTimeMillis();
    smoothtime = 0;
    p_realtime = 0;
    p_lasttime = 0;
    mrg_resetTime();
  }
  
  public static void mrg_resetTime()
  {
    frameNum = 0;
    p_timebufferlen = 0;
    timedelta = 0;
    gametime = 0;
    gametimePaused = false;
    // Starts smoothtime at the current elapsed time so the next frame's diff stays small.
    smoothtime = ((int)System.currentTimeMillis() - p_starttime);
    for (int i = 0; i < 4; i++) {
      p_timebuffer[i] = 0;
    }
    cursorBlink = true;
    p_lastCursorBlink = 0;
  }
  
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
    if (p_timebufferlen < 4) {
      p_timebufferlen += 1;
    }
    // average frame duration over the last few frames
    p_mspf = ((p_realtime - p_timebuffer[(4 - p_timebufferlen)]) / p_timebufferlen);
    timedelta = smoothtime;
    smoothtime += p_mspf;
    // Moves smoothtime a quarter of the way toward real time. The subtraction binds before the
    // shift. For example, with smoothtime 1000 after adding p_mspf and real time 1040, it gains
    // (40 >> 2) = 10 and becomes 1010.
    smoothtime += p_realtime - smoothtime >> 2;
    timedelta = smoothtime - timedelta;
    // diff is real time minus the previous smoothtime. A jump of more than a second either way
    // sets a fixed 10 ms step, so gametime does not leap.
    if ((diff < -1000) || (diff > 1000)) {
      timedelta = 10;
    }
    // Keeps gametime from ever running backwards.
    if (timedelta < 0) {
      timedelta = 0;
    }
    if ((p_gameDisplay) && (!gametimePaused)) {
      gametime += timedelta;
    }
    if (smoothtime - p_lastCursorBlink > 300)
    {
      cursorBlink = !cursorBlink;
      p_lastCursorBlink = smoothtime;
    }
  }
  
  public static void p_loadOptions()
  {
    p_options = mrg_loadData("ropt");
    // Data that is missing or not 17 bytes long is replaced by defaults: all zero except entries 0
    // and 1, which are 1.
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
   * Reads 96 bytes, 228 shorts and 110 ints in that order, big-endian. On an IOException the
   * tables may be left partly filled.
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
  
  public static void p_realPaint()
  {
    if (p_forcedPaint)
    {
      if (p_lb_fillScreen)
      {
        String str = p_allTexts[45];
        // Appends 1 to 3 dots, cycling on each call.
        for (int i = 0; i < 1 + p_loadingBoxCounter % 3; i++) {
          str = new StringBuffer().append(str).append('.').toString();
        }
        p_loadingBoxCounter += 1;
        // The box is sized from the text with three dots plus a quarter, so it stays fixed while
        // the dots change.
        int w = gfx_stringWidth(0, new StringBuffer().append(p_allTexts[45]).append("...").toString());
        w += (w >> 2);
        int h = hack_font_b1.getHeight();
        int y = 149 - (h >> 1);
        y -= h;
        p_activeGraphics.setColor(0);
        // The black rectangle is drawn first, offset from the box, as its shadow.
        p_activeGraphics.fillRect(120 - (w >> 1) - 1, y + 2, w, h << 1);
        p_activeGraphics.setColor(10485760);
        p_activeGraphics.fillRect(120 - (w >> 1), y, w, h << 1);
        p_activeGraphics.setColor(16777215);
        p_activeGraphics.drawRect(120 - (w >> 1), y, w, h << 1);
        p_activeGraphics.setColor(16777215);
        // The text is centred on the full three-dot width so it does not shift. Anchor 36 is
        // BOTTOM|LEFT.
        gfx_drawString(0, str, 120 - (gfx_stringWidth(0, new StringBuffer().append(p_allTexts[45]).append("...").toString()) >> 1), 149, 36);
        // The box is drawn once per mrg_drawLoadingBox request.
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
  
  public static void p_loading(int rectType, int objId)
  {
    // Does nothing until the main text is loaded. Otherwise it advances time before the loading
    // callback runs.
    if (!mainTextLoaded) {
      return;
    }
    mrp_doTime();
    game_loadingCallback(rectType, objId);
    repaintAll = true;
  }
  
  public static void mrg_drawLoadingBox()
  {
    p_lb_fillScreen = true;
    mrg_forcePaintNow();
  }
}
