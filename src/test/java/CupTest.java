/*
 * Wins all three races of the first cup from the world map. It checks that each win adds 6 points
 * to the player's total, and that the cup win and the 18-point record are set in the options and
 * saved in the ropt record store. The cursor must then sit on the next cup, which starts level 3.
 * Before that, a tap on a locked cup must leave the game unstarted.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class CupTest {
    @Test
    void theFirstCupsThreeRacesWithStandingsWinItKeepItsRecordAndOpenTheNext() throws Exception {
        Emu.toMainMenu();
        Emu.choose(1);
        Emu.waitUntil(() -> Emu.inMenu(9), 2000);
        Emu.tap(Emu.DOWN);
        Emu.waitUntil(() -> MrGame.p_rm_currentMenuPointer == 2, 2000);
        Emu.tap(Emu.FIRE);
        // No state marks a refused start, so half a second passes before checking that nothing
        // began.
        Thread.sleep(500);
        assertFalse(MrGame.p_inGame, "a locked cup started");
        Emu.tap(Emu.UP);
        Emu.waitUntil(() -> MrGame.p_rm_currentMenuPointer == 0, 2000);
        Emu.tap(Emu.FIRE);
        for (int race = 1; race <= 3; race++) {
            Emu.waitUntil(() -> MrGame.p_gameDisplay && MrGame.race_status == 1, 10000);
            assertEquals(race - 1, MrGame.level_num);
            Emu.tap(Emu.FIRE);
            assertEquals(1, Emu.raceToFinish());
            Emu.closeBox();
            Emu.waitUntil(() -> MrGame.race_status == 5, 2000);
            assertEquals(0, MrGame.race_positions[0]);
            Emu.tap(Emu.FIRE);
            Emu.waitUntil(() -> MrGame.race_status == 6, 2000);
            assertEquals(0, MrGame.cup_positions[0]);
            // cup_scores[21] is the player's running total: 6, 12, then 18.
            assertEquals(6 * race, MrGame.cup_scores[21]);
            Emu.tap(Emu.FIRE);
        }
        Emu.waitUntil(() -> Emu.inMenu(9), 5000);
        assertEquals(1, MrGame.p_options[4]);
        assertEquals(18, MrGame.p_options[7]);
        RecordStore rs = RecordStore.openRecordStore("ropt", false);
        assertEquals(18, rs.getRecord(1)[7]);
        rs.closeRecordStore();
        assertEquals(1, MrGame.p_rm_currentMenuPointer);
        Emu.tap(Emu.FIRE);
        Emu.waitUntil(() -> MrGame.p_gameDisplay && MrGame.level_num == 3, 10000);
    }
}
