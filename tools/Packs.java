/*
 * Builds every binary pack the game loads: the character map and font, the two string tables with
 * tile behaviour bytes, silent sounds, sprite sheets, tile sheets, and seven levels of maps,
 * objects, scripts and texts. main sets the output folder in out and then runs each writer once.
 * pack() resolves file names against out, so out must be set before any writer runs. Each pack is
 * an offset-indexed list of entries built with the little-endian Bytes writer. sheet(), boxes()
 * and tiles() all produce the one sprite-sheet layout the game reads.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the data packs the game reads (design.md section 5) into the folder given as argument.
 * Run by the build before packaging; not part of the suite. Art is a blank placeholder: plain
 * single-colour frames. Sounds are silent placeholders.
 */
public final class Packs
{

    /**
     * The target folder. main sets it before any writer runs, and pack() resolves every file name
     * against it.
     */
    static File out;

    public static void main(String[] args) throws IOException
    {
        // args[0] is required; with no argument the run ends with ArrayIndexOutOfBoundsException
        // before anything is written.
        out = new File(args[0]);
        out.mkdirs();
        writeD1();
        writeD2();
        writeSounds();
        writeS2();
        writeS5();
        writeTiles();
        writeLevels();
    }

    // ---- pack and byte helpers ----

    static final class Bytes extends ByteArrayOutputStream
    {
        /**
         * Little-endian writers. b keeps only the low 8 bits of v, as ByteArrayOutputStream.write
         * does, so -4 is stored as 0xFC. s writes the low 16 bits with the low byte first, and i
         * writes 32 bits as two s calls. t uses the platform default charset, which gives one byte
         * per character for the ASCII text written here.
         */
        Bytes b(int v) { write(v); return this; }
        Bytes s(int v) { write(v); write(v >> 8); return this; }
        Bytes i(int v) { s(v); s(v >> 16); return this; }
        Bytes a(byte[] d) { write(d, 0, d.length); return this; }
        Bytes t(String text) { return a(text.getBytes()); }
    }

    /** Entry count, offsets (the last marks the end), then the entries. */
    static void pack(String name, byte[][] entries) throws IOException
    {
        Bytes b = new Bytes();
        // The count is one more than the entries because the table ends with an extra offset
        // marking the end of the data. d2's 13 entries give 14, the resourceCount the menu test
        // expects.
        b.s(entries.length + 1);
        int offset = 0;
        // Offsets are 32-bit and relative to the start of the data. A null entry adds no bytes, so
        // its offset repeats: entries {null, 3 bytes} give count 3 and offsets 0, 0, 3.
        for(int i = 0; i <= entries.length; i++)
        {
            b.i(offset);
            if(i < entries.length && entries[i] != null)
                offset += entries[i].length;
        }
        // Entries follow in order with no padding, so each entry's length is the difference
        // between two neighbouring offsets.
        for(byte[] e : entries)
            if(e != null)
                b.a(e);
        // The file takes the pack's name with no extension, and an existing file of that name is
        // overwritten.
        try(FileOutputStream f = new FileOutputStream(new File(out, name)))
        {
            f.write(b.toByteArray());
        }
    }

    /** A string table: data (each string and a separator byte) and end offsets. */
    static byte[][] strings(String... texts)
    {
        // Returns two entries, the text bytes and an end table. For "ab" and a null, the data is
        // a, b, 0, 0 and the end table holds count 2, then 3 and 4. Each end offset therefore
        // includes that string's closing 0.
        Bytes data = new Bytes();
        Bytes ends = new Bytes().s(texts.length);
        for(String t : texts)
        {
            // A null slot becomes an empty string, which is why unset ids read back as empty text.
            data.t(t == null ? "" : t).b(0);
            ends.s(data.size());
        }
        return new byte[][] {data.toByteArray(), ends.toByteArray()};
    }

