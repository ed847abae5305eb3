// Resource generator, run by the build (generate-resources): writes every /res file the game
// reads into the directory given as its argument. Images are plain one-colour placeholders (the
// digit strip and the banner's digit grids carry plain figures), the tracks are short MIDI files,
// and the levels are one plain design. The packed format is the one ResourceReader reads.
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeResources {
    // 3x5 figures for 0-9, then '+', '-' and the separator '/' (digit-strip cells 10, 11, 12)
    static final String[] FONT = {
        "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
        "111100111001111", "111100111101111", "111001001010010", "111101111101111", "111101111001111",
        "000010111010000", "000000111000000", "001001010100100"};

    // Cell values (0..38 are the same in every level state; 39..94 depend on Level.cellState)
    static final int WALL = 0, FLOOR = 1, BLOCK_A = 2, BLOCK_B = 3, BLOCK_C = 4, HOLE = 5, WATER = 6, TARGET_A = 7,
        SLIDE = 10, BONUS_DOOR = 11, ITEM = 12, PLATE = 15, LEVER = 17, STAR = 19, GLOBAL_STAR = 20, KEY = 22,
        CHARACTER = 27, EXIT = 28, DOOR = 31, ROUTE = 33, KEY_DOOR = 49;
    // {value, type, aux} for values 0..38
    static final int[][] COMMON = {
        {0, 0, 1}, {1, 1, 0}, {2, 12, 1}, {3, 13, 1}, {4, 14, 1}, {5, 5, 1}, {6, 7, 1}, {7, 1, 0}, {8, 1, 0}, {9, 1, 0},
        {10, 10, 0}, {11, 11, 0}, {12, 9, 0}, {13, 1, 0}, {14, 22, 0}, {15, 15, 0}, {16, 15, 0}, {17, 16, 1}, {18, 16, 1},
        {19, 17, 0}, {20, 20, 0}, {21, 21, 1}, {22, 19, 0}, {23, 19, 0}, {24, 19, 0}, {25, 19, 0}, {26, 19, 0},
        {27, 8, 1}, {28, 23, 1}, {29, 0, 1}, {30, 0, 1}, {31, 3, 1}, {32, 3, 0}, {33, 1, 0}};

    static final String[] YEARS = {"1066", "1492", "1776", "1969", "2001", "2005", "2006", "2007", "2008", "2009",
        "2010", "2011", "2012", "0800", "1215", "1348", "1453", "1517", "1603", "1687", "1815", "1848", "1889", "1914", "1945"};
    static final int PLAY_THRESHOLD = 20, BONUS_SECONDS = 25, BONUS_JUMP_MARGIN = 10;

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        dir.mkdirs();
        write(dir, "a", common());
        write(dir, "aB", banner());
        write(dir, "td", tileData());
        write(dir, "ti0", tileImages());
        write(dir, "spI", sprites());
        write(dir, "l", levels());
        write(dir, "en.loc", locale());
    }

    // ---------- packed files ----------
    static void write(File dir, String name, List<byte[]> records) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u16(out, records.size());
        for (byte[] r : records) {
            u16(out, r.length);
        }
        for (byte[] r : records) {
            out.write(r);
        }
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            out.writeTo(f);
        }
    }

    static void u16(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }

    static byte[] bytes(List<Integer> values) {
        byte[] b = new byte[values.size()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (int) values.get(i);
        }
        return b;
    }

    static void add(List<Integer> list, int... values) {
        for (int v : values) {
            list.add(v);
        }
    }

    // ---------- images ----------
    static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static byte[] box(int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, 0xff000000 | rgb);
            }
        }
        return png(img);
    }

    static void figure(BufferedImage img, int glyph, int x0, int y0, int scale, int rgb) {
        for (int i = 0; i < 15; i++) {
            if (FONT[glyph].charAt(i) == '1') {
                for (int dy = 0; dy < scale; dy++) {
                    for (int dx = 0; dx < scale; dx++) {
                        img.setRGB(x0 + (i % 3) * scale + dx, y0 + (i / 3) * scale + dy, 0xff000000 | rgb);
                    }
                }
            }
        }
    }

    static List<byte[]> common() throws Exception {
        List<byte[]> r = new ArrayList<>();
        // 0: digit strip, 13 cells of 9x12, rows for kinds 0 (normal), 1 (gold), 2 (HUD)
        BufferedImage strip = new BufferedImage(13 * 9, 3 * 12, BufferedImage.TYPE_INT_ARGB);
        int[] kindColour = {0xffffff, 0xffcc00, 0x66ffff};
        for (int kind = 0; kind < 3; kind++) {
            for (int cell = 0; cell < 13; cell++) {
                figure(strip, cell, cell * 9 + 1, kind * 12 + 1, 2, kindColour[kind]);
            }
        }
        r.add(png(strip));
        r.add(box(24, 24, 0x880000)); // 1-3: death images and HUD icon
        r.add(box(24, 24, 0xff4444));
        r.add(box(12, 12, 0xff8800));
        r.add(box(150, 90, 0x3366cc)); // 4-6: splash start, moving and end images
        r.add(box(16, 16, 0xffdd00));
        r.add(box(176, 120, 0x224488));
        r.add(box(176, 24, 0x553311)); // 7-9: year entry header, top and bottom slides
        r.add(box(176, 71, 0x335577));
        r.add(box(176, 32, 0x335577));
        for (int i = 10; i < 15; i++) {
            r.add(new byte[0]);
        }
        for (int track = 0; track < 5; track++) {
            r.add(midi(track));
        }
        return r;
    }

    // A format-0 Standard MIDI file: a few quarter notes on channel 0, then the end of track.
    static byte[] midi(int track) {
        int[][] notes = {{72}, {60}, {60, 64, 67, 72, 67, 64, 60}, {48, 47}, {60, 67, 72}};
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        for (int note : notes[track]) {
            t.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0}, 0, 8);
        }
        t.write(new byte[] {0, (byte) 0xff, 0x2f, 0}, 0, 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96}, 0, 14);
        out.write(new byte[] {'M', 'T', 'r', 'k', 0, 0, 0, (byte) t.size()}, 0, 8);
        out.write(t.toByteArray(), 0, t.size());
        return out.toByteArray();
    }

    // Banner: images 0-4 are the shadows drawn first, 5-9 the tiles; the digits are 3x5 grids.
    static List<byte[]> banner() throws Exception {
        List<byte[]> r = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            r.add(box(24, 24, i < 5 ? 0x222222 : 0xffcc33));
        }
        r.add(new byte[] {3, 5});
        for (int d = 0; d < 10; d++) {
            byte[] grid = new byte[15];
            for (int i = 0; i < 15; i++) {
                grid[i] = (byte) (FONT[d].charAt(i) - '0');
            }
            r.add(grid);
        }
        return r;
    }

    // ---------- tiles ----------
    static int[] typeAndAux(int value, int state) {
        if (value < COMMON.length) {
            return new int[] {COMMON[value][1], COMMON[value][2]};
        }
        if (state != 0 && (value == KEY_DOOR || value == KEY_DOOR + 1)) {
            return new int[] {2, 1};
        }
        return new int[] {0, 1};
    }

    static List<byte[]> tileData() {
        List<byte[]> r = new ArrayList<>();
        List<Integer> h = new ArrayList<>();
        // no frames: 95 base images and 95 base tiles of 24x24, index mask 255
        add(h, 0, 95, 95, 0, 0, 24, 24, 255, 0, 0, 0, 0, 0, 0);
        for (int v = 0; v < 95; v++) {
            int[] ta = typeAndAux(v, 1);
            add(h, 0, 1, v, 0, ta[1], 0, 0, 0, 0);
        }
        r.add(bytes(h));
        for (int i = 1; i <= 5; i++) {
            r.add(new byte[0]);
        }
        // 6 + s: cell types for level state s (state 0 from index 0, the others from 39)
        for (int s = 0; s <= 4; s++) {
            List<Integer> types = new ArrayList<>();
            for (int v = s == 0 ? 0 : 39; v < 95; v++) {
                types.add(typeAndAux(v, s)[0]);
            }
            r.add(bytes(types));
        }
        return r;
    }

    static int colour(int v) {
        int[] c = {0x444444, 0x99bb88, 0xaa7733, 0x774422, 0xcc9955, 0x111111, 0x3355dd, 0xccdd99, 0xccdd99, 0xccdd99,
            0x88ccff, 0xff00ff, 0x00ccaa, 0x776655, 0xffee55, 0x999999, 0xbbbbbb, 0x996600, 0xffaa00, 0xffff00,
            0xffffff, 0x66aa66, 0xff6600, 0xff6600, 0xff6600, 0xff6600, 0xff6600, 0xee3399, 0x00ff66, 0x44aa44,
            0x44aa44, 0x663300, 0xaa8866, 0xaacc77};
        if (v < c.length) {
            return c[v];
        }
        if (v == KEY_DOOR || v == KEY_DOOR + 1) {
            return v == KEY_DOOR ? 0xcc3300 : 0xdd9977;
        }
        return v <= 54 ? 0x4488aa + (v - 39) * 0x000800 : 0x444444;
    }

    static List<byte[]> tileImages() throws Exception {
        List<byte[]> r = new ArrayList<>();
        for (int v = 0; v < 95; v++) {
            r.add(box(24, 24, colour(v)));
        }
        return r;
    }

    // ---------- sprites ----------
    static List<byte[]> sprites() throws Exception {
        // groups 0,1 players (walk, stand, push, booth, wade), 2-5 enemies, 6-9 booths
        int[][] counts = {{8, 4, 4, 1, 8}, {8, 4, 4, 1, 8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}};
        int[] colours = {0x2244ff, 0xff2222, 0x000000, 0x330033, 0x003333, 0x333300, 0x00aa00, 0x00aa88, 0x0088aa, 0x8800aa};
        List<Integer> head = new ArrayList<>();
        List<byte[]> r = new ArrayList<>();
        r.add(null);
        head.add(counts.length);
        for (int g = 0; g < counts.length; g++) {
            head.add(counts[g].length);
            for (int n : counts[g]) {
                head.add(n);
                for (int i = 0; i < n; i++) {
                    r.add(box(24, 24, colours[g]));
                }
            }
        }
        r.set(0, bytes(head));
        return r;
    }

    // ---------- levels ----------
    static class Level {
        List<Integer> objects = new ArrayList<>(), sprites = new ArrayList<>(), groups = new ArrayList<>(),
            keys = new ArrayList<>(), shapes = new ArrayList<>(), routes = new ArrayList<>(), savableKeys = new ArrayList<>();
        int groupCount, objectCount, spriteCount, keyCount, shapeCount, routeCount;
        int cursorRow, cursorCol, bonus, threshold, number, jumpMargin, cellState;
        int exitX, exitY, minCol = -1, maxCol = -1, selectedIndex, startX = -1, startY = -1, rideEnd = -1;
        int[][] map;

        int object(int row, int col, int kind) {
            add(objects, row, col, 0, kind);
            return objectCount++;
        }

        void key(int row, int col, int secondary, int primary, int linked) {
            add(keys, row, col, secondary, primary, linked);
            savableKeys.add(keyCount++);
        }

        void lane(int row, int col, int name, boolean locked, int start, int fixed, int last, int[]... slots) {
            add(groups, start, last, fixed, row, col, name, locked ? 1 : 0, slots.length);
            for (int[] slot : slots) {
                for (int v : slot) {
                    groups.add(v);
                }
            }
            map[row][col] = CHARACTER;
            groupCount++;
        }

        void shape(int message, int... rect) {
            add(shapes, message, rect.length / 4);
            for (int v : rect) {
                shapes.add(v);
            }
            if (shapeCount++ > 0) {
                shapes.add(0);
            }
        }

        byte[][] records() {
            List<Integer> h = new ArrayList<>();
            add(h, 0, groupCount, objectCount, spriteCount, keyCount, shapeCount, cursorCol, cursorRow, bonus,
                threshold >> 8, threshold & 255, number >> 8, number & 255, jumpMargin, cellState, 0, 0,
                exitX, exitY, minCol, maxCol, selectedIndex, startX, startY, rideEnd, routeCount);
            h.addAll(routes);
            h.add(savableKeys.size());
            h.addAll(savableKeys);
            List<Integer> m = new ArrayList<>();
            add(m, 0, 0, map.length, map[0].length);
            for (int[] row : map) {
                for (int v : row) {
                    m.add(v);
                }
            }
            return new byte[][] {bytes(h), bytes(objects), bytes(sprites), bytes(groups), bytes(keys), bytes(shapes), bytes(m)};
        }
    }

    static int[][] walls(int rows, int cols) {
        int[][] map = new int[rows][cols];
        for (int r = 1; r < rows - 1; r++) {
            for (int c = 1; c < cols - 1; c++) {
                map[r][c] = FLOOR;
            }
        }
        return map;
    }

    // The play levels 0-4: room A (start), B behind the plate door, C behind the lever door, D
    // below, behind the key door and the door that the enemy's fall opens. x: level 4's exit. Each
    // play level holds eleven global stars (g), nine of them along room B's top row.
    static final String[] PLAY_MAP = {
        "####################",
        "#p.7...#.ggggggggg.#",
        "#.ba...d...........#",
        "#....|.#.k.........#",
        "#..s.|.#####d#####G#",
        "#......#....i......#",
        "#l.g.c.d...........#",
        "#h.r.~x#e....Hh....#",
        "#......#...........#",
        "#...*..#...........#",
        "###K###########d####",
        "#..................#",
        "#....s....s....s.g.#",
        "#..................#",
        "####################"};

    static int at(int[] ids, char ch) {
        for (int r = 0; r < PLAY_MAP.length; r++) {
            int c = PLAY_MAP[r].indexOf(ch);
            if (c >= 0) {
                return ids[r * 32 + c];
            }
        }
        return -1;
    }

    static Level playLevel(int n) {
        Level l = new Level();
        boolean full = n < 4;
        l.map = new int[PLAY_MAP.length][PLAY_MAP[0].length()];
        int[] ids = new int[32 * 32];
        // push blocks first, so that they form one run of objects
        for (char want : "abcHpldKGkisg*".toCharArray()) {
            for (int r = 0; r < l.map.length; r++) {
                for (int c = 0; c < l.map[r].length; c++) {
                    char ch = PLAY_MAP[r].charAt(c);
                    int kind = ch != want ? -1
                        : new int[] {BLOCK_A, BLOCK_B, BLOCK_C, BLOCK_C, PLATE, LEVER, DOOR, KEY_DOOR, DOOR, KEY, ITEM,
                            STAR, GLOBAL_STAR, ITEM}["abcHpldKGkisg*".indexOf(ch)];
                    if (kind != -1 && (ch != '*' || full)) {
                        ids[r * 32 + c] = l.object(r, c, kind);
                    }
                }
            }
        }
        for (int r = 0; r < l.map.length; r++) {
            for (int c = 0; c < l.map[r].length; c++) {
                int i = "#h~7|rpldGKHx".indexOf(PLAY_MAP[r].charAt(c));
                l.map[r][c] = i < 0 ? FLOOR
                    : new int[] {WALL, HOLE, WATER, TARGET_A, SLIDE, ROUTE, PLATE, LEVER, DOOR, DOOR, KEY_DOOR, FLOOR,
                        n == 4 ? EXIT : FLOOR}[i];
            }
        }
        l.cursorRow = 5;
        l.cursorCol = 4;
        l.threshold = n == 4 ? 1 : PLAY_THRESHOLD;
        l.number = Integer.parseInt(YEARS[n]);
        l.cellState = 1;
        add(l.routes, 7, 3, 2, 8, 6, 8);
        l.routeCount = 3;
        // the enemy paces row 7 of room C, heading east (record direction 1), turning at walls and at
        // block c (7,13); pushed away, the block lets it on to the hole (7,14)
        add(l.sprites, 7, 8, 1, 5);
        l.spriteCount = 1;
        // keys: the door's cell, the secondary and the primary shape, the plate or lever moving it
        l.key(2, 7, -1, 1, at(ids, 'p'));
        l.key(6, 7, -1, 2, at(ids, 'l'));
        l.key(10, 3, -1, 3, 255);
        l.key(4, 12, 1, 2, 255);
        l.key(10, 15, -1, 3, 255);
        // shapes (x is the column): A, then B, C and D with their door messages (level strings 3-5)
        l.shape(255, 0, 0, 7, 10);
        // trigger groups: block a on its target opens the door between B and C and counts for
        // lane 0; the enemy falling into the hole opens the door from C to D
        add(l.shapes, 2, 3, 3, 0, 0, 1, at(ids, 'a'), 0, 1, 4, 0, 1, 0, 0, -1);
        l.shape(3, 7, 0, 19, 4);
        l.shape(4, 7, 4, 19, 10);
        l.shape(5, 0, 10, 19, 14);
        // lane 0, the guide: intro 10, hint 11, reward 12 (+5 stars) once trigger group 0 is done
        l.lane(1, 5, 6, true, 10, 13, 13, new int[] {10, 10, 1, 1, 3, 0, 1, 1, 5});
        if (full) {
            // lane 1, the smith: wants the item of room C; reward 22 gives 21 stars and opens the gate.
            // Its slot and the sage's wait from the guide's intro 10 on, so that a need met before the
            // first talk still leads to the reward.
            l.lane(2, 11, 7, false, 20, 23, 23, new int[] {10, 20, 1, 1, 1, at(ids, 'i'), 2, 1, 21, 2, at(ids, 'G')});
            // lane 2, the booth keeper, ready once the guide has spoken; reward 32 gives 30 stars
            l.lane(8, 1, 8, true, 30, 33, 33, new int[] {10, 30, 1, 1, 1, at(ids, '*'), 1, 1, 30});
            // lane 3, the sage: waits for the smith's reward 22; reward 42 gives 40 and opens the key door
            l.lane(2, 14, 9, true, 40, 43, 43, new int[] {10, 40, 1, 1, 2, 22, 2, 1, 40, 3, at(ids, 'K')});
            l.selectedIndex = 2;
            l.startX = 9;
            l.startY = 1;
            l.rideEnd = 6;
            l.minCol = 8;
            l.maxCol = 9;
            // the bonus entrances sit in room A's east column: (3,6) leads to 2L+6, (1,6) to 2L+5
            l.map[3][6] = BONUS_DOOR;
            l.map[1][6] = BONUS_DOOR;
            l.exitX = 3;
            l.exitY = 6;
        }
        return l;
    }

    // A long hall: the player starts at its west end, and each step east takes one pickup.
    static Level bonusLevel() {
        Level l = new Level();
        l.map = new int[11][60];
        for (int c = 1; c < 59; c++) {
            l.map[5][c] = FLOOR;
        }
        l.cursorRow = 5;
        l.cursorCol = 1;
        l.bonus = 1;
        l.threshold = 57;
        l.number = BONUS_SECONDS;
        l.jumpMargin = BONUS_JUMP_MARGIN;
        l.shape(255);
        add(l.shapes, 0);
        return l;
    }

    static Level visitLevel(int n) {
        Level l = new Level();
        l.map = walls(11, 9);
        l.cursorRow = 6;
        l.cursorCol = 4;
        l.number = Integer.parseInt(YEARS[n]);
        l.shape(255);
        add(l.shapes, 0);
        l.lane(3, 4, 6, true, 10, 11, 11, new int[] {10, 10, 1, 0, 0});
        return l;
    }

    // Menu levels: the player walks row 6 and picks the item above by walking up into it. The
    // items stand side by side from column 1, so that every menu fits the screen (the camera does
    // not follow while paused).
    static Level menuLevel(int... items) {
        Level l = new Level();
        l.map = new int[11][9];
        for (int i = 0; i < items.length; i++) {
            l.map[5][i + 1] = items[i];
            l.map[6][i + 1] = FLOOR;
        }
        l.cursorRow = 6;
        l.cursorCol = 1;
        l.shape(255);
        add(l.shapes, 0);
        return l;
    }

    static List<byte[]> levels() {
        List<byte[]> r = new ArrayList<>();
        List<Integer> table = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            for (char ch : YEARS[i].toCharArray()) {
                table.add((int) ch);
            }
            int threshold = i < 4 ? PLAY_THRESHOLD : i == 4 ? 1 : i < 13 ? 50 : 0;
            add(table, threshold >> 8, threshold & 255);
        }
        r.add(bytes(table));
        for (int n = 0; n < 28; n++) {
            Level l = n < 5 ? playLevel(n) : n < 13 ? bonusLevel() : n < 25 ? visitLevel(n)
                : n == 25 ? menuLevel(29, 43, 47, 41)
                : n == 26 ? menuLevel(39, 49, 43, 47, 41)
                : menuLevel(53, 51, 45);
            for (byte[] rec : l.records()) {
                r.add(rec);
            }
        }
        return r;
    }

    // ---------- strings ----------
    static byte[] strings(String... s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u16(out, s.length);
        for (String str : s) {
            byte[] b = (str == null ? "" : str).getBytes(StandardCharsets.UTF_8);
            if (b.length > 127) {
                out.write(0x80 | (b.length >> 7));
                out.write(b.length & 0x7f);
            } else {
                out.write(b.length);
            }
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    static List<byte[]> locale() {
        List<byte[]> r = new ArrayList<>();
        r.add(strings(
            "Twenty stars! The timeline thanks you.", " Keep collecting.",
            "Every bonus room cleared!", " Time itself is impressed.",
            "Well done, the bonus is yours.", "%BI only talk to the second traveller.",
            "No level lives in that year.", "That year is still locked.",
            "Bonus room! Collect what you can before the time runs out.",
            "The first year is open to you now.", "Time is up. Try again for more.",
            "Ouch! Back to the last checkpoint.", "Year", "Narrator",
            "Paused. Left soft key resumes, 9 restarts, right soft key opens the menu.", "Options",
            "Continue", "Menu", "Blue", "Red", "start", "Type a year", "Loading"));
        for (int n = 0; n < 25; n++) {
            String y = YEARS[n];
            String[] s = new String[44];
            s[0] = "You reached the goal of " + y + "!";
            s[1] = "A perfect hundred in " + y + "!";
            s[2] = " Nothing is left to find.";
            s[3] = "The east rooms of " + y + ".";
            s[4] = "The lower hall of " + y + ".";
            s[5] = "The cellar of " + y + ".";
            s[6] = "Guide of " + y;
            s[7] = "Smith of " + y;
            s[8] = "Keeper of " + y;
            s[9] = "Sage of " + y;
            s[10] = n < 13 ? "Welcome to " + y + ". Push the brown block onto its mark." : "Greetings from " + y + ". Where to next?";
            s[11] = "The brown block belongs on the pale mark.";
            s[12] = "Thank you! Take these five stars.";
            s[13] = "Enjoy " + y + ".";
            s[20] = "Bring me the green item from the lower hall.";
            s[21] = "The item lies in the lower hall.";
            s[22] = "My item! The gate is open, and here are stars.";
            s[23] = "Good travels.";
            s[30] = "My booth is ready. Ride it and fetch the item on the way.";
            s[31] = "Step into the booth and pick up the item.";
            s[32] = "You did it! Thirty stars for you.";
            s[33] = "The booth has gone home.";
            s[40] = "Help the smith, then come back.";
            s[41] = "The smith still needs help.";
            s[42] = "Wise work. Forty stars, and the cellar door opens.";
            s[43] = "Farewell.";
            r.add(strings(s));
        }
        String[] menu = new String[16];
        menu[2] = "Back";
        menu[3] = "Start game";
        menu[4] = "Help";
        menu[5] = "Quit";
        menu[6] = "Sound: on";
        menu[7] = "Sound: off";
        menu[8] = "Reset progress";
        menu[9] = "Restart level";
        menu[10] = "Reset all progress?";
        menu[11] = "Yes";
        menu[12] = "No";
        menu[13] = "Walk with 2 4 6 8, swap travellers with 0, look around with * or #.";
        menu[15] = "Push blocks, hold plates, pull levers and find the years.";
        r.add(strings(menu));
        return r;
    }
}
