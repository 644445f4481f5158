/*
 * Restarts the game to the main menu before each test. The tests check cursor wrapping and that
 * back keeps the parent's cursor, the cup records, help and about text boxes, and the world-map
 * key sequence that marks every cup won.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MenuTest {
    @BeforeEach
    void mainMenu() throws Exception {
        Emu.toMainMenu();
    }

    @Test
    void cursorWrapsAndSelectOpensASubmenuThatBackLeaves() throws Exception {
        Emu.tap(Emu.DOWN);
        Emu.waitUntil(() -> Emu.selected() == 1, 2000);
        Emu.tap(Emu.UP);
        // From element 1, two taps of UP pass element 0 and wrap to the last main-menu entry,
        // element 5.
        Emu.tap(Emu.UP);
        Emu.waitUntil(() -> Emu.selected() == 5, 2000);
        Emu.choose(21);
        Emu.waitUntil(() -> Emu.inMenu(7), 2000);
        assertEquals(1, MrGame.p_rm_stackPos);
        // A submenu opens one level deeper on the stack with its cursor on its first entry; back
        // returns to the main menu with the cursor still on element 21.
        assertEquals(3, Emu.selected());
        Emu.tap(Emu.SOFT_LEFT);
        Emu.waitUntil(() -> Emu.inMenu(0), 2000);
        assertEquals(21, Emu.selected());
    }

    @Test
    void cupRecordsHelpAndAboutOpenAndClose() throws Exception {
        Emu.choose(21);
        Emu.waitUntil(() -> Emu.inMenu(7), 2000);
        Emu.choose(20);
        Emu.waitUntil(() -> Emu.inMenu(6), 2000);
        assertEquals("Oasis Cup: 0\nDune Cup: 0\nSandstorm Cup: 0\nTotal: 0", MrGame.p_rm_textboxText);
        Emu.tap(Emu.SOFT_LEFT);
        Emu.waitUntil(() -> Emu.inMenu(7), 2000);
        Emu.tap(Emu.SOFT_LEFT);
        Emu.waitUntil(() -> Emu.inMenu(0), 2000);
        Emu.choose(4);
        Emu.waitUntil(() -> Emu.inMenu(4), 2000);
        assertEquals(MrGame.p_allTexts[0], MrGame.p_rm_textboxText);
        Emu.tap(Emu.SOFT_LEFT);
        Emu.waitUntil(() -> Emu.inMenu(0), 2000);
        Emu.choose(6);
        Emu.waitUntil(() -> Emu.inMenu(3), 2000);
        assertEquals(MrGame.p_allTexts[1] + "\n\n" + MrGame.p_allTexts[2], MrGame.p_rm_textboxText);
        Emu.tap(Emu.SOFT_LEFT);
        Emu.waitUntil(() -> Emu.inMenu(0), 2000);
    }

    @Test
    void secretCodeOnTheWorldMapCountsEveryCupAsWon() throws Exception {
        Emu.choose(1);
        Emu.waitUntil(() -> Emu.inMenu(9), 2000);
        // The key codes are the characters' own values. After them p_options[4..6] must all be 1,
        // so DOWN reaches the third cup, which now opens the difficulty menu on element 18.
        for (int key : new int[] { '*', '#', '6', '7', '4', '#' })
            Emu.tap(key);
        Emu.waitUntil(() -> MrGame.p_options[4] + MrGame.p_options[5] + MrGame.p_options[6] == 3, 2000);
        Emu.tap(Emu.DOWN);
        Emu.waitUntil(() -> MrGame.p_rm_currentMenuPointer == 2, 2000);
        Emu.tap(Emu.FIRE);
        Emu.waitUntil(() -> Emu.inMenu(10), 2000);
        assertEquals(18, Emu.selected());
    }
}
