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

    /** Text in the results page's highlight colour on the row band from y down. */
    static boolean drawn(BufferedImage screen, int y)
    {
        for(int row = y; row < y + 7; row++)
            for(int x = 0; x < 132; x++)
                if((screen.getRGB(x, row) & 0xffffff) == 0xffd040)
                    return true;
        return false;
    }

    /** The level's first enemy (level 0: patrolling near tile 30), brought down with the pistol. */
    static Object downFirstEnemy(Phone phone)
    {
        Object enemy = phone.objects(19211).get(0);
        phone.moveTo((Phone.f(enemy, "x") >> 8) - 60);
        return downEnemy(phone, enemy);
    }

    /** Turns to the enemy and fires the pistol until it is down. */
    static Object downEnemy(Phone phone, Object enemy)
    {
        phone.vars()[5] = 1;
        phone.setPlayer("flags", Phone.f(enemy, "x") < phone.p("x") ? phone.p("flags") | 1 : phone.p("flags") & ~1);
        while(Phone.f(enemy, "state") < 2)
        {
            phone.setPlayer("health", 100);
            phone.tap('5');
        }
        phone.await("the enemy down", () -> Phone.f(enemy, "state") == 3);
        return enemy;
    }

    /** Walks right from where the player stands into a camera lock. */
    static void walkIntoTheLock(Phone phone)
    {
        phone.keys.keyPressed(Phone.RIGHT);
        phone.await("the lock", () -> phone.b("cameraLocked"));
        phone.keys.keyReleased(Phone.RIGHT);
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
        int enemies = phone.i("enemiesAlive") + phone.i("enemiesDowned");
        downFirstEnemy(phone);
        phone.frames(20);
        assertEquals(3, Phone.f(enemy, "state"));
        assertEquals(1, phone.i("shotsHit"));
        assertEquals(1, phone.i("enemiesDowned"));
        assertEquals(enemies, phone.i("enemiesAlive") + phone.i("enemiesDowned"));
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
        assertTrue(phone.b("cameraLocked"));
        phone.await("the bars", () -> phone.i("barState") == 2);
        phone.await("the lock to end", () -> phone.i("barState") == 0 && !phone.b("cameraLocked"));
        // Shots stop at the closed door at tile 104; once the switch opens it they reach the enemy
        // behind it.
        Object door = phone.objects(65).get(0);
        Object behind = phone.objects(19211).get(3);
        int health = Phone.f(behind, "health");
        phone.moveTo(100 * 16);
        phone.setPlayer("flags", phone.p("flags") & ~1);
        for(int i = 0; i < 3; i++)
        {
            phone.setPlayer("health", 100);
            phone.tap('5');
        }
        phone.frames(10);
        assertEquals(0, Phone.f(door, "state"));
        assertEquals(health, Phone.f(behind, "health"));
        phone.setPlayer("health", 100);
        phone.moveTo(98 * 16).frames(3);
        assertEquals(1, Phone.f(door, "state"));
        phone.moveTo(100 * 16);
        downEnemy(phone, behind);
        phone.hold(Phone.RIGHT, 30);
        assertTrue(phone.p("x") > 105 * 16 << 8);

        // On level 6 a timed camera lock (effect 247) opens the gate at tile 95, then lets go.
        Phone six = Phone.play(6).noHints();
        Object gate = six.objects(17474).get(0);
        six.moveTo(88 * 16);
        walkIntoTheLock(six);
        assertEquals(1, Phone.f(gate, "state"));
        six.await("the bars", () -> six.i("barState") == 2);
        six.await("the lock to end", () -> six.i("barState") == 0 && !six.b("cameraLocked"));
        six.setPlayer("health", 100);
        six.hold('3', 30);
        assertTrue(six.p("x") > 96 * 16 << 8);
    }

    @Test
    public void anUntimedCameraLockHoldsWhileAnEnemyInViewFightsAndOpensAfter()
    {
        // Level 2: walked into at tile 60 with the enemy of tile 55 in view.
        Phone phone = Phone.play(2).noHints();
        Object enemy = phone.objects(19211).get(1);
        phone.moveTo(54 * 16);
        walkIntoTheLock(phone);
        phone.await("the bars", () -> phone.i("barState") == 2);
        phone.frames(20);
        assertTrue(phone.b("cameraLocked"));
        downEnemy(phone, enemy);
        phone.await("the lock to end", () -> phone.i("barState") == 0 && !phone.b("cameraLocked"));

        // Level 4: with that enemy down first, the lock still closes its bars before it opens; an
        // enemy that fought in view before a death and retry does not hold it.
        Phone four = Phone.play(4).noHints();
        four.moveTo(33 * 16).setPlayer("health", 0);
        four.await("the banner", () -> four.i("endingPhase") == 1);
        four.tap(Phone.LEFT_SOFT);
        four.await("the retry", () -> four.i("endingPhase") == 0 && four.p("state") == 1);
        four.moveTo(50 * 16);
        downEnemy(four, four.objects(19211).get(1));
        four.moveTo(56 * 16);
        walkIntoTheLock(four);
        four.await("the bars", () -> four.i("barState") == 2);
        four.await("the lock to end", () -> four.i("barState") == 0 && !four.b("cameraLocked"));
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
        // Weapon 16 with ammo, owned at the checkpoint.
        phone.vars()[6] |= 16;
        phone.vars()[35] = 5;
        phone.moveTo(14 * 16).moveTo(24 * 16);
        Object enemy = downFirstEnemy(phone);
        phone.moveTo(45 * 16);
        phone.moveTo(40 * 16);
        Object second = phone.objects(19211).get(1);
        phone.setPlayer("health", 5);
        phone.moveTo((Phone.f(second, "x") >> 8) - 80);
        phone.await("death", () -> phone.p("state") == 2);
        phone.await("the banner", () -> phone.i("endingPhase") == 1);
        phone.tap(Phone.LEFT_SOFT);
        phone.await("the retry", () -> phone.i("endingPhase") == 0 && phone.p("state") == 1);
        // The level is loaded again, then the checkpoint puts back the player's place, the enemy
        // downed before it (down) and the pickup taken before it (gone).
        assertEquals(1, phone.i("mistakes"));
        assertEquals((45 * 16 + 7) << 8, phone.p("x"));
        Object again = phone.objects(19211).get(0);
        assertEquals(Phone.f(enemy, "id"), Phone.f(again, "id"));
        assertEquals(3, Phone.f(again, "state"));
        assertEquals(0, phone.objects(1040).stream().filter(p -> Phone.f(p, "x") >> 12 == 24).count());
        assertEquals(1, phone.i("bonusEarned"));
        assertEquals(4, phone.i("enemiesAlive") + phone.i("enemiesDowned"));
        assertEquals(60, phone.vars()[35]);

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
        // One bonus item of five, no enemy down, no mistake: 20000 / 5, under 60% of the target, so
        // rank D. "New record!" and the rank blink below the last row.
        assertTrue(phone.b("newRecord"));
        int score = ((int[])phone.get("scoreByLevel"))[0];
        assertEquals(4000, score);
        assertEquals(3, phone.i("rank"));
        phone.await("the record and rank lines", () -> drawn(phone.screenImage(), 108) && drawn(phone.screenImage(), 128));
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