    /**
     * A sprite sheet in the loadFrames format. frames: {w, h, colour index}. groups: pieces as
     * {frame, x, y, flags} runs; anchors: 4 bytes per group. anims: regions as {group, duration,
     * x, y, flip}. palettes: ARGB colours per group.
     */
    static byte[] sheet(int[][] frames, int[][][] groups, int[][] anchors, int[][][] anims, int[][] palettes)
    {
        Bytes b = new Bytes();
        // Three 16-bit zeros open the sheet. Frame sizes follow as one width byte and one height
        // byte each, so a frame is at most 255 pixels a side.
        b.s(0).s(0).s(0);
        b.s(frames.length);
        for(int[] f : frames)
            b.b(f[0]).b(f[1]);
        int pieces = 0;
        for(int[][] g : groups)
            pieces += g.length;
        // The pieces of all groups form one flat list. Each group then records its piece count
        // (one byte, so at most 255), a zero byte and the index of its first piece in that list.
        b.s(pieces);
        for(int[][] g : groups)
            for(int[] p : g)
                b.b(p[0]).b(p[1]).b(p[2]).b(p[3]);
        b.s(groups.length);
        int first = 0;
        for(int[][] g : groups)
        {
            b.b(g.length).b(0).s(first);
            first += g.length;
        }
        // One 4-byte anchor per group is expected, in group order, each value written as a signed
        // byte.
        for(int[] a : anchors)
            b.b(a[0]).b(a[1]).b(a[2]).b(a[3]);
        int regions = 0;
        for(int[][] a : anims)
            regions += a.length;
        // Animation regions are flattened the same way: 5 bytes each, then for each animation its
        // region count, a zero byte and its first region index.
        b.s(regions);
        for(int[][] a : anims)
            for(int[] r : a)
                b.b(r[0]).b(r[1]).b(r[2]).b(r[3]).b(r[4]);
        b.s(anims.length);
        first = 0;
        for(int[][] a : anims)
        {
            b.b(a.length).b(0).s(first);
            first += a.length;
        }
        // A fixed 16-bit marker comes before the palettes, followed by the palette count and the
        // colour count taken from the first palette. Every palette of a sheet must therefore have
        // the same length, and each colour is written as 32 bits.
        b.s(-30584).b(palettes.length).b(palettes[0].length);
        for(int[] p : palettes)
            for(int c : p)
                b.i(c);
        // After a second fixed marker, each frame gets a 16-bit pixel count and one palette index
        // per pixel, all equal to f[2]. Because the count is 16-bit, w * h must stay below 65536.
        b.s(0x5602);
        for(int[] f : frames)
        {
            b.s(f[0] * f[1]);
            for(int i = 0; i < f[0] * f[1]; i++)
                b.b(f[2]);
        }
        return b.toByteArray();
    }

    /**
     * One group per frame, one piece each, drawn with its bottom centre at the object's point; the
     * group's anchor box (map units) covers the frame the same way.
     */
    static byte[] boxes(int[][] frames, int[][][] anims, int[][] palettes)
    {
        int[][][] groups = new int[frames.length][][];
        int[][] anchors = new int[frames.length][];
        for(int i = 0; i < frames.length; i++)
        {
            // The piece sits at (-w/2, -h), so an 8 x 22 frame is drawn at -4, -22. The anchor
            // scales pixels to map units at 16 per 11: 8 x 22 gives -5, -32, 11, 32, since integer
            // division truncates the half width 5.8 to 5.
            int w = frames[i][0];
            int h = frames[i][1];
            groups[i] = new int[][] {{i, -(w / 2), -h, 0}};
            anchors[i] = new int[] {-(w * 16 / 22), -(h * 16 / 11), w * 16 / 11, h * 16 / 11};
        }
        return sheet(frames, groups, anchors, anims, palettes);
    }

    static int[][] frames(int count, int w, int h)
    {
        int[][] f = new int[count][];
        // Every frame uses palette index 1, the opaque colour that palette() supplies.
        for(int i = 0; i < count; i++)
            f[i] = new int[] {w, h, 1};
        return f;
    }

    static int[] palette(int colour)
    {
        // Index 0 is fully transparent, and index 1 is the given colour forced opaque.
        return new int[] {0x00000000, 0xff000000 | colour};
    }

    // ---- the packs ----

