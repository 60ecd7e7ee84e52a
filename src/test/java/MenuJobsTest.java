/*
 * Drives the game's menus through the Phone emulator by pressing the keys a player uses, then
 * polling game fields such as screenState, currentMenu and selectedItem until they reach the
 * expected values. Tests that need stored progress first call Phone.reset and Phone.seedProgress,
 * then start with Phone.start(true) so that the seeded save shapes the menus. Each test builds its
 * own Phone. Tests that end the midlet then start a second Phone to check what was kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The menu jobs, played in the emulator with the keys a player uses.
 */
public class MenuJobsTest
{

    @Test
    public void startShowsTitleLoadingSoundQuestionAndPrompt()
    {
        Phone phone = Phone.start();
        // await polls until its condition holds. The title page is state 1, then the loading bar
        // is state 4 with loadStep counting up.
        phone.await("the title page", () -> phone.i("screenState") == 1);
        phone.await("the loading bar", () -> phone.i("screenState") == 4 && phone.i("loadStep") > 0);
        // The left soft key answers yes, so music is on. The second run answers with the right
        // soft key and music ends up off.
        phone.answerSound(Phone.LEFT_SOFT);
        assertTrue(phone.b("musicOn"));
        phone.tap('5');
        phone.await("the main menu", () -> phone.i("currentMenu") == 0);

        Phone again = Phone.start().answerSound(Phone.RIGHT_SOFT);
        assertFalse(again.b("musicOn"));
    }

    @Test
    public void mainMenuMovesWithWrapAndSkipsHiddenEntries()
    {
        Phone phone = Phone.start().toMainMenu(Phone.RIGHT_SOFT);
        // With only one level unlocked, the cursor opens on entry 1.
        assertEquals(1, phone.i("selectedItem"));
        // Continue (entry 2) is hidden with one unlocked level: down goes to More games.
        phone.tap(Phone.DOWN);
        assertEquals(3, phone.i("selectedItem"));
        // '8' moves down like the DOWN key, from 3 to 4; later '2' moves up.
        phone.tap('8');
        assertEquals(4, phone.i("selectedItem"));
        phone.tap(Phone.UP).tap('2');
        assertEquals(1, phone.i("selectedItem"));
        // Up from entry 1 wraps to the last entry, 7, and down from 7 wraps back to 1.
        phone.tap(Phone.UP);
        assertEquals(7, phone.i("selectedItem"));
        phone.tap(Phone.DOWN);
        assertEquals(1, phone.i("selectedItem"));
        // The left soft key runs the highlighted entry.
        phone.tap(Phone.DOWN).tap(Phone.DOWN).tap(Phone.LEFT_SOFT);
        phone.await("the options menu", () -> phone.i("currentMenu") == 2);
    }

    @Test
    public void newGameWithoutProgressGoesToDifficultyThenLoadsLevelZero()
    {
        Phone phone = Phone.start().toMainMenu(Phone.RIGHT_SOFT);
        phone.tap('5');
        phone.await("the difficulty list", () -> phone.i("currentMenu") == 9);
        // Item 1 gives difficulty 0 below, and in the seeded test item 2 gives difficulty 1: each
        // item is one above its difficulty value.
        phone.tap(Phone.DOWN).tap(Phone.DOWN);
        assertEquals(1, phone.i("selectedItem"));
        phone.tap('5');
        phone.await("level 0 loading", () -> phone.i("screenState") == 15);
        assertEquals(0, phone.i("currentLevel"));
        assertEquals(0, phone.i("difficulty"));
    }

    @Test
    public void newGameWithProgressAsksToEraseIt()
    {
        Phone.reset();
        // Three unlocked levels and maxDifficulty 1, as the assertions below confirm.
        Phone.seedProgress(3, 1, false);
        Phone phone = Phone.start(true).toMainMenu(Phone.RIGHT_SOFT);
        // With more than one level unlocked, the cursor starts on entry 2, so up reaches entry 1.
        phone.tap(Phone.UP).tap('5');
        phone.await("the erase question", () -> phone.i("currentMenu") == 8);
        // The right soft key declines the erase and keeps the three levels. The left soft key
        // below accepts it and drops back to one.
        phone.tap(Phone.RIGHT_SOFT);
        phone.await("the main menu", () -> phone.i("currentMenu") == 0);
        assertEquals(3, phone.i("unlockedLevels"));
        phone.tap('5');
        phone.await("the erase question", () -> phone.i("currentMenu") == 8);
        phone.tap(Phone.LEFT_SOFT);
        phone.await("the difficulty list", () -> phone.i("currentMenu") == 9);
        assertEquals(1, phone.i("unlockedLevels"));
        // maxDifficulty 1 unlocks Normal but not Hard.
        phone.tap(Phone.DOWN);
        assertEquals(2, phone.i("selectedItem"));
        // Down from item 2 wraps to item 1, skipping the locked entry just as the main menu skips
        // hidden entries.
        phone.tap(Phone.DOWN);
        assertEquals(1, phone.i("selectedItem"));
        phone.tap(Phone.DOWN).tap('5');
        phone.await("level 0 loading", () -> phone.i("screenState") == 15);
        assertEquals(1, phone.i("difficulty"));
    }

