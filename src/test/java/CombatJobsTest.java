import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Combat, pickups, triggers, death and retry, the level's end and the game's end, played in the
 * emulator.
 */
public class CombatJobsTest
{

    static int shots(Phone phone)
    {
        return phone.objects(7).size();
    }

    /** The level-0 enemy patrolling near tile 30, brought down with the pistol. */
    static Object downFirstEnemy(Phone phone)
    {
        Object enemy = phone.objects(19211).get(0);
        phone.vars()[5] = 1;
        phone.moveTo((Phone.f(enemy, "x") >> 8) - 60);
        phone.setPlayer("flags", phone.p("flags") & ~1);
        while(Phone.f(enemy, "state") < 2)
        {
            phone.setPlayer("health", 100);
            phone.tap('5');
        }
        phone.await("the enemy down", () -> Phone.f(enemy, "state") == 3);
        return enemy;
    }

    @Test
    public void weaponsFireWithAmmoAndEnemiesFightBackAndFall()
    {
        Phone phone = Phone.play(0).noHints();
        phone.tap('5');
        assertTrue(shots(phone) > 0);
        phone.moveTo(24 * 16);
        assertEquals(2, phone.vars()[5]);
        phone.frames(10).tap('5');
        assertEquals(19, phone.vars()[43]);
        phone.vars()[43] = 0;
        phone.frames(30);
        phone.tap('5');
        assertEquals(0, shots(phone));
        // '0' changes to the pistol, which needs no ammo.
        phone.tap('0');
        assertEquals(1, phone.vars()[5]);
        Object enemy = phone.objects(19211).get(0);
        phone.moveTo((Phone.f(enemy, "x") >> 8) - 80);
        phone.await("an enemy shot to hurt", () -> phone.p("health") < 100);
        int enemies = phone.i("totalCountA") + phone.i("totalCountB");
        downFirstEnemy(phone);
        phone.frames(20);
        assertEquals(3, Phone.f(enemy, "state"));
        assertEquals(1, phone.i("shotsHit"));
        assertEquals(1, phone.i("totalCountB"));
        assertEquals(enemies, phone.i("totalCountA") + phone.i("totalCountB"));
        assertEquals(1, phone.i("bestCombo"));
    }

    @Test
    public void pickupsGiveHealthAmmoAndWeaponsAndBonusItemsCount()
    {
        Phone phone = Phone.play(0).noHints();
        int pickups = phone.objects(1040).size();
        assertEquals(5, phone.i("bonusTotal"));
        phone.moveTo(14 * 16);
        assertEquals(1, phone.i("bonusEarned"));
        phone.setPlayer("health", 50);
        phone.moveTo(58 * 16);
        assertEquals(80, phone.p("health"));
        phone.moveTo(24 * 16);
        assertEquals(2, phone.vars()[6] & 2);
        phone.moveTo(92 * 16);
        assertEquals(30, phone.vars()[43]);
        assertEquals(pickups - 3, phone.objects(1040).size());
    }

    @Test
    public void triggersTakeCheckpointsHurtLockTheCameraAndOpenDoors()
    {
        Phone phone = Phone.play(0).noHints();
        phone.moveTo(8 * 16);
        assertEquals(0, phone.objects(1026).stream().filter(t -> Phone.f(t, "x") >> 12 == 8).count());
        phone.moveTo(45 * 16);
        assertEquals(1, ((int[])phone.get("savedValues"))[0]);
        assertEquals((45 * 16 + 7) << 8, phone.i("savedX"));
        phone.moveTo(66 * 16).moveTo(70 * 16);
        assertEquals(90, phone.p("health"));
        phone.moveTo(80 * 16);
        assertTrue(phone.b("launching"));
        phone.await("the bars", () -> phone.i("barState") == 2);
        phone.await("the lock to end", () -> phone.i("barState") == 0 && !phone.b("launching"));
        phone.setPlayer("health", 100);
        Object door = phone.objects(65).get(0);
        assertEquals(0, Phone.f(door, "state"));
        phone.moveTo(98 * 16).frames(3);
        assertEquals(1, Phone.f(door, "state"));
        phone.hold(Phone.RIGHT, 30);
        assertTrue(phone.p("x") > 105 * 16 << 8);
    }

