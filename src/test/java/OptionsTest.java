/*
 * The first test toggles sound and vibration, restarts, and checks the loaded and stored values.
 * The second exits through the confirmation and checks that the options were saved. Both run the
 * emulator with file-backed record stores, and user.home is first pointed at a fresh temporary
 * directory. stored() reads record 1 of ropt straight from the store, so the assertions see what a
 * restart would load.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Record stores in files, as on a phone, so that they outlast a restart. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OptionsTest {
    @BeforeAll
    static void home() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    static byte[] stored() throws Exception {
        // Opened with create set to false, so a missing store fails the test instead of yielding
        // an empty one.
        RecordStore rs = RecordStore.openRecordStore("ropt", false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b;
    }

    @Test
    @Order(1)
    void soundAndVibrationTogglesAreKeptAcrossARestart() throws Exception {
        Emu.toMainMenu("--rms", "file");
        Emu.choose(2);
        Emu.waitUntil(() -> Emu.inMenu(1), 2000);
        Emu.choose(8);
        Emu.waitUntil(() -> MrGame.p_options[0] == 1, 2000);
        Emu.choose(10);
        Emu.waitUntil(() -> MrGame.p_options[1] == 0, 2000);
        Emu.start("--rms", "file");
        // The restarted game asks the sound question again; by then the options have been read
        // back.
        Emu.waitUntil(() -> MrGame.p_rm_confirming && MrGame.p_rm_confirmElement == 9, 10000);
        assertEquals(0, MrGame.p_options[1]);
        assertEquals(1, stored()[0]);
        assertEquals(0, stored()[1]);
    }

    @Test
    @Order(2)
    void exitAsksFirstNoStaysAndYesSavesTheOptionsAndEnds() throws Exception {
        Emu.toMainMenu("--rms", "file");
        Emu.tap(Emu.SOFT_LEFT);
        Emu.waitUntil(() -> MrGame.p_rm_confirming && MrGame.p_rm_confirmElement == 5, 2000);
        Emu.tap(Emu.SOFT_LEFT);
        Emu.waitUntil(() -> Emu.inMenu(0), 2000);
        assertNotNull(S.p_mrgame);
        Emu.tap(Emu.SOFT_LEFT);
        Emu.waitUntil(() -> MrGame.p_rm_confirming && MrGame.p_rm_confirmElement == 5, 2000);
        Emu.tap(Emu.SOFT_RIGHT);
        Emu.waitUntil(() -> S.p_mrgame == null, 5000);
        assertNull(MrGame.p_thread);
        assertArrayEquals(MrGame.p_options, stored());
        // Byte 0 is 0 because toMainMenu answered No to the sound question.
        assertEquals(0, stored()[0]);
    }
}