    @Test
    public void continueListsUnlockedLevelsAndTheirRecords()
    {
        Phone.reset();
        Phone.seedProgress(3, 0, false);
        Phone phone = Phone.start(true).toMainMenu(Phone.RIGHT_SOFT);
        // With a second level unlocked the cursor starts on Continue.
        assertEquals(2, phone.i("selectedItem"));
        phone.tap('5');
        phone.await("the level list", () -> phone.i("screenState") == 12);
        // Up from level 0 wraps to the last unlocked level, 2, and down wraps back to 0.
        phone.tap(Phone.UP);
        assertEquals(2, phone.i("levelCursor"));
        phone.tap(Phone.DOWN);
        assertEquals(0, phone.i("levelCursor"));
        // '0' switches from the level list (state 12) to the record page (state 41), and a second
        // '0' switches back.
        phone.tap('0');
        phone.await("the record page", () -> phone.i("screenState") == 41);
        phone.tap('0');
        phone.await("the level list", () -> phone.i("screenState") == 12);
        phone.tap(Phone.RIGHT_SOFT);
        phone.await("the main menu", () -> phone.i("screenState") == 6 && phone.i("currentMenu") == 0);
    }

    @Test
    public void optionsToggleMusicAndCycleDifficulty()
    {
        Phone.reset();
        Phone.seedProgress(1, 2, true);
        Phone phone = Phone.start(true).toMainMenu(Phone.LEFT_SOFT);
        phone.tap(Phone.DOWN).tap(Phone.DOWN).tap('5');
        phone.await("the options menu", () -> phone.i("currentMenu") == 2);
        // Item 12's label is read before the toggle, so the next assertion can show that the text
        // follows the setting.
        String musicOn = phone.call("getItemLabel", 12).toString();
        phone.tap('5');
        assertFalse(phone.b("musicOn"));
        assertNotEquals(musicOn, phone.call("getItemLabel", 12));
        assertEquals(-1, phone.i("currentPlayer"));
        phone.tap('5');
        assertTrue(phone.b("musicOn"));
        phone.tap(Phone.DOWN);
        // With maxDifficulty 2, all three values are open, so each '5' steps 0, 1, 2 and then
        // wraps to 0.
        for(int expected : new int[] {1, 2, 0})
        {
            phone.tap('5');
            assertEquals(expected, phone.i("difficulty"));
        }
        phone.tap(Phone.RIGHT_SOFT);
        phone.await("the main menu", () -> phone.i("currentMenu") == 0);
    }

    @Test
    public void helpAndAboutPagesShowAndGoBack()
    {
        Phone phone = Phone.start().toMainMenu(Phone.RIGHT_SOFT);
        phone.tap(Phone.DOWN).tap(Phone.DOWN).tap(Phone.DOWN).tap('5');
        phone.await("the help page", () -> phone.i("screenState") == 9);
        phone.tap(Phone.RIGHT_SOFT);
        phone.await("the main menu", () -> phone.i("screenState") == 6);
        phone.tap(Phone.DOWN).tap('5');
        phone.await("the about page", () -> phone.i("screenState") == 10);
        assertEquals("1.0.0", phone.get("versionText"));
        phone.tap(Phone.RIGHT_SOFT);
        phone.await("the main menu", () -> phone.i("screenState") == 6);
    }

    @Test
    public void moreGamesOpensThePromotionAndReturns()
    {
        Phone phone = Phone.start().toMainMenu(Phone.RIGHT_SOFT);
        // The badge is on until the promotion page has been opened once.
        assertTrue(phone.b("newBadgeEnabled"));
        phone.tap(Phone.DOWN).tap('5');
        phone.await("the promotion page", () -> phone.i("screenState") == 42);
        assertFalse(phone.b("newBadgeEnabled"));
        phone.tap(Phone.RIGHT_SOFT);
        phone.await("the main menu", () -> phone.i("screenState") == 6 && phone.i("currentMenu") == 0);
    }

    @Test
    public void exitAsksThenSavesAndEndsTheMidlet() throws Exception
    {
        Phone phone = Phone.start().toMainMenu(Phone.RIGHT_SOFT);
        phone.tap(Phone.UP).tap('5');
        phone.await("the exit question", () -> phone.i("currentMenu") == 5);
        // The exit question opens on item 2, so '5' alone returns to the menu. Up and then '5'
        // picks item 1 and ends the midlet.
        assertEquals(2, phone.i("selectedItem"));
        phone.tap('5');
        phone.await("the main menu", () -> phone.i("currentMenu") == 0);
        phone.tap('5');
        phone.await("the exit question", () -> phone.i("currentMenu") == 5);
        phone.tap(Phone.UP).tap('5');
        phone.awaitEnd(false);
        // After the end, the store "XIII2" exists and the first record id from its enumeration
        // holds 596 bytes.
        RecordStore store = RecordStore.openRecordStore("XIII2", false);
        assertEquals(596, store.getRecord(store.enumerateRecords(null, null, false).nextRecordId()).length);
        store.closeRecordStore();
    }

    @Test
    public void progressAndSettingsSurviveARestart()
    {
        Phone phone = Phone.start().toMainMenu(Phone.RIGHT_SOFT);
        // unlockedLevels is written straight into the game so the exit save has something to keep.
        phone.set("unlockedLevels", 2);
        phone.tap(Phone.UP).tap('5');
        phone.await("the exit question", () -> phone.i("currentMenu") == 5);
        phone.tap(Phone.UP).tap('5');
        phone.awaitEnd(false);

        // toSoundQuestion stops at the sound question, so its preselected item can be read before
        // it is answered.
        Phone again = Phone.start(true).toSoundQuestion();
        // The stored music setting (off) preselects "no".
        assertEquals(2, again.i("selectedItem"));
        again.toMainMenu(Phone.RIGHT_SOFT);
        // Bit 0x20000 of menuTable[0][2] is clear after the restart, which goes with the stored
        // two unlocked levels.
        assertEquals(0, ((int[][])again.get("menuTable"))[0][2] & 0x20000);
    }
}
