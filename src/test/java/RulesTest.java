/*
 * Starts the game once, stops at the sound question and hides the canvas behind a Form so that the
 * game loop pauses. The tests then call the game's static methods directly. Each sets the fields
 * it needs and checks one rule: key queue and key lists, text markers, option loading, high
 * scores, calendar, cup points, offset file reads and image records turned into PNG. Key buffers,
 * time zone and the load flag are put back afterwards.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, checked on the game's own methods while its loop is held by a hidden screen. */
class RulesTest {
    @BeforeAll
    static void loaded() throws Exception {
        Emu.start();
        Emu.waitUntil(() -> MrGame.p_rm_confirming && MrGame.p_rm_confirmElement == 9, 10000);
        S.p_display.setCurrent(new Form("hold"));
        Emu.waitUntil(() -> MrGame.p_paused, 2000);
    }

    @Test
    void keyQueueTakesCodesFromMinus30To59AndKeyListsMatchTheirCodes() {
        MrGame.mrg_resetKeys();
        S.p_mrgame.keyPressed(-31);
        S.p_mrgame.keyPressed(60);
        assertEquals(0, MrGame.p_keyCounter);
        S.p_mrgame.keyPressed(-30);
        S.p_mrgame.keyReleased(59);
        assertEquals(2, MrGame.p_keyCounter);
        assertEquals(0, MrGame.p_keyBuffer[0]);
        assertTrue(MrGame.p_keyTypeBuffer[0]);
        // Each entry is the code plus 30, so -30 is stored as 0 and 59 as 89; the type flag is
        // true for a press and false for a release. Codes -31 and 60 fall outside the range and
        // add nothing.
        assertEquals(89, MrGame.p_keyBuffer[1]);
        assertFalse(MrGame.p_keyTypeBuffer[1]);
        MrGame.mrg_resetKeys();

        // The two list values accept different soft keys: fire and the right soft key match the
        // first, and only the left soft key matches the second.
        assertTrue(MrGame.mrg_isKey(Emu.FIRE + 30, 262153));
        assertTrue(MrGame.mrg_isKey(Emu.SOFT_RIGHT + 30, 262153));
        assertFalse(MrGame.mrg_isKey(Emu.SOFT_LEFT + 30, 262153));
        assertTrue(MrGame.mrg_isKey(Emu.SOFT_LEFT + 30, 9));
        assertFalse(MrGame.mrg_isKey(Emu.SOFT_RIGHT + 30, 9));
        MrGame.p_keys['6' + 30] = true;
        assertTrue(MrGame.mrg_isKey(131089));
        assertFalse(MrGame.mrg_isKey(131091));
        MrGame.mrg_resetKeys();
    }

    @Test
    void stringParamReplacesTheFirstMarkerOfEachNumber() {
        // Only the first %1 becomes a; the second one stays.
        assertEquals("b of a, %1", MrGame.txt_stringParam("%2 of %1, %1", new String[] { "a", "b" }));
        assertEquals("no marker", MrGame.txt_stringParam("no marker", "x", 3));
    }

    @Test
    void optionsOfTheWrongLengthFallBackToTheDefaults() {
        byte[] saved = { 0, 0, 0, 0, 1, 0, 0, 12, 0, 0, 3, 2, 1, 5, 6, 7, 8 };
        MrGame.mrg_saveData("ropt", saved);
        MrGame.p_loadOptions();
        // A 17-byte record is taken as it is. A 16-byte one is refused, and the defaults are
        // loaded: 1 for the first two bytes and 0 for the rest.
        assertArrayEquals(saved, MrGame.p_options);
        MrGame.mrg_saveData("ropt", new byte[16]);
        MrGame.p_loadOptions();
        assertArrayEquals(new byte[] { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, MrGame.p_options);
    }

    @Test
    void highScoresStaySortedWithOneRowPerSessionAndLocalTimeAsName() {
        MrGame.hs_resetAll();
        assertEquals(5, MrGame.hs_addScore(0, "A", 5500, 0, 7, null));
        assertEquals(2, MrGame.hs_addScore(0, "B", 8500, 0, 7, null));
        // 4500 would fit above row 7's 4000, but session 7 already holds 8500, so nothing is
        // added; B's row has also replaced A's 5500.
        assertEquals(-1, MrGame.hs_addScore(0, "C", 4500, 0, 7, null));
        assertArrayEquals(new int[] { 10000, 9000, 8500, 8000, 7000, 6000, 5000, 4000, 3000, 2000 },
                java.util.Arrays.copyOf(MrGame.hs_data_int, 10));
        assertEquals("B", MrGame.hs_data_string[2]);
        assertEquals(7, MrGame.hs_data_int[42]);
        for (int n = 0; n < 10; n++)
            assertTrue(n == 2 || MrGame.hs_data_int[40 + n] != 7);

        TimeZone utc = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            MrGame.p_cal_timezoneTemp = -1;
            String before = local(), name;
            assertEquals(0, MrGame.hs_addScore(0, null, 20000, 0, 0, null));
            name = MrGame.hs_data_string[0];
            // Comparing with the time read both before and after the call tolerates a minute
            // changing in between.
            assertTrue(name.equals(before) || name.equals(local()), name + " is not the local time " + before);
        } finally {
            TimeZone.setDefault(utc);
        }
        MrGame.hs_unload();
        assertTrue(MrGame.hs_getHighscore_text(0).contains("\u001520000"), "scores read again after hs_unload");
    }