    static void writeD1() throws IOException
    {
        byte[] charMap = new byte[256];
        // Codes 0 to 32 stay 0. Narrow characters map to 2, digits to 3 and everything else to 1.
        // The narrow list is checked first, so '1' maps to 2, not 3.
        for(int c = 33; c < 256; c++)
            charMap[c] = (byte)("il1!.,:;'|".indexOf(c) >= 0 ? 2 : c >= '0' && c <= '9' ? 3 : 1);
        // The title is one 100 x 20 frame with no animations.
        byte[] title = boxes(new int[][] {{100, 20, 1}}, new int[0][][], new int[][] {palette(0xc08020)});
        // Font: frame 0 gives the space width and the line height; piece 0's x is the letter
        // spacing and its y the baseline offset.
        int[][] glyphFrames = {{3, 7, 1}, {4, 6, 1}, {1, 6, 1}, {4, 6, 1}};
        // The single font group has four pieces, one per glyph frame. Frame 0 being 3 x 7 gives a
        // space width of 3 and a line height of 7, and piece 0's x of 1 gives the letter spacing.
        // Glyphs 1 and 3 share the 4 x 6 size, which the sheet test relies on when it builds one
        // after the other.
        byte[] font = sheet(glyphFrames, new int[][][] {{{0, 1, 0, 0}, {1, 0, 1, 0}, {2, 0, 1, 0}, {3, 0, 1, 0}}},
                new int[][] {{0, 0, 4, 7}}, new int[0][][], new int[][] {palette(0xffffff), palette(0xffd040)});
        // Entries 1, 2 and 5 hold the character map, the title and the font. Entries 0, 3 and 4
        // are empty, so their offsets repeat.
        pack("d1", new byte[][] {null, charMap, title, null, null, font});
    }

    static void writeD2() throws IOException
    {
        // 63 slots, filled by the ids in labels. Slots never named, such as 0, 1, 3, 14 and 15,
        // stay null and become empty strings.
        String[] t1 = new String[63];
        String[][] labels = {{"2", "New game"}, {"4", "Continue"}, {"5", "Menu"}, {"6", "Options"}, {"7", "Best scores"},
                {"8", "Help"}, {"9", "More games"}, {"10", "About"}, {"11", "Exit"}, {"12", "Music: on"}, {"13", "Music: off"},
                {"16", "Sound: on"}, {"17", "Sound: off"}, {"18", "Difficulty: easy"}, {"19", "Difficulty: normal"},
                {"20", "Difficulty: hard"}, {"21", "< Easy >"}, {"22", "< Normal >"}, {"23", "< Hard >"},
                {"26", "Restart the level?"}, {"27", "Yes"}, {"28", "No"}, {"29", "Paused"}, {"31", "Resume"},
                {"32", "Restart level"}, {"33", "Quit"}, {"34", "Exit the game?"}, {"35", "Yes"}, {"36", "No"},
                {"37", "Quit to the menu?"}, {"38", "Yes"}, {"39", "No"}, {"40", "Enable sound?"}, {"41", "Yes"}, {"42", "No"},
                {"43", "Erase your progress?"}, {"44", "Yes"}, {"45", "No"}, {"46", "Difficulty"}, {"47", "Easy"},
                {"48", "Normal"}, {"49", "Hard"}, {"50", "Select"}, {"51", "Back"}, {"52", "0"}, {"53", "Action game"},
                {"54", "Press 5"}, {"55", "Back"}, {"56", "Select"}, {"58", "OK"}, {"59", "Next"}, {"60", "Menu"},
                {"61", "Retry"}};
        // Each label's id picks its slot; if an id appeared twice, the later text would win.
        for(String[] l : labels)
            t1[Integer.parseInt(l[0])] = l[1];
        // Levels 1 to 7 take slots 3 to 9 of the second table, and slot 0 holds the level list
        // title.
        String[] t2 = new String[85];
        t2[0] = "Select level";
        for(int i = 0; i < 7; i++)
            t2[3 + i] = "Level " + (i + 1);
        String[][] texts = {{"14", "Level"}, {"15", "Score"}, {"16", "Rank"}, {"17", "Easy"}, {"18", "Normal"}, {"19", "Hard"},
                {"20", "Mission"}, {"21", "Reach the exit at the far end of the area."},
                {"22", "Enemies guard the way. Take them down."}, {"23", "Find the weapons and keep your ammo."},
                {"24", "Dark zones hide the way. Keep moving."}, {"28", "Results"}, {"29", "Best scores"},
                {"30", "Mission complete"}, {"36", "Mistakes"}, {"38", "New record!"}, {"39", "Accuracy"}, {"40", "Bonus"},
                {"41", "Best combo"}, {"46", "Locked"}, {"50", "Total"}, {"51", "Rank A"}, {"52", "Rank B"}, {"53", "Rank C"},
                {"54", "Rank D"}, {"65", "Briefing"}, {"66", "Loading"}, {"67", "You have finished the game. A harder difficulty is open."},
                {"68", "Back to the menu"}, {"69", "You are dead"}, {"70", "1"},
                {"71", "Arrows or 4 6 walk, 2 jumps, 8 crouches, 5 fires, 0 changes the weapon. Left soft key pauses."},
                {"72", "About"}, {"73", "Version "}, {"74", "A side-scrolling"}, {"75", "action game"}, {"76", "for 132 x 176"},
                {"77", "phones."}, {"78", ""}, {"79", "Placeholder art"}, {"80", "and sound."}, {"83", "Press 5"},
                {"84", "5: continue"}};
        for(String[] l : texts)
            t2[Integer.parseInt(l[0])] = l[1];
        // Each table yields two entries. d2 holds table 1's data and ends at 1 and 2 and table 2's
        // at 3 and 4, with entry 0 left empty.
        byte[][] a = strings(t1);
        byte[][] b = strings(t2);
        byte[][] entries = new byte[13][];
        entries[1] = a[0];
        entries[2] = a[1];
        entries[3] = b[0];
        entries[4] = b[1];
        // Entries 5 to 12 all point at the same behaviour array, so the written pack holds eight
        // copies of its bytes.
        for(int i = 0; i < 8; i++)
            entries[5 + i] = TILE_BEHAVIOUR;
        pack("d2", entries);
    }