    @Test
    public void darkZoneShowsOnlyLitTilesAndThePlayer()
    {
        Phone phone = Phone.play(1).noHints();
        phone.noHints();
        // Walking up to the zone brings the camera along; then a step onto lit ground inside it.
        phone.moveTo(54 * 16).hold(Phone.RIGHT, 15).moveTo(62 * 16 + 8).frames(6);
        assertTrue((Boolean)Phone.get(phone.player().getClass(), null, "darkMode"));
        BufferedImage screen = phone.screenImage();
        Object camera = phone.get("camera");
        int px = (phone.p("x") + Phone.f(camera, "x")) * 11 >> 12;
        int groundY = ((192 << 8) + Phone.f(camera, "y")) * 11 >> 12;
        // The lit ground under the player (tile 62), unlit ground at tile 59, the player's body.
        assertEquals(0xc0a070, screen.getRGB(px, groundY + 3) & 0xffffff);
        assertEquals(0, screen.getRGB(px - 33, groundY + 3) & 0xffffff);
        assertEquals(0x3060c0, screen.getRGB(px, groundY - 8) & 0xffffff);
        phone.moveTo(90 * 16).frames(6);
        assertFalse((Boolean)Phone.get(phone.player().getClass(), null, "darkMode"));
    }

    @Test
    public void deathShowsTheBannerAndRetryRestoresTheCheckpoint()
    {
        Phone phone = Phone.play(0).noHints();
        phone.moveTo(14 * 16).moveTo(24 * 16);
        Object enemy = downFirstEnemy(phone);
        phone.moveTo(45 * 16);
        int saved = phone.vars()[43];
        phone.moveTo(40 * 16);
        Object second = phone.objects(19211).get(1);
        phone.setPlayer("health", 5);
        phone.moveTo((Phone.f(second, "x") >> 8) - 80);
        phone.await("death", () -> phone.p("state") == 2);
        phone.await("the banner", () -> phone.i("endingPhase") == 1);
        phone.tap(Phone.LEFT_SOFT);
        phone.await("the retry", () -> phone.i("endingPhase") == 0 && phone.p("state") == 1);
        assertEquals(1, phone.i("mistakes"));
        assertEquals((45 * 16 + 7) << 8, phone.p("x"));
        assertEquals(saved == 0 ? 0 : 20, phone.vars()[43]);
        assertEquals(3, Phone.f(phone.objects(19211).get(0), "state"));
        assertEquals(1, phone.i("shotsHit"));
        assertEquals(1, phone.i("bonusEarned"));
        assertEquals(4, phone.i("totalCountA") + phone.i("totalCountB"));
        assertEquals(0, phone.objects(1040).stream().filter(p -> Phone.f(p, "x") >> 12 == 24).count());
        assertFalse(phone.objects(19211).contains(enemy));

        phone.setPlayer("health", 0);
        phone.await("the banner", () -> phone.i("endingPhase") == 1);
        phone.tap(Phone.RIGHT_SOFT);
        phone.await("the quit question", () -> phone.i("screenState") == 17 && phone.i("currentMenu") == 4);
    }

    @Test
    public void exitEndsTheLevelWithResultsThenTheNextLevelAndRecordsSurvive()
    {
        Phone phone = Phone.play(0).noHints();
        phone.moveTo(14 * 16).moveTo(122 * 16);
        assertEquals(1, phone.i("bonusEarned"));
        phone.keys.keyPressed(Phone.RIGHT);
        phone.await("the bars to close", () -> phone.b("inTransition") && phone.i("transitionIndex") == -1);
        phone.keys.keyReleased(Phone.RIGHT);
        phone.await("the results page", () -> phone.i("screenState") == 19);
        assertTrue(phone.b("newRecord"));
        assertTrue(((int[])phone.get("scoreByLevel"))[0] > 0);
        int score = ((int[])phone.get("scoreByLevel"))[0];
        phone.tap('5');
        phone.await("level 1 loading", () -> phone.i("screenState") == 15 && phone.i("currentLevel") == 1);
        Phone again = Phone.start(true).toMainMenu(Phone.RIGHT_SOFT);
        assertEquals(score, ((int[])again.get("scoreByLevel"))[0]);
        assertEquals(2, again.i("unlockedLevels"));
    }

    @Test
    public void finishingTheLastLevelCompletesTheGameAndUnlocksADifficulty()
    {
        Phone phone = Phone.play(6).noHints();
        assertEquals(0, phone.i("maxDifficulty"));
        phone.moveTo(122 * 16);
        phone.keys.keyPressed(Phone.RIGHT);
        phone.await("the results page", () -> phone.i("screenState") == 19);
        phone.keys.keyReleased(Phone.RIGHT);
        phone.tap('5');
        phone.await("the game-complete message", () -> phone.i("screenState") == 21);
        assertEquals(1, phone.i("maxDifficulty"));
        phone.tap('5');
        phone.await("the promotion page", () -> phone.i("screenState") == 42);
        phone.tap(Phone.RIGHT_SOFT);
        phone.await("the main menu", () -> phone.i("screenState") == 6 && phone.i("currentMenu") == 0);
        phone.call("updateLockFlags");
        assertEquals(0, ((int[][])phone.get("menuTable"))[9][2] & 0x10000);
    }
}
