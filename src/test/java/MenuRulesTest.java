/*
 * Checks the menu, string-table, resource-pack, save, key-mapping, best-scores page and
 * sprite-sheet rules against one running game, reading and setting its static fields through
 * Phone's reflection helpers. All tests share that one game, so a value one test changes is still
 * there in the next. The tests that need frames to run unpause the game themselves, and some end
 * by putting the menu or the unlocked level count back to what the other tests expect.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the menus rest on, checked on a game waiting in its main menu. The game is paused around
 * each check, so no frame runs in between.
 */
public class MenuRulesTest
{

    /**
     * One game serves the whole class; tests that move the menu cursor or unlock levels set them
     * back before returning.
     */
    static Phone phone;

    @BeforeClass
    public static void startGame()
    {
        // Starts from an empty record store, so saved progress begins blank, and answers the sound
        // question with the right soft key before reaching the main menu.
        phone = Phone.start().toMainMenu(Phone.RIGHT_SOFT);
    }

    @Before
    public void pause()
    {
        phone.set("paused", true);
    }

    @After
    public void resume()
    {
        phone.set("paused", false);
    }

    @Test
    public void menusSkipHiddenAndLockedEntries()
    {
        // With one level unlocked and difficulty 1, updateLockFlags recomputes the entry flags.
        // Asking setMenu(0, 2) for item 2 then leaves item 3 selected, so item 2 of menu 0 is
        // passed over.
        phone.set("unlockedLevels", 1);
        phone.set("maxDifficulty", 1);
        phone.call("updateLockFlags");
        phone.call("setMenu", 0, 2);
        assertEquals(3, phone.i("selectedItem"));
        int[][] table = (int[][])phone.get("menuTable");
        assertEquals(0, table[9][2] & 0x10000);
        assertEquals(0x10000, table[9][3] & 0x10000);
        // Row 9 has bit 0x10000 on its index 3 entry and not on index 2. Asking for the flagged
        // entry falls back to item 1, and the menu reports three items of which two can be chosen.
        phone.call("setMenu", 9, 3);
        assertEquals(1, phone.i("selectedItem"));
        assertEquals(3, phone.i("itemCount"));
        assertEquals(2, phone.i("selectableCount"));
        // Leaves the main menu on its first item for the tests that follow.
        phone.call("setMenu", 0, 1);
    }

    @Test
    public void stringTablesGiveEmptyTextOutsideTheirRange()
    {
        // Index 2 of table 1 holds the label Packs writes at id 2. Index 0 of that table was never
        // given a label, so it is stored as an empty string.
        assertEquals("New game", phone.text(1, 2));
        assertEquals("", phone.text(1, 0));
        // Ids past the end or below zero give an empty string and do not throw. The same holds for
        // tables 3 and 7 here.
        assertEquals("", phone.text(2, 999));
        assertEquals("", phone.text(2, -1));
        assertEquals("", phone.text(3, 0));
        assertEquals("", phone.text(7, 1));
        assertEquals("1.0.0", phone.get("versionText"));
    }

    @Test
    public void resourcePacksReadForwardWhenStreamedAndAnyWayWhenCached()
    {
        // Streamed load. The d2 header holds 13 entries plus one closing offset, which the game
        // counts as 14 resources.
        phone.call("loadResource", "/d2", false);
        assertEquals(14, phone.i("resourceCount"));
        assertNotNull(phone.call("readResource", 5));
        // A streamed pack only reads forward, so once entry 5 is read the earlier entry 3 is gone.
        // Index 13 is the closing offset and has no entry behind it.
        assertNull(phone.call("readResource", 3));
        assertNull(phone.call("readResource", 13));
        // A cached load keeps every entry, so repeated reads of entry 5 give equal bytes and
        // earlier entries stay readable until they are discarded or the pack is closed.
        phone.call("loadResource", "/d2", true);
        byte[] table = (byte[])phone.call("readResource", 5);
        assertArrayEquals(table, (byte[])phone.call("readResource", 5));
        assertNotNull(phone.call("readResource", 3));
        phone.call("discardResource", 3);
        assertNull(phone.call("readResource", 3));
        phone.call("closeResource");
        assertNull(phone.call("readResource", 1));
        // A pack that does not exist loads without throwing and then yields no entries.
        phone.call("loadResource", "/none", true);
        assertNull(phone.call("readResource", 0));
    }

    @Test
    public void progressRecordIsWrittenAndReadBack()
    {
        ((int[])phone.get("accuracyByLevel"))[3] = 77;
        ((byte[])phone.get("rankByLevel"))[3] = 2;
        phone.set("maxDifficulty", 2);
        phone.set("unlockedLevels", 4);
        // Writes the record from the values just set. Everything is then cleared in memory, and
        // persistProgress(false) must bring back level 3's accuracy 77 and rank 2, difficulty 2
        // and 4 unlocked levels.
        phone.call("persistProgress", true);
        ((int[])phone.get("accuracyByLevel"))[3] = 0;
        ((byte[])phone.get("rankByLevel"))[3] = 0;
        phone.set("maxDifficulty", 0);
        phone.set("unlockedLevels", 1);
        phone.call("persistProgress", false);
        assertEquals(77, ((int[])phone.get("accuracyByLevel"))[3]);
        assertEquals(2, ((byte[])phone.get("rankByLevel"))[3]);
        assertEquals(2, phone.i("maxDifficulty"));
        assertEquals(4, phone.i("unlockedLevels"));
        // Other tests expect a single unlocked level.
        phone.set("unlockedLevels", 1);
    }

