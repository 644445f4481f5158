import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet S inside MicroEmulator, headless, with the handset, and plays it with key codes. */
final class Emu {
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    /** Starts S, ending the one that runs; extra arguments go before the class name (e.g. "--rms", "file"). */
    static void start(String... extra) throws Exception {
        MIDletAccess running = MIDletBridge.getMIDletAccess();
        Thread old = MrGame.p_thread;
        if (running != null)
            running.destroyApp(true);
        if (old != null)
            old.join(5000);
        String[] a = new String[extra.length + 5];
        a[0] = "--appclassloader";
        a[1] = "system";
        a[2] = "--device";
        a[3] = "handset/device.xml";
        System.arraycopy(extra, 0, a, 4, extra.length);
        a[a.length - 1] = "S";
        Headless.main(a);
        if (!(MIDletBridge.getCurrentMIDlet() instanceof S))
            throw new AssertionError("S did not start");
    }

    /** Starts S, answers the sound question with No and skips the intro. */
    static void toMainMenu(String... extra) throws Exception {
        start(extra);
        waitUntil(() -> MrGame.p_rm_confirming && MrGame.p_rm_confirmElement == 9, 10000);
        tap(SOFT_LEFT);
        waitUntil(() -> MrGame.p_gameIntroInited, 5000);
        tap(FIRE);
        waitUntil(() -> inMenu(0), 5000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int key) {
        display().keyPressed(key);
    }

    static void release(int key) {
        display().keyReleased(key);
    }

    static void tap(int key) throws InterruptedException {
        press(key);
        Thread.sleep(80);
        release(key);
        Thread.sleep(80);
    }

    /** True while menu m is shown, outside the intro and any dialog. */
    static boolean inMenu(int m) {
        return !MrGame.p_gameDisplay && !MrGame.p_rm_introMode && !MrGame.p_rm_confirming && MrGame.p_rm_stackPos >= 0
                && MrGame.p_rm_menuStack[MrGame.p_rm_stackPos] == m;
    }

    static int selected() {
        return MrGame.p_rm_currentMenuElements[MrGame.p_rm_currentMenuPointer];
    }

    /** Moves the cursor down to the list entry of element e and selects it. */
    static void choose(int e) throws InterruptedException {
        for (int n = 0; n < 8 && selected() != e; n++)
            tap(DOWN);
        if (selected() != e)
            throw new AssertionError("element " + e + " is not in the menu");
        tap(FIRE);
    }

    /** Closes a text box that waits for fire, page after page. */
    static void closeBox() throws InterruptedException {
        waitUntil(() -> MrGame.alibox_key, 10000);
        while (MrGame.alibox_key)
            tap(FIRE);
        Thread.sleep(300);
    }

    /** Waits for the start, holds right to the finish and returns the player's place. */
    static int raceToFinish() throws InterruptedException {
        waitUntil(() -> MrGame.race_status == 3, 15000);
        press(RIGHT);
        waitUntil(() -> MrGame.race_status == 4, 120000);
        release(RIGHT);
        return MrGame.cameldatas[98];
    }

    static void waitUntil(BooleanSupplier c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
        Thread.sleep(300); // the game clears its key queue after many changes of screen
    }
}
