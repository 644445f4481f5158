/*
 * Drives the game in an emulator to check its first screens. answerSoundQuestion starts the game,
 * waits for the confirm prompt on element 9 while option 0 is still 0, taps the given key, then
 * waits for the prompt to close, so each test reads MrGame's static state afterwards.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
    static void answerSoundQuestion(int key) throws Exception {
        Emu.start();
        Emu.waitUntil(() -> MrGame.p_rm_confirming && MrGame.p_rm_confirmElement == 9, 10000);
        // Checked on every start, so the second answer in the first test must begin from 0 again.
        assertEquals(0, MrGame.p_options[0]);
        Emu.tap(key);
        Emu.waitUntil(() -> !MrGame.p_rm_confirming, 5000);
    }

    @Test
    void soundQuestionYesTurnsSoundOnAndNoLeavesItOff() throws Exception {
        answerSoundQuestion(Emu.SOFT_RIGHT);
        assertEquals(1, MrGame.p_options[0]);
        answerSoundQuestion(Emu.SOFT_LEFT);
        assertEquals(0, MrGame.p_options[0]);
    }

    @Test
    void fireSkipsTheIntroToTheMainMenuWithoutContinue() throws Exception {
        answerSoundQuestion(Emu.SOFT_LEFT);
        Emu.waitUntil(() -> MrGame.p_gameIntroInited, 5000);
        assertTrue(MrGame.p_rm_introMode);
        Emu.tap(Emu.FIRE);
        Emu.waitUntil(() -> Emu.inMenu(0), 5000);
        assertEquals(7, MrGame.p_rm_currentMenuLength);
        for (int n = 0; n < 7; n++)
            assertFalse(MrGame.p_rm_currentMenuElements[n] == 0, "Continue is listed");
        assertEquals(17, Emu.selected());
    }
}