    @Test
    public void keyCodesMapToMasks()
    {
        // Pairs of {key code, expected mask}. The soft keys (-1, -4), up (-59) and fire (-26) map
        // just as the digit, star and hash keys do, and an unknown code such as 999 maps to 0.
        int[][] codes = {{-59, 0x400}, {'2', 4}, {-1, 0x10000}, {-4, 0x8000}, {-26, 0x4000}, {'5', 0x20}, {'0', 1},
                {'*', 0x40000}, {'#', 0x80000}, {999, 0}};
        for(int[] code : codes)
            assertEquals(code[1], phone.call("mapKeyCode", code[0]));
    }

    @Test
    public void keysAreIgnoredWhileLockedAndShortTapsStillCount()
    {
        // With input locked, a press sent straight to the canvas's keyPressed leaves heldKeys
        // empty.
        phone.set("inputLockFrames", 50);
        Phone.call(phone.game, phone.canvas, "keyPressed", (int)'5');
        assertEquals(0, phone.i("heldKeys"));
        phone.set("inputLockFrames", 0);
        phone.call("setMenu", 0, 1);
        // Pressed and released before a frame sees it, '8' still moves the cursor once.
        phone.set("paused", false);
        // Two frames run first so the unpaused loop is going before the key events arrive. Item 2
        // of menu 0 is skipped, as the first test shows, so one step down from item 1 lands on 3.
        phone.frames(2);
        phone.keys.keyPressed('8');
        phone.keys.keyReleased('8');
        phone.frames(3);
        assertEquals(3, phone.i("selectedItem"));
        assertEquals(0, phone.i("heldKeys"));
        phone.call("setMenu", 0, 1);
    }

    @Test
    public void bestScoresPageStaysOnScreenUntilBack()
    {
        // pushState saves the main menu so that Back can return to it. screenState 7 is then
        // forced with stateTicks at 0, so the page starts from its first frame.
        phone.call("pushState");
        phone.set("screenState", 7);
        phone.set("stateTicks", 0);
        phone.set("paused", false);
        phone.frames(4);
        // The page's two rules, drawn on its first frame, are still on the screen frames later.
        BufferedImage screen = phone.screenImage();
        // Only the RGB bits are compared; the alpha byte of the screen pixel is masked off.
        assertEquals(6000848, screen.getRGB(66, 18) & 0xffffff);
        assertEquals(6000848, screen.getRGB(66, 120) & 0xffffff);
        phone.tap(Phone.RIGHT_SOFT);
        // Screen state 6 is the same main-menu state that toMainMenu waits for.
        phone.await("the main menu", () -> phone.i("screenState") == 6);
    }

    @Test
    public void sheetsRebuildImagesAfterAnotherSheetLoadsAndClearOnlyMirroredOnes() throws Exception
    {
        // The pack is cached so entry 5, the font sheet, can be read before the pack is closed.
        phone.call("loadResource", "/d1", true);
        byte[] font = (byte[])phone.call("readResource", 5);
        phone.call("closeResource");
        // Takes the class of the game's menuFont object to build two fresh sheets.
        Class<?> sheets = phone.get("menuFont").getClass();
        Object a = sheets.getConstructor().newInstance();
        Phone.call(sheets, a, "loadFrames", font, 0);
        // Builds only glyph 1 of sheet a.
        Phone.call(sheets, a, "buildImages", 0, 1, 1, 0);
        // Loading another sheet writes its palettes into the shared PNG buffer; glyph 3 has the
        // size and palette of glyph 1, built just before.
        Object b = sheets.getConstructor().newInstance();
        Phone.call(sheets, b, "loadFrames", font, 0);
        // Glyph 3 is built after sheet b's load. Its 4 x 6 image gives 24 pixels, and the last one
        // must equal the font's first palette colour, 0xffffff at full alpha.
        Object glyph = ((Object[][])Phone.call(sheets, a, "buildImages", 0, 3, 3, 0))[0][3];
        int[] pixels = new int[24];
        Phone.call(glyph.getClass(), glyph, "getRGB", pixels, 0, 4, 0, 0, 4, 6);
        assertEquals(0xffffffff, pixels[23]);
        // A sheet with only mirrored images clears them.
        Phone.call(sheets, b, "buildImages", 0, 0, 0, 1);
        Phone.call(sheets, b, "clearImages", 0, 0, 0);
        assertNull(((Object[][])Phone.get(sheets, b, "mirrorXImages"))[0][0]);
    }
}
