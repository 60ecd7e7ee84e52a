/*
 * Checks level-0 play rules against the live game: effects applied by number, damage and death,
 * weapon cycling with ammo, collision with the level map, animation timing, view ranges and the
 * random source. Body checks build actors with the player's class constructor and step them by
 * calling clipMotion and update directly. The game stays paused during each check, so only these
 * direct calls move those actors. Tests that change the player or global fields restore them,
 * because every test shares one running level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules play rests on, checked in level 0 while the game is paused: effects, damage, weapons,
 * tiles, animations and ranges. Checks on a body use a script actor, which no list holds.
 */
public class PlayRulesTest
{

    static Phone phone;
    /**
     * The player's class. Its four-int constructor and its methods build and drive the free actors
     * used below.
     */
    static Class<?> objects;

    @BeforeClass
    public static void startLevel()
    {
        // Level 0 with its hints taken as passed, so no hint message comes between the checks.
        phone = Phone.play(0).noHints();
        objects = phone.player().getClass();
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

    /**
     * The fourth constructor argument is always 0 here.
     */
    static Object actor(int kind, int unitsX, int unitsY) throws Exception
    {
        Constructor<?> c = objects.getConstructor(int.class, int.class, int.class, int.class);
        return c.newInstance(kind, unitsX, unitsY, 0);
    }

    static Object call(Object target, String name, Object... args)
    {
        return Phone.call(objects, target, name, args);
    }

    static boolean statics(String name)
    {
        return (Boolean)Phone.get(objects, null, name);
    }

    @Test
    public void effectsDispatchByNumber()
    {
        phone.setPlayer("health", 100);
        // Effect 241 takes its argument off the player's health and plays animation 34, so 100
        // becomes 90. From 5, the same hit of 10 leaves 1, and a hit of 100 then brings health to
        // 0.
        phone.call("applyEffect", 241, 10);
        assertEquals(90, phone.p("health"));
        assertEquals(34, phone.p("anim"));
        phone.setPlayer("health", 5);
        phone.call("applyEffect", 241, 10);
        assertEquals(1, phone.p("health"));
        phone.call("applyEffect", 241, 100);
        assertEquals(0, phone.p("health"));
        phone.setPlayer("health", 100);

        // Effect 248 locks the camera and takes its argument as focusTimer; an argument of 0
        // unlocks it.
        phone.call("applyEffect", 248, 30);
        assertTrue(phone.b("cameraLocked"));
        assertEquals(30, phone.i("focusTimer"));
        phone.call("applyEffect", 248, 0);
        assertFalse(phone.b("cameraLocked"));
        // With vars[16] set, effect 247 leaves focusTimer untouched at -1.
        phone.vars()[16] = 1;
        phone.set("focusTimer", -1);
        phone.call("applyEffect", 247, 0);
        assertEquals(-1, phone.i("focusTimer"));
        phone.vars()[16] = 0;
        // Effect 254 sets barState to 1. The camera and bar fields are then put back because later
        // tests share the game.
        phone.call("applyEffect", 254, 0);
        assertEquals(1, phone.i("barState"));
        phone.set("cameraLocked", false);
        phone.set("barState", 0);
        phone.set("barSize", 0);

        // Effect 101 sets the state of the first type-65 object to its argument: 1, then back to
        // 0.
        Object door = phone.objects(65).get(0);
        phone.call("applyEffect", 101, 1);
        assertEquals(1, Phone.f(door, "state"));
        phone.call("applyEffect", 101, 0);
        assertEquals(0, Phone.f(door, "state"));
    }

    @Test
    public void hurtWaitsForItsCoolDownAndKillsAtZero() throws Exception
    {
        // A fresh actor with 30 health in state 1 and vars[23] at 4. The first hit of 15 lands and
        // zeroes vars[23], and the second hit of 15 is ignored. Only after vars[57] is cleared
        // does a hit of 20 against 15 health end in state 2 with animation 5.
        Object body = actor(0, 100, 192);
        Phone.set(objects, body, "health", 30);
        Phone.set(objects, body, "state", 1);
        ((int[])Phone.get(objects, body, "vars"))[23] = 4;
        call(body, "hurt", 15);
        assertEquals(15, Phone.f(body, "health"));
        assertEquals(0, ((int[])Phone.get(objects, body, "vars"))[23]);
        call(body, "hurt", 15);
        assertEquals(15, Phone.f(body, "health"));
        ((int[])Phone.get(objects, body, "vars"))[57] = 0;
        call(body, "hurt", 20);
        assertEquals(2, Phone.f(body, "state"));
        assertEquals(5, Phone.f(body, "anim"));
    }

    @Test
    public void weaponsChangeAmongThoseOwnedAndNeedAmmo()
    {
        // vars[5] holds the current weapon bit and vars[6] the owned bits. nextWeapon steps 1, 4,
        // 16 and wraps back to 1, passing over bits that are not owned. The copy taken first is
        // written back at the end, since the player is shared.
        int[] vars = phone.vars();
        int[] before = vars.clone();
        vars[6] = 1 | 4 | 16;
        vars[5] = 1;
        call(phone.player(), "nextWeapon");
        assertEquals(4, vars[5]);
        call(phone.player(), "nextWeapon");
        assertEquals(16, vars[5]);
        call(phone.player(), "nextWeapon");
        assertEquals(1, vars[5]);
        // Weapon 4 draws on vars[13]. At 0 it adds no type-7 objects; at 2, one shot costs 1 and
        // adds three. Weapon 1 then adds one more while vars[13] stays at 1.
        vars[5] = 4;
        vars[13] = 0;
        int shots = phone.objects(7).size();
        call(phone.player(), "fire", false);
        assertEquals(shots, phone.objects(7).size());
        vars[13] = 2;
        call(phone.player(), "fire", false);
        assertEquals(1, vars[13]);
        assertEquals(shots + 3, phone.objects(7).size());
        vars[5] = 1;
        call(phone.player(), "fire", false);
        assertEquals(shots + 4, phone.objects(7).size());
        System.arraycopy(before, 0, vars, 0, vars.length);
    }

    @Test
    public void bodiesLandOnGroundAndPlatformsAndStopAtWalls() throws Exception
    {
        // Column 17 lies under level 0's first platform run (columns 16 to 19, row 10). At 16
        // units per tile its top is 160 units, which 20 steps of falling from 120 reach and do not
        // pass.
        Object body = actor(0, 17 * 16 + 8, 120);
        for(int i = 0; i < 20; i++)
        {
            call(body, "clipMotion");
            call(body, "update");
        }
        assertEquals(160 << 8, Phone.f(body, "y"));
        // Jumping up through the platform from below is not blocked.
        Phone.set(objects, body, "y", 192 << 8);
        Phone.set(objects, body, "speedY", -3072);
        call(body, "clipMotion");
        assertEquals(-3072 + 512, Phone.f(body, "speedY"));
        // The brick at tile 28 stops a walk.
        Phone.set(objects, body, "x", (28 * 16 - 6) << 8);
        Phone.set(objects, body, "y", 192 << 8);
        Phone.set(objects, body, "speedX", 1280);
        call(body, "clipMotion");
        assertEquals(0, Phone.f(body, "speedX"));
        // 0x11 differs from 1 only by the 0x10 bit, which is the one isLit reports.
        assertTrue((Boolean)call(null, "isLit", 0x11));
        assertFalse((Boolean)call(null, "isLit", 1));
    }

    @Test
    public void animationsTimeTheirFramesAndChain() throws Exception
    {
        Object body = actor(0, 100, 192);
        // In the player sheet Packs writes, animation 5 has regions of 1, 1 and 3 frames, 5 in
        // all. That matches the fifth update being the one that ends it here.
        call(body, "setAnim", 5);
        for(int i = 0; i < 4; i++)
            call(body, "update");
        assertFalse((Boolean)call(body, "isAnimDone"));
        call(body, "update");
        assertTrue((Boolean)call(body, "isAnimDone"));
        // playAction(34, 2, false) holds animation 34 through three updates, and the fourth
        // returns the actor to animation 0.
        call(body, "playAction", 34, 2, false);
        for(int i = 0; i < 3; i++)
            call(body, "update");
        assertEquals(34, Phone.f(body, "anim"));
        call(body, "update");
        assertEquals(0, Phone.f(body, "anim"));
        // Animation 1 loops over two one-frame regions without the one-shot mark, so it never
        // reports done.
        call(body, "setAnim", 1);
        for(int i = 0; i < 5; i++)
        {
            call(body, "update");
            assertFalse((Boolean)call(body, "isAnimDone"));
        }
    }

    @Test
    public void rangesFollowTheCamera() throws Exception
    {
        // The view is 192 units wide; the active box reaches 192 units either side of the player.
        int[] view = (int[])Phone.get(objects, phone.get("camera"), "bounds");
        int x = phone.p("x") >> 8;
        int y = phone.p("y") >> 8;
        // Each case is {actor x in units, expected inRange(4), expected inRange(1)}. An actor 50
        // units inside the view's left edge passes both checks, one 170 units past the player
        // passes only inRange(1), and one 400 units past passes neither.
        int[][] cases = {{(view[0] >> 8) + 50, 1, 1}, {x + 170, 0, 1}, {x + 400, 0, 0}};
        for(int[] c : cases)
        {
            Object body = actor(0, c[0], y);
            call(body, "refreshView");
            assertEquals(c[1] == 1, call(body, "inRange", 4));
            assertEquals(c[2] == 1, call(body, "inRange", 1));
        }
    }

    @Test
    public void randomNumbersKeepChanging()
    {
        // The first value is discarded; the three values after it must not all be equal.
        phone.call("nextRandom");
        java.util.Set<Object> values = new java.util.HashSet<>();
        for(int i = 0; i < 3; i++)
            values.add(phone.call("nextRandom"));
        assertTrue(values.size() > 1);
    }
}