    /**
     * Behaviour byte per tile graphic (0 ground, 1 brick, 2 platform, 3 lit ground, 4 lamp, 5 sky): 1
     * solid, 2 platform (stood on from above), 0x10 lit in a dark zone.
     */
    static final byte[] TILE_BEHAVIOUR = {1, 1, 2, 0x11, 0x10, 0};

    static void writeSounds() throws IOException
    {
        // A minimal MIDI file: a header chunk of length 6 with format 0, one track and 96 ticks
        // per quarter note, then a 4-byte track holding only an end-of-track meta event (FF 2F 00)
        // at delta 0.
        byte[] midi = new Bytes().t("MThd").b(0).b(0).b(0).b(6).b(0).b(0).b(0).b(1).b(0).b(96)
                .t("MTrk").b(0).b(0).b(0).b(4).b(0).b(0xff).b(0x2f).b(0).toByteArray();
        Bytes wav = new Bytes();
        // WAV header for 8-bit mono PCM at 8000 Hz, with byte rate 8000, block align 1 and an
        // 800-byte data chunk, so the RIFF size is 36 + 800. The 800 samples of 128, the unsigned
        // 8-bit midpoint, make a tenth of a second of silence.
        wav.t("RIFF").i(36 + 800).t("WAVE").t("fmt ").i(16).s(1).s(1).i(8000).i(8000).s(1).s(8).t("data").i(800);
        for(int i = 0; i < 800; i++)
            wav.b(128);
        byte[][] entries = new byte[48][];
        // Entries 0 to 35 share the one MIDI array, while 36 to 47 each get a fresh copy of the
        // WAV bytes.
        for(int i = 0; i < 48; i++)
            entries[i] = i < 36 ? midi : wav.toByteArray();
        pack("s", entries);
    }

    /** An animation: {group, duration} pairs; a one-shot animation marks its first region with 0x80. */
    static int[][] anim(boolean once, int... groupDuration)
    {
        int[][] a = new int[groupDuration.length / 2][];
        for(int i = 0; i < a.length; i++)
            a[i] = new int[] {groupDuration[i * 2], groupDuration[i * 2 + 1] | (once && i == 0 ? 0x80 : 0), 0, 0, 0};
        return a;
    }

    /** count animations, each the first frame's group unless set in the pairs {number, animation}. */
    static int[][][] anims(int count, Object... numbered)
    {
        int[][][] a = new int[count][][];
        // Each default is one region of group 0 lasting 4. The numbered pairs then replace slots,
        // so each index must be below count and each value an int[][], or the casts and indexing
        // throw.
        for(int i = 0; i < count; i++)
            a[i] = anim(false, 0, 4);
        for(int i = 0; i < numbered.length; i += 2)
            a[(Integer)numbered[i]] = (int[][])numbered[i + 1];
        return a;
    }

