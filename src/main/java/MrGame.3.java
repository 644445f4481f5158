import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class MrGame extends GameCanvas implements Runnable {
    public static int p_fonts_activeFont = -1;
    public static byte[] p_options;
    public static short[] p_indexTable2;
    public static int[] p_indexTable3;
    public static boolean mainTextLoaded;
    public static boolean p_mainGroupsLoaded;
    public static boolean p_lb_fillScreen;
    public static DataInputStream p_currentFile;
    public static String[] p_allTexts = new String[117];
    public static int[] p_keyBuffer = new int[20];
    public static boolean p_keys[] = new boolean[90];
    public static boolean p_keyTypeBuffer[] = new boolean[20];
    public static int p_keyCounter = 0;
    public static boolean p_newKeyEvent;
    //Graphics 
    public static Graphics p_activeGraphics;
    public static boolean p_doPaint = false;
    public static boolean p_paintFinished;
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
    public static boolean p_rm_gotoGame;
    public static boolean p_rm_introMode;
    public static boolean p_rm_confirming;
    public static boolean p_gameIntroInited;
    public static boolean p_game_menuInited;
    public static int p_rm_confirmElement;
    public static String p_rm_confirmText;
    public static int p_rm_currentMenuPointer;
    public static int p_rm_currentMenuType;
    public static int p_rm_currentMenuScroll;
    public static String p_rm_textboxText;
    public static int p_rm_specialStartMenu;
    public static int p_rm_specialIngameMenu;
    public static int p_rm_maxLines;
    public static int p_rm_cursorY;
    public static int p_confirmationPage;
    public static int hs_currentTable;
    public static int p_tbBackupFont;
    public static int p_tbBackupWidth;
    public static int p_tbBackupHeight;
    public static String p_tbBackupString;
    public static int p_cal_timezoneTemp;

    public static byte[] mrg_loadData(String p_file) {
        byte[] data = null;
        RecordStore recordStore = null;
        try {
            // createIfNecessary is false, so a missing store returns null instead of creating an
            // empty one. Any failure also returns null.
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

    public static boolean mrg_saveData(String p_file, byte[] p_data) {
        RecordStore p_recordStore = null;
        boolean retval = true;
        try {
            p_recordStore = RecordStore.openRecordStore(p_file, true);
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            byteOutputStream.write(p_data, 0, p_data.length);
            byte[] data = byteOutputStream.toByteArray(); // Get the bytes
            // The store keeps one record. The first save adds it, and later saves overwrite record
            // 1. The close is attempted whether or not the write failed.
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

    public static void p_resetRecordStore() {
        // Deletes every record store of this suite, then quits the application.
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

    public static void data_closeFile() {
        if (p_currentFile != null) {
            try {
                p_currentFile.close();
            } catch (Exception e) {
            }
            p_currentFile = null;
        }
    }

    public static void data_openFile(String p_file, long p_offset) {
        
            try {
                p_loading(4, (int) p_offset);
                // Only one resource stream is open at a time. If opening or skipping fails,
                // p_currentFile stays null.
                data_closeFile();
                DataInputStream f = new DataInputStream(p_mrgame.getClass().getResourceAsStream("/" + p_file));
                long lposition = p_offset;
                // skip may move less than requested, so it is repeated until the offset is
                // reached.
                while (lposition > 0) {
                    lposition -= f.skip(lposition);
                }
                p_currentFile = f;
            } catch (Exception e) {
            }
        
    }

    public static void data_readFile(String p_file, int p_offset, int p_size, byte[] p_dst) throws IOException {
        data_openFile(p_file, p_offset);
        data_readToByteArray(p_offset, p_size, p_dst);
        data_closeFile();
        p_loading(4, 0);
    }

    public static void data_readToByteArray(int p_offset, int p_len, byte[] p_out) throws IOException {
        while (p_len > 0) {
            int len = p_currentFile.read(p_out, p_offset, p_len);
            p_offset += len;
            p_len -= len;
        }
    }

    public static void data_skip(long p_offset) throws IOException {
        while (p_offset > 0) {
            long temp = p_currentFile.skip(p_offset);
            p_offset -= temp;
        }
    }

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

    public static int[] p_getFile_int(int p_index, int p_position, int p_size, int[] p_output) {
        // p_size is in bytes. For example, 10 bytes read 2 ints and the last 2 bytes are ignored.
        // A caller's array is reused when it is large enough, and on IOException a partly filled
        // array is returned.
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

    public static void setVibra(int time) {
        if (p_options[1] != 0) {
            S.p_display.vibrate(time);
        }
    }

    //Texts
    public static void txt_unloadGroup(int id) {
        // Text group id covers p_allTexts indices from p_indexTable2[25 + id] up to, but not
        // including, p_indexTable2[26 + id].
        for (int i = p_indexTable2[25 + id]; i < p_indexTable2[25 + id + 1]; i++) {
            p_allTexts[i] = null;
        }
    }

    public static void txt_loadGroup(int i) {
        // Only the group's first string is checked as the loaded marker. txt_unloadGroup nulls the
        // whole range, so a reload reads every string again.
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
    

    public static String txt_stringParam(String p_original, String src, int id) {
        // Only the first "%id" is replaced, and the marker is taken as two characters, so ids
        // 1..9. For example, "Hi %1!" with "Bob" gives "Hi Bob!".
        int index = p_original.indexOf("%" + id);
        if (index == -1) {
            return p_original;
        }
        return p_original.substring(0, index) + src + p_original.substring(index + 2, p_original.length());
    }

    public static String txt_stringParam(String p_string, String[] p_strings) {
        for (int i = 0; i < p_strings.length; i++) {
            p_string = txt_stringParam(p_string, p_strings[i], i + 1);
        }
        return p_string;
    }

    public static void mrg_resetKeys() {
        p_keyCounter = 0;
        for (int i = 0; i < 90; i++) {
            p_keys[i] = false;
        }
    }

    //Fired by system events
    @Override
    public void keyPressed(int keyCode) {
        // Records the time of the last press for battery saving and wakes the run loop if it is
        // waiting.
        p_lastUserActionTime = (int) System.currentTimeMillis();
        synchronized (p_batterySaver) {
            p_batterySaver.notifyAll();
        }

        // Key codes from -30 to 59 are shifted by 30 into 0..89 to index p_keys. For example, -6
        // becomes 24. Codes outside that range are ignored.
        if ((keyCode + 30 >= 90) | (keyCode < -30)) {
            return;
        }

        p_newKeyEvent = true;
        // The buffer holds 20 entries, but once 19 events are pending they are all dropped and
        // held keys are cleared. The next event then goes into slot 0.
        if (p_keyCounter >= 19) {
            mrg_resetKeys();
        }
        keyCode += 30;
        p_keyBuffer[p_keyCounter] = keyCode;
        p_keyTypeBuffer[p_keyCounter] = true;
        p_keyCounter++;
    }

    //Fired by system events
    @Override
    public void keyReleased(int keyCode) {

        if ((keyCode + 30 >= 90) | (keyCode < -30)) {
            return;
        }

        p_newKeyEvent = true;
        if (p_keyCounter >= 19) {
            mrg_resetKeys();
        }
        keyCode += 30;
        p_keyBuffer[p_keyCounter] = keyCode;
        p_keyTypeBuffer[p_keyCounter] = false;
        p_keyCounter++;
    }

    public static void p_runKeyEvents() {
        for (int i = 0; i < p_keyCounter; i++) {
            int keyCode = p_keyBuffer[i];
            if (p_keyTypeBuffer[i]) {
                p_keys[keyCode] = true;

                if (!p_gameDisplay) {
                    menu_keyPressed(keyCode);
                } else {
                    game_keyPressed(keyCode);
                }
            } else {
                // A release is dispatched only if the key is still marked held. A release whose
                // press was dropped by mrg_resetKeys is ignored.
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

        p_keyCounter = 0;
    }

    public static boolean mrg_isKey(int p_id) {
        int offset;
        // Ids below 65536 index p_keys directly. Otherwise the high 16 bits are a count and the
        // low 16 bits an offset into p_indexTable2 listing alternative key codes. For example, (3
        // << 16) | 40 checks entries 40..42.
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

    public static boolean mrg_isKey(int p_id, int p_keyCode) {
        int offset;
        if (p_keyCode < 65536) {

            boolean val = false;
            if (p_id == p_keyCode) {
                val = true;
            }
            return val;
        }
        // Same encoding as mrg_isKey(int). True if p_id equals the plain code or appears in the
        // encoded list.
        offset = p_keyCode & 65535;
        int i = 0;
        while (i < (p_keyCode >> 16)) {
            if (p_indexTable2[offset + i] == p_id) {
                return true;
            }
            i++;
        }
        return false;
    }

    public static int mrg_keyNumerical(int keyCode) {
        // 78 is MIDP KEY_NUM0 (48) plus the 30 shift. Shifted codes 78..87 give digits 0..9, and
        // anything else gives -1.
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
        p_fonts_activeFont = -1;
        // Only paints requested through p_repaintScreen run p_realPaint. System-triggered paints
        // are skipped. The active font is reset first, so it is set again on this Graphics.
        if (!p_doPaint) {
            return;
        }
        p_doPaint = false;
        p_activeGraphics = g;
        p_realPaint();
        p_paintFinished = true;
    }

    public static void mrg_forcePaintNow() {
        // If a paint is already pending, this does nothing. Otherwise it spins with yield until
        // that paint completes, then requests a full redraw.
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
            // p_thread is cleared by p_exitMrgame from another thread. It is rechecked after every
            // step that may call out, so the loop stops promptly.
            if (p_thread == null) {
                return;
            }
            // Cleared on every pass, so the battery wait below happens only if something sets this
            // flag during the same pass.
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
                        // A false from menu_logic first enters the game. If a game is already
                        // running, the saved textbox is rebuilt when resuming from the in-game
                        // menu.
                        if (!p_inGame) {
                            menu_unload();
                            mrg_resetTime();
                            p_inGame = true;
                            game_start();
                        } else {
                            //Make a new textbox
                            if (p_tbBackupString != null) {
                                p_tb_make(p_tbBackupFont, p_tbBackupString, p_tbBackupWidth, p_tbBackupHeight, false);
                            }
                        }
                        mrg_resetKeys();

                    }

                } else {
                    boolean val = game_logic();
                    if (!val) {
                        if (p_thread == null) {
                            return;
                        }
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
                    // keyPressed notifies p_batterySaver, so a key press ends the wait early. An
                    // interrupt counts as user activity.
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

    public static void p_exitMrgame() {
        // Ends the run loop at its next p_thread check.
        p_thread = null;
        sfx_stopAll();
        mrg_saveOptions();
    }

    public static void mrg_exitApp() {
        p_start.exit();
    }

    public static void mrg_requestIngameMenu() {
        sfx_stopAll();
        // p_inGame stays true, so menu_start pushes the in-game menu. When menu_logic later
        // returns false, play resumes without game_start.
        p_gameDisplay = false;
        repaintAll = true;
        menu_start();
    }

    public static void rm_setElementType(int element, int type, int typeData) {
        // Each menu element takes four shorts starting at 128: type, typeData, then one more slot,
        // and at +3 the text index used in confirmations.
        p_indexTable2[128 + (element * 4)] = (short) type;
        p_indexTable2[128 + (element * 4 + 1)] = (short) typeData;
    }

    public static void p_rm_free() {
    }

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
            // Option 0 is held off during the intro. Accepting element 9 sets it back to 1 in
            // rm_runkoAction.
            p_options[0] = 0;
            rm_confirm(9);
        } else {
            // Lines that fit between the header and a 298-pixel area. For example, with font 0 at
            // 20 px and font 1024 at 16 px, (298 - 20 - 57) / 16 = 13.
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
                gfx_loadGroup(0);
                txt_loadGroup(0);
                if (!p_game_menuInited) {
                    rmi_init();
                    p_game_menuInited = true;
                }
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
        while ((p_rm_currentMenuScroll + p_rm_maxLines) <= p_rm_currentMenuPointer) {
            p_rm_currentMenuScroll++;
        }

        if (p_rm_currentMenuType == 0) {
            // The row 0 cursor sits at y = 57, and each later row adds one font-1024 line height.
            p_rm_cursorY = 57 + (p_rm_currentMenuPointer - p_rm_currentMenuScroll) * gfx_getFontHeight(1024);
        } else {
            p_rm_cursorY = -1;
        }

        // The cursor is hidden while a confirmation dialog is shown.
        if (p_rm_confirming) {
            p_rm_cursorY = -1;
        }
        repaintScreen = true;
        return true;
    }

    public static boolean rm_confirm(int element) {
        // Slot +1 is the typeData written by rm_setElementType. A value of 1 means the element
        // asks for confirmation first. Returns false when a dialog was just opened, and true when
        // the action may run now.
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

    public static void rm_doAction(int membId, int button) {
        short type = p_indexTable2[128 + (membId * 4)];
        short data = p_indexTable2[128 + (membId * 4 + 1)];

        if (type == 1 && button == 1) {
            rm_pushMenu(data);
        }
        if (type == 4 && button == 1) {
            // Options are stored as bytes 0 and 1, toggled, and saved at once. Turning option 0
            // off stops sounds, and turning option 1 on gives a 300 ms vibration as feedback.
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
            // rm_confirm returns true while p_rm_confirming is still set, so this re-runs the
            // confirmed element's real action instead of opening a second dialog. The flag must be
            // cleared only after this call.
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
}