    static String local() {
        ZonedDateTime t = ZonedDateTime.now(ZoneId.of("+05:30"));
        return String.format("%02d.%02d.%d %02d:%02d", t.getDayOfMonth(), t.getMonthValue(), t.getYear(), t.getHour(), t.getMinute());
    }

    @Test
    void calendarConvertsUnixSecondsToTheCivilDate() {
        // The seconds cover the epoch start, both ends of a leap day in a century year, the last
        // second of a year and of another leap day, and the largest int; java.time gives the
        // expected values.
        for (int t : new int[] { 0, 951782400, 951868799, 1704067199, 1709251199, Integer.MAX_VALUE }) {
            LocalDateTime d = LocalDateTime.ofEpochSecond(t, 0, ZoneOffset.UTC);
            MrGame.p_cal_setTime(t);
            assertEquals(d.getYear(), MrGame.p_cal_year, "year of " + t);
            assertEquals(d.getMonthValue(), MrGame.p_cal_month, "month of " + t);
            assertEquals(d.getDayOfMonth(), MrGame.p_cal_day, "day of " + t);
            assertEquals(d.toLocalTime().toSecondOfDay(), MrGame.p_cal_secs, "time of " + t);
        }
    }

    @Test
    void cupPointsRankUnfinishedCamelsByDistanceAndAddUpTheRaces() {
        MrGame.cameldatas = new int[126];
        int[] place = { 2, -1, -1, 1, -1, -1, -1 };
        int[] x = { 0, 900, 500, 0, 700, 300, 100 };
        for (int i = 0; i < 7; i++) {
            MrGame.cameldatas[98 + i] = place[i];
            MrGame.cameldatas[35 + i] = x[i];
            MrGame.cup_scores[i] = i == 6 ? 14 : 0;
        }
        MrGame.cup_level = 1;
        MrGame.difficulty_level = 1;
        MrGame.calculate_cup_scores();
        // Camels 0 and 3 finished second and first. The others rank by x (900, 700, 500, 300,
        // 100), giving camels 1, 4, 2, 5 and 6 places 3 to 7. At these levels places 1 to 7 earn
        // 12, 10, 8, 6, 4, 2 and 0 points.
        assertArrayEquals(new int[] { 2, 3, 5, 1, 4, 6, 7 }, java.util.Arrays.copyOfRange(MrGame.cup_placings, 7, 14));
        assertArrayEquals(new int[] { 10, 8, 4, 12, 6, 2, 0 }, java.util.Arrays.copyOfRange(MrGame.cup_scores, 7, 14));
        assertArrayEquals(new int[] { 3, 0, 1, 4, 2, 5, 6 }, MrGame.race_positions);
        assertArrayEquals(new int[] { 6, 3, 0, 1, 4, 2, 5 }, MrGame.cup_positions);
        // Camel 6 scores 0 but keeps its earlier 14, ahead of camel 3's 12, so it leads the cup.
        assertEquals(14, MrGame.cup_scores[27]);
        assertEquals(6, MrGame.derleader);
    }

    @Test
    void aFileReadFromAnOffsetFillsTheArrayFromItsStart() throws Exception {
        byte[] keys = new byte[4];
        MrGame.mainTextLoaded = false; // no loading screen while the canvas is hidden
        // In the generated i file, 96 sound-type bytes come before index table 2, so offset 96
        // holds its first two shorts, compared big-endian below.
        MrGame.data_readFile("i", 96, 4, keys);
        MrGame.mainTextLoaded = true;
        short up = MrGame.p_indexTable2[0], down = MrGame.p_indexTable2[1];
        assertArrayEquals(new byte[] { (byte) (up >> 8), (byte) up, (byte) (down >> 8), (byte) down }, keys);
    }

    @Test
    void anImageRecordBecomesAPngOfItsPixels() throws Exception {
        MrGame.p_globalPalettes = new short[][] { { 0, (short) 0xF800, 0x07E0 } };
        MrGame.pgfx_noisefilter = false;
        // A 3x2 record: width and height as big-endian shorts, palette 0, then the pixel values 1,
        // 2, 0, 2, 1, 1 row by row; palette entries 1 and 2 are RGB565 red and green.
        byte[] record = { 0, 3, 0, 2, 0, 1, 2, 0, 2, 1, 1 };
        System.arraycopy(record, 0, MrGame.p_pngtable, 20000, record.length);
        assertEquals(20000 + record.length, MrGame.p_encodePngFromBuf(20000));
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(MrGame.p_pngtable, 0, MrGame.p_pngsize));
        int[] argb = { 0xffff0000, 0xff00ff00, 0, 0xff00ff00, 0xffff0000, 0xffff0000 };
        for (int n = 0; n < 6; n++) {
            int p = png.getRGB(n % 3, n / 3);
            // For pixel value 0 only a zero alpha is checked; values 1 and 2 must come out opaque
            // red and green.
            assertEquals(argb[n], argb[n] == 0 ? p & 0xff000000 : p, "pixel " + n);
        }
    }
}