    static int[][] withFrames(int count, int[]... first)
    {
        int[][] f = frames(count, 1, 1);
        // The given frames replace the leading 1 x 1 frames in order, so first must not be longer
        // than count.
        System.arraycopy(first, 0, f, 0, first.length);
        return f;
    }

    static void writeS2() throws IOException
    {
        byte[][] entries = new byte[61][];
        // 0: the player, also drawn in palette groups 1 and 2 for enemy 19224.
        int[][] people = {{8, 22, 1}, {8, 22, 1}, {10, 21, 1}, {10, 14, 1}, {8, 20, 1}, {22, 5, 1}, {13, 22, 1}, {9, 21, 1}, {16, 12, 1}};
        int[][] playerPalettes = {palette(0x3060c0), palette(0xa02020), palette(0x808080)};
        // 119 frames, the first nine sized by people, and 91 animations. Animation 5 has regions
        // of 1, 1 and 3 frames, 5 in all; animation 1 loops over groups 1 and 2; animation 34 is a
        // one-shot of group 7 lasting 2. The play tests time these animations.
        entries[0] = boxes(withFrames(119, people), anims(91, 1, anim(false, 1, 1, 2, 1), 2, anim(false, 3, 4),
                5, anim(true, 7, 1, 8, 1, 5, 3), 6, anim(true, 6, 2), 7, anim(true, 3, 2), 12, anim(false, 4, 4),
                13, anim(false, 4, 4), 29, anim(true, 0, 4), 34, anim(true, 7, 2), 40, anim(true, 6, 2), 41, anim(false, 5, 4)),
                playerPalettes);
        // 1: enemy 19211.
        int[][] enemyPalettes = {palette(0x40a040), palette(0x806020), palette(0x604080)};
        // Six frames and six animations; animation 4 is a one-shot over groups 3, 4 and 5.
        entries[1] = boxes(new int[][] {{8, 22, 1}, {10, 21, 1}, {13, 22, 1}, {9, 21, 1}, {16, 12, 1}, {22, 5, 1}},
                anims(6, 1, anim(false, 0, 1, 1, 1), 2, anim(true, 2, 2), 3, anim(true, 3, 2), 4, anim(true, 3, 1, 4, 1, 5, 2),
                        5, anim(false, 5, 4)), enemyPalettes);
        // 2: pickups (animations 0..5), HUD weapon icons (10..13), shots (20..22), health icon (group 33).
        int[][] items = withFrames(34, new int[] {7, 6, 4}, new int[] {10, 4, 1}, new int[] {10, 5, 1}, new int[] {11, 5, 1},
                new int[] {5, 6, 1}, new int[] {6, 5, 2}, new int[] {3, 2, 2}, new int[] {3, 2, 4}, new int[] {3, 3, 3},
                new int[] {12, 7, 3}, new int[] {12, 7, 3}, new int[] {12, 7, 3}, new int[] {12, 7, 3}, new int[] {12, 7, 3});
        // Frames 0 to 13 come from the list above and frames 14 to 32 stay 1 x 1, so frame 33 is
        // set on its own.
        items[33] = new int[] {6, 6, 4};
        int[][][] itemAnims = new int[23][][];
        for(int i = 0; i < 23; i++)
            itemAnims[i] = anim(false, i < 6 ? i : i < 10 ? 0 : i < 14 ? i - 1 : i < 20 ? 0 : i - 14, 4);
        // One palette of five colours, already opaque: index 0 is clear, then green, yellow, white
        // and red, matching the colour indices 1 to 4 that the item frames use.
        entries[2] = boxes(items, itemAnims, new int[][] {{0, 0xff30c030, 0xffffe040, 0xffffffff, 0xffe03030}});
        // 3: effects, 4: unused.
        entries[3] = boxes(new int[][] {{4, 4, 1}, {6, 6, 1}, {12, 12, 1}, {16, 16, 1}},
                new int[][][] {anim(true, 0, 1, 1, 1), anim(true, 2, 1, 3, 1)}, new int[][] {palette(0xffa000)});
        entries[4] = boxes(frames(1, 4, 4), new int[][][] {anim(false, 0, 4)}, new int[][] {palette(0xa0a0a0)});
        // 14: doors and gates (closed, opening, open). 25: bonus items.
        entries[14] = boxes(new int[][] {{8, 33, 1}, {8, 16, 1}, {8, 3, 1}},
                new int[][][] {anim(false, 0, 4), anim(true, 1, 1, 2, 1), anim(false, 2, 4)}, new int[][] {palette(0x805030)});
        entries[25] = boxes(new int[][] {{6, 6, 1}, {4, 6, 1}}, new int[][][] {anim(false, 0, 2, 1, 2)}, new int[][] {palette(0xffd700)});
        for(int i = 0; i < 3; i++)
        {
            // Entries 50 to 52 and 58 to 60 are 8-byte pairs: a 32-bit 0, then the opaque colour
            // of the matching player or enemy palette.
            entries[50 + i] = new Bytes().i(0).i(playerPalettes[i][1]).toByteArray();
            entries[58 + i] = new Bytes().i(0).i(enemyPalettes[i][1]).toByteArray();
        }
        pack("s2", entries);
    }

