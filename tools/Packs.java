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

    static File out;

    public static void main(String[] args) throws IOException
    {
        out = new File(args[0]);
        out.mkdirs();
        writeD1();
        writeD2();
        writeSounds();
        writeS2();
        writeS5();
    }

    // ---- pack and byte helpers ----

    static final class Bytes extends ByteArrayOutputStream
    {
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
        b.s(entries.length + 1);
        int offset = 0;
        for(int i = 0; i <= entries.length; i++)
        {
            b.i(offset);
            if(i < entries.length && entries[i] != null)
                offset += entries[i].length;
        }
        for(byte[] e : entries)
            if(e != null)
                b.a(e);
        try(FileOutputStream f = new FileOutputStream(new File(out, name)))
        {
            f.write(b.toByteArray());
        }
    }

    /** A string table: data (each string and a separator byte) and end offsets. */
    static byte[][] strings(String... texts)
    {
        Bytes data = new Bytes();
        Bytes ends = new Bytes().s(texts.length);
        for(String t : texts)
        {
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
        b.s(0).s(0).s(0);
        b.s(frames.length);
        for(int[] f : frames)
            b.b(f[0]).b(f[1]);
        int pieces = 0;
        for(int[][] g : groups)
            pieces += g.length;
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
        for(int[] a : anchors)
            b.b(a[0]).b(a[1]).b(a[2]).b(a[3]);
        int regions = 0;
        for(int[][] a : anims)
            regions += a.length;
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
        b.s(-30584).b(palettes.length).b(palettes[0].length);
        for(int[] p : palettes)
            for(int c : p)
                b.i(c);
        b.s(0x5602);
        for(int[] f : frames)
        {
            b.s(f[0] * f[1]);
            for(int i = 0; i < f[0] * f[1]; i++)
                b.b(f[2]);
        }
        return b.toByteArray();
    }

    /** One group per frame, one piece each, drawn with its bottom centre at the anchor point. */
    static byte[] boxes(int[][] frames, int[][][] anims, int[][] palettes)
    {
        int[][][] groups = new int[frames.length][][];
        int[][] anchors = new int[frames.length][];
        for(int i = 0; i < frames.length; i++)
        {
            int w = frames[i][0];
            int h = frames[i][1];
            groups[i] = new int[][] {{i, -(w / 2), -h, 0}};
            anchors[i] = new int[] {w * 16 / 22, h * 16 / 11, w * 16 / 11, h * 16 / 11};
        }
        return sheet(frames, groups, anchors, anims, palettes);
    }

    static int[][] frames(int count, int w, int h)
    {
        int[][] f = new int[count][];
        for(int i = 0; i < count; i++)
            f[i] = new int[] {w, h, 1};
        return f;
    }

    static int[] palette(int colour)
    {
        return new int[] {0x00000000, 0xff000000 | colour};
    }

    // ---- the packs ----

    static void writeD1() throws IOException
    {
        byte[] charMap = new byte[256];
        for(int c = 33; c < 256; c++)
            charMap[c] = (byte)("il1!.,:;'|".indexOf(c) >= 0 ? 2 : c >= '0' && c <= '9' ? 3 : 1);
        byte[] title = boxes(new int[][] {{100, 20, 1}}, new int[0][][], new int[][] {palette(0xc08020)});
        // Font: frame 0 gives the space width and the line height; piece 0's x is the letter
        // spacing and its y the baseline offset.
        int[][] glyphFrames = {{3, 7, 1}, {4, 6, 1}, {1, 6, 1}, {4, 6, 1}};
        byte[] font = sheet(glyphFrames, new int[][][] {{{0, 1, 0, 0}, {1, 0, 1, 0}, {2, 0, 1, 0}, {3, 0, 1, 0}}},
                new int[][] {{0, 0, 4, 7}}, new int[0][][], new int[][] {palette(0xffffff), palette(0xffd040)});
        pack("d1", new byte[][] {null, charMap, title, null, null, font});
    }

    static void writeD2() throws IOException
    {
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
        for(String[] l : labels)
            t1[Integer.parseInt(l[0])] = l[1];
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
                {"71", "Arrows or 4 6 walk, 2 jumps, 8 crouches, 5 fires, * changes the weapon. Left soft key pauses."},
                {"72", "About"}, {"73", "Version "}, {"74", "A side-scrolling"}, {"75", "action game"}, {"76", "for 132 x 176"},
                {"77", "phones."}, {"78", ""}, {"79", "Placeholder art"}, {"80", "and sound."}, {"83", "Press 5"},
                {"84", "5: continue"}};
        for(String[] l : texts)
            t2[Integer.parseInt(l[0])] = l[1];
        byte[][] a = strings(t1);
        byte[][] b = strings(t2);
        byte[][] entries = new byte[13][];
        entries[1] = a[0];
        entries[2] = a[1];
        entries[3] = b[0];
        entries[4] = b[1];
        for(int i = 0; i < 8; i++)
            entries[5 + i] = TILE_BEHAVIOUR;
        pack("d2", entries);
    }

    /** Behaviour byte per tile graphic: 1 solid, 2 platform, 0x10 lit in a dark zone. */
    static final byte[] TILE_BEHAVIOUR = {1, 1, 2, 0x11, 0x10, 0};

    static void writeSounds() throws IOException
    {
        byte[] midi = new Bytes().t("MThd").b(0).b(0).b(0).b(6).b(0).b(0).b(0).b(1).b(0).b(96)
                .t("MTrk").b(0).b(0).b(0).b(4).b(0).b(0xff).b(0x2f).b(0).toByteArray();
        Bytes wav = new Bytes();
        wav.t("RIFF").i(36 + 800).t("WAVE").t("fmt ").i(16).s(1).s(1).i(8000).i(8000).s(1).s(8).t("data").i(800);
        for(int i = 0; i < 800; i++)
            wav.b(128);
        byte[][] entries = new byte[48][];
        for(int i = 0; i < 48; i++)
            entries[i] = i < 36 ? midi : wav.toByteArray();
        pack("s", entries);
    }

    static void writeS2() throws IOException
    {
        byte[][] entries = new byte[61][];
        entries[0] = boxes(frames(119, 8, 18), new int[][][] {{{0, 4, 0, 0, 0}}}, new int[][] {palette(0x3060c0)});
        entries[1] = boxes(frames(8, 8, 18), new int[][][] {{{0, 4, 0, 0, 0}}}, new int[][] {palette(0xc03030)});
        int[][][] icons = new int[14][][];
        for(int i = 0; i < 14; i++)
            icons[i] = new int[][] {{i, 4, 0, 0, 0}};
        entries[2] = boxes(frames(34, 8, 8), icons, new int[][] {palette(0x30c030)});
        entries[3] = boxes(frames(4, 6, 6), new int[][][] {{{0, 4, 0, 0, 0}}}, new int[][] {palette(0xffa000)});
        entries[4] = boxes(frames(4, 6, 6), new int[][][] {{{0, 4, 0, 0, 0}}}, new int[][] {palette(0xa0a0a0)});
        pack("s2", entries);
    }

    static void writeS5() throws IOException
    {
        byte[] menu = boxes(new int[][] {{100, 20, 1}, {100, 20, 1}, {120, 6, 1}}, new int[0][][], new int[][] {palette(0x806040)});
        pack("s5", new byte[][] {null, menu});
    }
}
