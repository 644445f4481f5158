/*
 * Two ordered tests on the in-game menu. The first pauses and resumes a race with the soft key,
 * checks that hiding the canvas behind another screen also opens the menu, and quits after
 * declining once. The second continues the quit run from the main menu and expects the same level
 * and session. The static session carries the quit run's number from the first test to the second.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InGameMenuTest {
    static int session;

    @Test
    @Order(1)
    void theMenuPausesTheRaceResumesAndQuitsAfterAsking() throws Exception {
        Emu.toMainMenu();
        Emu.choose(17);
        Emu.closeBox();
        Emu.waitUntil(() -> MrGame.race_status == 3 && !MrGame.alibox_on, 10000);
        Emu.tap(Emu.SOFT_LEFT);
        Emu.waitUntil(() -> Emu.inMenu(2), 2000);
        int t = MrGame.gametime;
        // gametime must not move while the menu stays up for half a second.
        Thread.sleep(500);
        assertEquals(t, MrGame.gametime);
        Emu.tap(Emu.SOFT_LEFT);
        Emu.closeBox();
        assertTrue(MrGame.p_gameDisplay);
        // After resuming, game time must advance by more than 200 within two seconds.
        Emu.waitUntil(() -> MrGame.gametime > t + 200, 2000);

        S.p_display.setCurrent(new Form("call")); // another screen hides the game
        Emu.waitUntil(() -> Emu.inMenu(2), 2000);
        S.p_display.setCurrent(S.p_mrgame);
        Emu.waitUntil(() -> !MrGame.p_paused, 2000);
        Emu.choose(12);
        Emu.waitUntil(() -> MrGame.p_rm_confirming && MrGame.p_rm_confirmElement == 12, 2000);
        Emu.tap(Emu.SOFT_LEFT);
        Emu.waitUntil(() -> Emu.inMenu(2), 2000);
        assertTrue(MrGame.p_inGame);
        session = MrGame.session_number;
        Emu.choose(12);
        Emu.waitUntil(() -> MrGame.p_rm_confirming, 2000);
        Emu.tap(Emu.SOFT_RIGHT);
        Emu.waitUntil(() -> Emu.inMenu(0), 5000);
        assertFalse(MrGame.p_inGame);
    }

    @Test
    @Order(2)
    void continueResumesTheSavedRun() throws Exception {
        // After a quit, the main menu's cursor starts on element 0, and p_options[11] still holds
        // level 1.
        assertEquals(0, Emu.selected());
        assertEquals(1, MrGame.p_options[11]);
        Emu.tap(Emu.FIRE);
        Emu.closeBox();
        assertTrue(MrGame.p_inGame);
        assertEquals(0, MrGame.level_num);
        assertEquals(session, MrGame.session_number);
    }
}