    static void writeS5() throws IOException
    {
        // Three frames and no animations, stored in entry 1 of s5 with entry 0 empty.
        byte[] menu = boxes(new int[][] {{100, 20, 1}, {100, 20, 1}, {120, 6, 1}}, new int[0][][], new int[][] {palette(0x806040)});
        pack("s5", new byte[][] {null, menu});
    }

    /** A tile sheet: one 11 x 11 group per graphic, drawn from its top-left corner; colour 0 is clear. */
    static byte[] tiles(int... colours)
    {
        int[][] frames = new int[colours.length][];
        int[][][] groups = new int[colours.length][][];
        int[][] anchors = new int[colours.length][];
        int[] palette = new int[colours.length + 1];
        for(int i = 0; i < colours.length; i++)
        {
            // A colour of 0 keeps index 0, the palette slot that is never set and so stays
            // transparent. Any other tile i uses index i + 1, so tiles(a, b, 0) gives indices 1, 2
            // and 0.
            frames[i] = new int[] {11, 11, colours[i] == 0 ? 0 : i + 1};
            groups[i] = new int[][] {{i, 0, 0, 0}};
            // An 11-pixel tile covers 16 map units, the same 16/11 scale that boxes() uses for
            // anchors.
            anchors[i] = new int[] {0, 0, 16, 16};
            palette[i + 1] = 0xff000000 | colours[i];
        }
        return sheet(frames, groups, anchors, new int[0][][], new int[][] {palette});
    }

    static void writeTiles() throws IOException
    {
        // Ground, brick, platform, lit ground, lamp, sky (clear where the overlay shows behind).
        pack("t3", new byte[][] {tiles(0x6b4a2b, 0x8b3a2a, 0x909090, 0xc0a070, 0xfff080, 0)});
        // t3 and t5 list their six tiles in the order of TILE_BEHAVIOUR. t5's last tile has a
        // colour instead of 0, so it is not clear.
        pack("t5", new byte[][] {tiles(0x4a5a3a, 0x5a4a6a, 0x9090a0, 0xa0c0a0, 0xfff080, 0x203050)});
        // Overlay: backdrop, wall, window.
        pack("t6", new byte[][] {tiles(0x102040, 0x283860, 0x406090)});
    }

    /**
     * Every level map is 130 x 20 tiles, and rows 12 to 19 are ground.
     */
    static final int W = 130, H = 20, GROUND = 12;

    static byte[] header(int... ids)
    {
        // Layer header: width, height, a one-byte id count and then a 16-bit value for each id.
        Bytes b = new Bytes().s(W).s(H).b(ids.length);
        for(int id : ids)
            b.s(id);
        return b.toByteArray();
    }

    /** An object record at a tile: x at its centre, y at its top (where feet stand), in pixels. */
    static void o(Bytes out, int kind, int tileX, int tileY, int... params)
    {
        // The first byte counts the 16-bit values that follow: kind, x, y and the params. At
        // column 3 of row 12, x is 3 * 11 + 5 = 38 and y is 12 * 11 = 132.
        out.b(3 + params.length).s(kind).s(tileX * 11 + 5).s(tileY * 11);
        for(int p : params)
            out.s(p);
    }

    /** Map bytes: 0 sky, 1 ground, 2 brick, 3 platform, 4 lit ground, 5 lamp. */
    static void fill(byte[] map, int x, int y, int w, int h, int value)
    {
        // Row-major with W bytes per row and no bounds checks. A rectangle wider than the map
        // writes into the next row, and one below the last row throws.
        for(int i = x; i < x + w; i++)
            for(int j = y; j < y + h; j++)
                map[i + j * W] = (byte)value;
    }

