/*
 * Plays one arcade run in three ordered tests that share the emulator and the game's static state,
 * so each test needs the state the one before it left. The first starts a new game from the main
 * menu, times the countdown and wins level 1. The second lets the idle player drop to fourth,
 * finishes and finds the run's score in the high-score table. The third resets that table from the
 * options menu. The static session links the run to its high-score row.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One arcade run: level 1 won, level 2 lost, then the high scores reset. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ArcadeTest {
    static int session;

    /**
     * Scans the ten session slots at hs_data_int[40..49], one for each score row, for the stored
     * session; returns -1 when no row holds it.
     */
    static int rowOfSession() {
        for (int n = 0; n < 10; n++)
            if (MrGame.hs_data_int[40 + n] == session)
                return n;
        return -1;
    }

    @Test
    @Order(1)
    void newGameCountsDownAndAWinLeadsToTheNextLevel() throws Exception {
        Emu.toMainMenu();
        Emu.choose(17);
        Emu.closeBox();
        assertEquals(2, MrGame.race_status);
        assertEquals(1, MrGame.p_options[11]);
        long countdown = System.currentTimeMillis();
        Emu.waitUntil(() -> MrGame.race_status == 3, 10000);
        // Allows half a second less than the four-second countdown.
        assertTrue(System.currentTimeMillis() - countdown >= 3500, "the countdown lasts 4 s");
        assertEquals(1, Emu.raceToFinish());
        Emu.closeBox();
        Emu.waitUntil(() -> MrGame.level_num == 1 && MrGame.race_status == 2, 5000);
        // p_options[11] goes from 1 to 2 once level 1 is won.
        assertEquals(2, MrGame.p_options[11]);
        session = MrGame.session_number;
    }

    @Test
    @Order(2)
    void finishingBehindThreeRivalsEndsTheRunInTheHighScores() throws Exception {
        Emu.waitUntil(() -> MrGame.race_status == 3 && MrGame.current_placing == 4, 120000);
        int place = Emu.raceToFinish();
        assertTrue(place >= 4);
        Emu.closeBox();
        Emu.waitUntil(() -> Emu.inMenu(5), 5000);
        int row = rowOfSession();
        int score = MrGame.hs_data_int[row];
        // For place 4 the score must lie in 1600..1699.
        assertTrue(score >= 2000 - place * 100 && score < 2100 - place * 100, "score " + score);
        assertTrue(MrGame.p_rm_textboxText.contains("" + score));
        Emu.tap(Emu.SOFT_LEFT);
        Emu.waitUntil(() -> Emu.inMenu(0), 2000);
    }

    @Test
    @Order(3)
    void resetScoresAsksFirstNoKeepsThemAndYesResets() throws Exception {
        Emu.choose(2);
        Emu.waitUntil(() -> Emu.inMenu(1), 2000);
        Emu.choose(7);
        Emu.waitUntil(() -> MrGame.p_rm_confirming && MrGame.p_rm_confirmElement == 7, 2000);
        Emu.tap(Emu.SOFT_LEFT);
        Emu.waitUntil(() -> Emu.inMenu(1), 2000);
        assertTrue(rowOfSession() >= 0);
        Emu.choose(7);
        Emu.waitUntil(() -> MrGame.p_rm_confirming, 2000);
        Emu.tap(Emu.SOFT_RIGHT);
        Emu.waitUntil(() -> Emu.inMenu(1), 2000);
        assertEquals(-1, rowOfSession());
        for (int n = 0; n < 10; n++)
            assertEquals(10000 - n * 1000, MrGame.hs_data_int[n]);
    }
}
