/*
 * Writes the data files MrGame reads from the jar's root (i, l, p, g0..g5, s, b0..b4) into a folder.
 * The Maven build runs it before the tests: java MakeData.java <texts file> <output folder>.
 * The texts come from texts.txt beside it, one text per line in id order, "\n" for a line break.
 * Images are blank single-colour boxes; every track is the same plain course.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class MakeData {
    static String out;

    // colours of palette 0, as 0xRRGGBB; pixel value n is colour n
    static final int SAND = 1, OBSTACLE = 2, WHITE = 3, CAMEL = 4, PLAYER = 5, RIVAL = 6, HUD = 7,
            GOLD = 8, GREY = 9, SLOW = 10, RED = 11;
    static final int[] COLOURS = { 0, 0xE0C080, 0x604020, 0xFFFFFF, 0xA05020, 0x2050E0, 0x20A040,
            0x303030, 0xFFC000, 0xC0C0C0, 0xC0A060, 0xE04040 };

    // image id -> width, height, colour (sizes as the layout expects them)
    static final int[] W = new int[86], H = new int[86], C = new int[86];
    // tile value -> behaviour, as MrGame's tiletypetable (3 = hole or wall, 1 = slow ground)
    static final int[] TILETYPE = { 3, 2, 0, 0, 0, 0, 0, 3, 1, 2, 1, 2, 0, 3, 3, 2, 3, 2, 2, 3, 2, 3, 3, 3, 3 };
    // image groups g0..g5: first id, count
    static final int[][] GROUPS = { { 0, 1 }, { 1, 18 }, { 43, 19 }, { 36, 7 }, { 19, 17 }, { 62, 24 } };
    static final int[] TEXTGROUPS = { 0, 17, 74, 78, 117 };
    // sounds that are played: id -> midisounds slot; the others are silent
    static final int[][] SOUNDS = { { 0, 0 }, { 1, 1 }, { 2, 2 }, { 5, 3 }, { 8, 4 } };
    static final byte[] MIDI = { 0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60, 0x4D, 0x54, 0x72, 0x6B,
            0, 0, 0, 12, 0, (byte) 0x90, 0x3C, 0x40, 0x60, (byte) 0x80, 0x3C, 0, 0, (byte) 0xFF, 0x2F, 0 };

    static void image(int from, int to, int w, int h, int colour) {
        for (int id = from; id <= to; id++) {
            W[id] = w;
            H[id] = h;
            C[id] = colour;
        }
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream f = new FileOutputStream(out + "/" + name);
        f.write(data);
        f.close();
    }

    public static void main(String[] args) throws IOException {
        out = args[1];
        Files.createDirectories(Paths.get(out));
        image(0, 0, 200, 44, GOLD);       // logo
        image(1, 1, 12, 12, GREY);        // world-map cities: other cup, selected cup, current race,
        image(2, 2, 12, 12, GOLD);        // its blink frame, locked cup
        image(3, 3, 12, 12, WHITE);
        image(4, 4, 12, 12, RED);
        image(5, 5, 12, 12, OBSTACLE);
        image(6, 6, 24, 24, WHITE);       // "press fire" icon
        image(7, 7, 32, 48, PLAYER);      // the player's rider
        image(8, 13, 32, 48, RIVAL);      // the rivals' riders
        image(14, 14, 32, 48, PLAYER);    // thrown rider
        image(15, 18, 58, 90, RED);       // commentator
        image(19, 35, 64, 48, CAMEL);     // camel frames
        image(36, 40, 74, 40, SAND);      // intro strips
        image(41, 41, 160, 120, CAMEL);   // intro pictures
        image(42, 42, 160, 120, RIVAL);
        image(43, 43, 16, 16, CAMEL);     // camel head
        image(44, 44, 20, 24, WHITE);     // speech-bubble tail
        image(45, 45, 240, 45, HUD);      // HUD panel
        image(46, 47, 16, 24, GREY);      // commentator's phone
        image(48, 54, 40, 20, GOLD);      // position badges
        image(55, 55, 8, 8, SLOW);        // dust
        image(56, 56, 6, 6, SLOW);
        image(57, 57, 4, 4, SLOW);
        image(58, 58, 20, 16, GOLD);      // leader's crown
        image(59, 60, 50, 40, CAMEL);     // strong rivals' mount
        image(61, 61, 24, 8, HUD);        // shadow
        for (int v = 1; v <= 24; v++) {   // map tiles
            int t = TILETYPE[v];
            image(61 + v, 61 + v, 48, 48, v == 3 ? WHITE : t == 3 ? OBSTACLE : t == 1 ? SLOW : SAND);
        }

        // p: one palette of RGB565 colours
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(1);
        d.writeByte(COLOURS.length);
        for (int n = 1; n < COLOURS.length; n++) {
            int c = COLOURS[n];
            d.writeShort(((c >> 19) & 0x1f) << 11 | ((c >> 10) & 0x3f) << 5 | (c >> 3) & 0x1f);
        }
        write("p", b.toByteArray());

        // g0..g5: w, h, palette, then one pixel byte each
        for (int g = 0; g < GROUPS.length; g++) {
            b.reset();
            for (int id = GROUPS[g][0]; id < GROUPS[g][0] + GROUPS[g][1]; id++) {
                d.writeShort(W[id]);
                d.writeShort(H[id]);
                d.writeByte(0);
                for (int n = 0; n < W[id] * H[id]; n++)
                    d.writeByte(C[id]);
            }
            write("g" + g, b.toByteArray());
        }

        // s: the sounds back to back
        int[] soundType = new int[10], soundSlot = new int[10], soundOffset = new int[10], soundSize = new int[10];
        for (int[] s : SOUNDS) {
            soundType[s[0]] = 1;
            soundSlot[s[0]] = s[1];
            soundSize[s[0]] = MIDI.length;
        }
        b.reset();
        for (int n = 0; n < 10; n++) {
            soundOffset[n] = b.size();
            if (soundType[n] != 0)
                b.write(MIDI);
        }
        write("s", b.toByteArray());

        // l: the texts of groups 0..3 as UTF records
        List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
        if (lines.size() != 117)
            throw new IOException("texts: 117 lines wanted, " + lines.size() + " found");
        int[] textOffset = new int[4];
        b.reset();
        for (int g = 0; g < 4; g++) {
            textOffset[g] = b.size();
            for (int id = TEXTGROUPS[g]; id < TEXTGROUPS[g + 1]; id++)
                d.writeUTF(lines.get(id).replace("\\n", "\n"));
        }
        write("l", b.toByteArray());

        // i: index tables
        short[] t2 = {
            // keys, +30: up, down, select, in-game menu, fire, (unused) x2, right, left, up, down
            29, 80, 28, 86, 25, 23, 8, 24, 9, 25, 83, 23, 8, 27, 82, 26, 84, 26, 84, 27, 82, 29, 80, 28, 86,
            0, 17, 74, 78, 117,                  // text groups
            1, 18, 19, 7, 17, 24, 0, 1, 43, 36, 19, 62, // image groups: counts, first ids
            1, 9, 0, 1,                          // sound groups: counts, first ids
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,        // sound slots, set below
            // menu records: type, topic, then the elements (list) or the text (text box)
            0, 41, 8, 0, 17, 1, 21, 2, 4, 6, 5,  // 0 main: Continue, New game, Cup, Records, Options, Help, About, Exit
            0, 42, 3, 8, 10, 7,                  // 1 options: sound, vibration, reset scores
            0, 40, 4, 11, 8, 10, 12,             // 2 in-game: resume, sound, vibration, quit race
            1, 47, 1, 1,                         // 3 about
            1, 46, 1, 0,                         // 4 help
            1, 51, 2, 0,                         // 5 high scores
            1, 52, 3, 0,                         // 6 cup records
            0, 43, 2, 3, 20,                     // 7 records
            2, 53, 0,                            // 9 world map
            0, 44, 2, 18, 19,                    // 10 difficulty
            -1, -1, -1, -1, -1, -1, -1,
            0, 11, 17, 24, 28, 32, 36, 40, 32, 45, 48, 32, // where menus 0..11 start (8 and 11 unused)
            // elements: type, data, state, label
            3, 0, 2, 5,   1, 9, 0, 6,   1, 1, 0, 7,   1, 5, 0, 18,  1, 4, 0, 9,   // continue, cup, options, high scores, help
            2, 1, 0, 17,  1, 3, 0, 10,  2, 1, 0, 20,  4, 0, 0, 23,  2, 1, 0, 39,  // exit, about, reset, sound, enable sound
            4, 1, 0, 25,  3, 0, 0, 26,  3, 1, 0, 38,  2, 0, 0, 32,  2, 0, 0, 28,  // vibration, resume, quit race, back, yes
            2, 0, 0, 29,  0, 0, 1, 73,  3, 0, 0, 4,   3, 0, 0, 21,  3, 0, 0, 22,  // no, (unused), new game, normal, hard
            1, 6, 0, 19,  1, 7, 0, 8,   3, 0, 0, 48,  3, 0, 0, 49,  3, 0, 0, 50,  // cup records, records, cups 1-3
        };
        if (t2.length != 228)
            throw new IOException("index table 2 has " + t2.length + " entries");
        b.reset();
        for (int n = 0; n < 96; n++)
            d.writeByte(n < 86 ? 0 : soundType[n - 86]);
        for (int n = 0; n < 228; n++)
            d.writeShort(n >= 46 && n < 56 ? soundSlot[n - 46] : t2[n]);
        for (int n = 0; n < 4; n++)
            d.writeInt(textOffset[n]);
        for (int id = 0; id < 86; id++)
            d.writeInt(5 + W[id] * H[id]);
        for (int n = 0; n < 10; n++)
            d.writeInt(soundOffset[n]);
        for (int n = 0; n < 10; n++)
            d.writeInt(soundSize[n]);
        write("i", b.toByteArray());

        // b0: start offsets (lanes apart), animation frames, seats, world-map cities
        b.reset();
        int[] lanes = { 0, -384, 384, -256, 256, -128, 128, 0, 0, 0 };
        for (int n = 0; n < 10; n++)
            d.writeShort(0);
        for (int n = 0; n < 10; n++)
            d.writeShort(lanes[n]);
        for (int r = 0; r < 17; r++)
            d.writeByte(r);
        for (int r = 0; r < 17; r++) {
            d.writeByte(32);
            d.writeByte(30);
        }
        int[] cities = { 20, 20, 60, 40, 100, 20, 40, 90, 90, 110, 140, 90, 60, 160, 120, 170, 180, 150 };
        for (int n = 0; n < cities.length; n++)
            d.writeShort(cities[n]);
        write("b0", b.toByteArray());

        // b1: where the camel head sits on each camel frame
        b.reset();
        for (int r = 0; r < 17; r++) {
            d.writeByte(40);
            d.writeByte(16);
        }
        write("b1", b.toByteArray());

        // b2..b4: three levels each of a 140x20 track and its route: ground everywhere, the finish
        // line at column 135, the route leading right
        byte[] level = new byte[5600];
        for (int n = 0; n < 2800; n++) {
            level[n] = (byte) (n % 140 == 135 ? 3 : 2);
            level[2800 + n] = 1;
        }
        for (int f = 2; f <= 4; f++) {
            b.reset();
            for (int n = 0; n < 3; n++)
                b.write(level);
            write("b" + f, b.toByteArray());
        }
    }
}