    static void writeLevels() throws IOException
    {
        // Four groups of seven slots, one slot per level. In a these are headers 0-6, maps 7-13,
        // overlay headers 14-20 and overlays 21-27; in b, objects, scripts, text data and text
        // ends. The overlay slots of levels 3 to 6 stay empty.
        byte[][] a = new byte[28][];
        byte[][] b = new byte[28][];
        for(int level = 0; level < 7; level++)
        {
            byte[] map = new byte[W * H];
            fill(map, 0, GROUND, W, H - GROUND, 1);
            // Platform runs start at column 16 + 3 * level and repeat every 22 columns while below
            // 120. Level 0 gets runs at 16, 38, 60, 82 and 104. The first run puts platforms on
            // row 10 at columns 16-19 and on row 8 at 21-23, and a brick on row 11 at column 28.
            // In level 2 the runs at 44 and 66 lie within 20 of 60 and are left out.
            for(int x = 16 + level * 3; x < W - 10; x += 22)
            {
                // The camera lock at tile 60 of levels 2 and 4 closes a flat arena.
                if((level == 2 || level == 4) && Math.abs(x - 60) < 20)
                    continue;
                fill(map, x, GROUND - 2, 4, 1, 3);
                fill(map, x + 5, GROUND - 4, 3, 1, 3);
                fill(map, x + 12, GROUND - 1, 1, 1, 2);
            }
            Bytes objects = new Bytes();
            // A kind 0 record at column 3 comes first in every list; its second parameter becomes
            // 6 from level 3 on.
            o(objects, 0, 3, GROUND, 0, level >= 3 ? 6 : 0);
            // Enemy columns start at 30 + level and step by 25 - level while below 110. Even
            // levels always use kind 1, and odd levels use kind 1 only on columns divisible by 3.
            // Level 1's columns 31, 55, 79 and 103 are therefore all kind 2.
            for(int x = 30 + level; x < W - 20; x += 25 - level)
                o(objects, level % 2 == 0 || x % 3 == 0 ? 1 : 2, x, GROUND, 3, level / 2);
            o(objects, 11, 45, GROUND, 1, 0);
            o(objects, 9, 24, GROUND, 1 + level % 4);
            o(objects, 9, 58, GROUND, 0);
            o(objects, 9, 92, GROUND, 5);
            o(objects, 84, 126, GROUND, 2);
            // Kind 60 records at columns 14, 40, 66, 92 and 118 on levels 0 to 2.
            if(level <= 2)
                for(int x = 14; x < W - 10; x += 26)
                    o(objects, 60, x, GROUND);
            // A new array on each pass, so level 1 changing slot 1 does not carry into later
            // levels.
            String[] texts = {"Reach the far end of the area.", "", "", "", ""};
            if(level == 0)
            {
                texts = new String[] {"Reach the far end of the area.", "4 and 6 walk, 2 jumps, 8 crouches.",
                        "5 fires. Take the weapons you find; 0 changes the weapon.", "Stand on the platforms: press 2 under them.",
                        "Touch the switch to open the door ahead."};
                // Level 0's kind 12 records carry effect numbers as parameters. 241 with 10 and
                // 248 are effects the play tests also apply directly.
                o(objects, 12, 8, GROUND, 2, 250, 4, 0);
                o(objects, 12, 66, GROUND, 1, 241, 10, 1);
                o(objects, 12, 80, GROUND, 1, 248, 40, 0);
                o(objects, 41, 98, GROUND, 1, 101, 1);
                o(objects, 46, 104, GROUND, 101);
            }
            if(level == 1)
            {
                texts[1] = "Dark zones hide the ground. Lamps light the way.";
                o(objects, 10, 20, GROUND, 2, 3, 0, 0, 0);
                o(objects, 14, 30, GROUND, 4);
                o(objects, 10, 40, GROUND, 2, 0, 8, 64, 0);
                o(objects, 12, 50, GROUND, 1, 249, 4, 0);
            }
            if(level == 1 || level == 5)
            {
                o(objects, 13, 60, GROUND, 20);
                // Lit ground pairs at columns 62-63, 68-69 and 74-75 on row 12, each with a lamp
                // tile on row 7 above its left column.
                for(int x = 62; x < 80; x += 6)
                {
                    fill(map, x, GROUND, 2, 1, 4);
                    fill(map, x, GROUND - 5, 1, 1, 5);
                }
            }
            if(level == 2 || level == 4)
                o(objects, 12, 60, GROUND, 1, 254, 0, 0);
            if(level == 1 || level == 6)
            {
                // Level 6 opens its gate under a timed camera lock (effect 247).
                o(objects, 12, 90, GROUND, 1, level == 1 ? 102 : 247, level == 1 ? 1 : 102, 0);
                // On level 1 the kind 12 record at 90 carries 1, 102, 1, 0, and on level 6 it
                // carries 1, 247, 102, 0. Both levels add a kind 47 record at 95 with 102.
                o(objects, 47, 95, GROUND, 102);
            }
            if(level == 4)
            {
                o(objects, 41, 98, GROUND, 1, 103, 1);
                o(objects, 46, 104, GROUND, 103);
            }
            a[level] = header(5, 0, 1, 2, 3, 4);
            a[7 + level] = map;
            // Only levels 0 to 2 get an overlay: 4-wide columns of value 1 from row 3 through row
            // 11, starting at column 6 and repeating every 9 columns, each with a 2 x 2 patch of
            // value 2 at rows 5-6.
            if(level <= 2)
            {
                byte[] overlay = new byte[W * H];
                for(int x = 6; x < W; x += 9)
                {
                    fill(overlay, x, 3, 4, GROUND - 3, 1);
                    fill(overlay, x + 1, 5, 2, 2, 2);
                }
                a[14 + level] = header(0, 1, 2);
                a[21 + level] = overlay;
            }
            b[level] = objects.toByteArray();
            // Levels 1 to 6 get only the four-byte script start that openingScripts also begins
            // with.
            b[7 + level] = level == 0 ? openingScripts() : new Bytes().b(0).s(2).b(42).b(1).toByteArray();
            // The texts become data in slot 14 + level and end offsets in slot 21 + level.
            byte[][] t = strings(texts);
            b[14 + level] = t[0];
            b[21 + level] = t[1];
        }
        // l0a holds the map layers, and l0b the objects, scripts and texts, with 28 entries in
        // each.
        pack("l0a", a);
        pack("l0b", b);
    }

    /**
     * Level 0: byte 0, script 0 (a short wait), script 1 the opening scene, using every op. Its
     * actor 0 is made from the player (effect 214); once the enemy falls the scene waits for '5'
     * (210), then pans ahead (222, 121).
     */
    static byte[] openingScripts()
    {
        Bytes s = new Bytes();
        // Each op is an opcode byte followed by its own fixed mix of byte, 16-bit and 32-bit
        // operands. An operand written at the wrong width shifts every op after it.
        s.b(11).s(0).s(24).b(0);
        s.b(43).b(214).b(0);
        s.b(21).b(1).b(0).b(1).s(180).s(137).b(0);
        s.b(23).b(1).i(1);
        s.b(42).b(3);
        s.b(46).b(0).b(1);
        s.b(27).b(0).b(0).b(0);
        s.b(33).b(0).b(3);
        s.b(26).b(1).b(1);
        s.b(33).b(1).b(2);
        s.b(11).s(48).s(24).b(6);
        s.b(42).b(6);
        s.b(29).b(0);
        s.b(29).b(1);
        s.b(26).b(0).b(6);
        s.b(41).b(0);
        s.b(43).b(250).b(5);
        s.b(26).b(1).b(4);
        s.b(41).b(1);
        s.b(25).b(1).b(5).b(255);
        s.b(42).b(4);
        s.b(22).b(1);
        s.b(43).b(210).b(0);
        s.b(43).b(222).b(4);
        s.b(43).b(121).b(66);
        s.b(42).b(6);
        s.b(24).b(0).i(1);
        s.b(30).b(0).s(112).s(199);
        s.b(26).b(0).b(0);
        s.b(11).s(0).s(24).b(4);
        s.b(42).b(4);
        byte[] opening = s.toByteArray();
        // The start shared with the other levels (byte 0, a 16-bit 2, then bytes 42 and 1) is
        // followed here by the opening's byte length as a 16-bit value and then its bytes.
        return new Bytes().b(0).s(2).b(42).b(1).s(opening.length).a(opening).toByteArray();
    }
}
