import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Levels played in the emulator: loading, the opening scene, moving, the HUD, hints, pause, and
 * every level walked to its exit.
 */
public class LevelJobsTest
{

    static final int GROUND = 192 << 8;

    @Test
    public void newGameLoadsTheLevelShowsTheIntroAndPlays()
    {
        Phone phone = Phone.start().toMainMenu(Phone.RIGHT_SOFT);
        phone.tap('5').tap('5');
        phone.await("loading with the bar", () -> phone.i("screenState") == 15 && phone.i("stateTicks") > 10);
        phone.await("the intro page", () -> phone.i("screenState") == 29 && phone.b("loadWaiting"));
        phone.tap(Phone.LEFT_SOFT);
        phone.await("the main menu", () -> phone.i("screenState") == 6 && phone.i("currentMenu") == 0);
        phone.tap('5').tap('5');
        phone.enterPlay();
        assertEquals(0, phone.i("loadedLevel"));
        assertEquals(18954, phone.p("type"));
    }

    @Test
    public void levelZeroOpensWithItsSceneAndTheSkipHandsOverToThePlayer()
    {
        Phone phone = Phone.start().toMainMenu(Phone.RIGHT_SOFT);
        phone.tap('5').tap('5');
        phone.await("the intro page", () -> phone.i("screenState") == 29 && phone.b("loadWaiting"));
        phone.tap('5');
        phone.await("the opening", () -> phone.i("screenState") == 16 && phone.b("inTransition"));
        Object[] actors = (Object[])phone.get("scriptActors");
        assertNotNull(actors[0]);
        assertNotNull(actors[1]);
        int actorX = Phone.f(actors[0], "x");
        int camX = phone.i("scriptCamX");
        phone.await("the bars to open", () -> phone.i("transitionStage") == 0);
        phone.await("the actors to walk and the camera to pan",
                () -> Phone.f(actors[0], "x") != actorX && phone.i("scriptCamX") != camX);
        // Once the enemy falls the scene holds (effect 210): the first '5' only lets it go on.
        phone.await("the hold", () -> phone.b("scriptSkip"));
        int pos = phone.i("scriptPos");
        phone.frames(4);
        assertEquals(pos, phone.i("scriptPos"));
        // Actor 0 was made where the player stands (effect 214) and walked 3 units a frame.
        assertEquals(0, (Phone.f(actors[0], "x") - phone.p("x")) % 768);
        int held = phone.i("scriptCamX");
        phone.tap('5');
        assertTrue(phone.b("inTransition"));
        // Then the camera pans 66 pixels ahead at the pan speed (effects 222 and 121).
        phone.await("the pan ahead", () -> phone.i("scriptCamX") <= held - ((66 << 8) / 11 << 4));
        phone.tap('5');
        phone.await("the scene to end", () -> !phone.b("inTransition"));
        assertEquals(112 << 8, phone.p("x"));
        assertEquals(GROUND, phone.p("y"));
        assertEquals(1, phone.p("state"));
    }

    @Test
    public void playerWalksJumpsCrouchesAndStopsAtTiles()
    {
        Phone phone = Phone.play(0).noHints();
        int x = phone.p("x");
        phone.hold(Phone.RIGHT, 10);
        assertTrue(phone.p("x") > x);
        assertEquals(0, phone.p("flags") & 1);
        phone.hold(Phone.LEFT, 2);
        assertEquals(1, phone.p("flags") & 1);
        phone.frames(4);
        phone.keys.keyPressed(Phone.UP);
        phone.await("a jump", () -> phone.p("y") < GROUND - (20 << 8));
        phone.keys.keyReleased(Phone.UP);
        phone.await("the landing", () -> phone.p("y") == GROUND);
        phone.keys.keyPressed(Phone.DOWN);
        phone.await("a crouch", () -> phone.p("anim") == 2);
        phone.keys.keyReleased(Phone.DOWN);
        // A brick stands at tile 28: walking right stops before it.
        phone.moveTo(26 * 16).hold(Phone.RIGHT, 12);
        assertTrue(phone.p("x") <= (28 * 16 - 5) << 8);
        // Under the platform at tiles 16..19, two tiles up, a jump lands the player on it; walking
        // off its end drops him back to the ground.
        phone.moveTo(17 * 16 + 8).tap(Phone.UP).await("the platform", () -> phone.p("y") == 160 << 8);
        phone.frames(3);
        assertEquals(160 << 8, phone.p("y"));
        phone.hold(Phone.RIGHT, 15).await("the ground", () -> phone.p("y") == GROUND);
        // The map scrolls and the camera stops at the map's edges: walking left to the start, and
        // right up to (not onto) the exit at tile 126. Easing toward a clamped target ends a few pixels
        // from the edge.
        Object camera = phone.get("camera");
        phone.moveTo(200).hold(Phone.LEFT, 38);
        assertTrue(Phone.f(camera, "x") <= 0 && Phone.f(camera, "x") > -2048);
        phone.moveTo(1880).hold(Phone.RIGHT, 5).moveTo(1880).hold(Phone.RIGHT, 22);
        int limit = ((((-(2080 - 192 << 8)) * 11 >> 4) & ~0xff) << 4) / 11;
        assertTrue(Phone.f(camera, "x") >= limit && Phone.f(camera, "x") < limit + 2048);
        assertNotNull(phone.get("auxMapTiles"));
    }

    @Test
    public void levelOneFramesTheCameraHigherPastX895()
    {
        Phone phone = Phone.play(1).noHints();
        phone.noHints();
        phone.moveTo(1100).frames(20);
        assertEquals(-phone.p("y") + 28160, phone.i("cameraOffsetY"));
        phone.moveTo(300).frames(20);
        assertEquals(-phone.p("y") + 37632, phone.i("cameraOffsetY"));
    }

    @Test
    public void hudShowsWeaponAmmoAndHealth()
    {
        Phone phone = Phone.play(0).noHints();
        phone.frames(3);
        BufferedImage screen = phone.screenImage();
        assertEquals(0x0fd800, screen.getRGB(12, 163) & 0xffffff);
        assertEquals(0xffffff, screen.getRGB(96, 160) & 0xffffff);
        // The pistol's one infinity glyph, then weapon 2's two-digit ammo count after its pickup at
        // tile 24.
        assertEquals(0xffffff, screen.getRGB(118, 166) & 0xffffff);
        assertEquals(0, screen.getRGB(123, 166) & 0xffffff);
        phone.moveTo(24 * 16).frames(3);
        assertEquals(2, phone.vars()[5]);
        assertEquals(20, phone.vars()[43]);
        assertEquals(0xffffff, phone.screenImage().getRGB(123, 166) & 0xffffff);
    }

    @Test
    public void hintsFreezePlayUntilDismissed()
    {
        Phone phone = Phone.play(0);
        assertEquals(-1, phone.i("tutorialMessage"));
        phone.moveTo(470);
        phone.await("the second hint", () -> phone.i("tutorialMessage") == 2);
        int x = phone.p("x");
        phone.hold(Phone.RIGHT, 5);
        assertEquals(x, phone.p("x"));
        phone.tap('5');
        assertEquals(-1, phone.i("tutorialMessage"));
        phone.hold(Phone.RIGHT, 5);
        assertTrue(phone.p("x") > x);

        Phone one = Phone.play(1);
        one.await("level 1's hint", () -> one.i("tutorialMessage") == 1);
    }

    @Test
    public void pauseMenuResumesRestartsQuitsAndOpensWhenThePhoneTakesTheScreen()
    {
        Phone phone = Phone.play(0).noHints();
        phone.tap(Phone.LEFT_SOFT);
        phone.await("the pause menu", () -> phone.i("screenState") == 17 && phone.i("currentMenu") == 3);
        phone.tap('5');
        phone.await("play", () -> phone.i("screenState") == 16);
        phone.moveTo(700);
        Phone.call(phone.game, phone.canvas, "hideNotify");
        Phone.call(phone.game, phone.canvas, "showNotify");
        phone.await("the pause menu", () -> phone.i("screenState") == 17);
        phone.tap(Phone.DOWN).tap('5');
        phone.await("options", () -> phone.i("currentMenu") == 2);
        phone.tap(Phone.RIGHT_SOFT).tap(Phone.DOWN).tap('5');
        phone.await("help", () -> phone.i("screenState") == 9);
        phone.tap(Phone.RIGHT_SOFT);
        phone.await("the pause menu", () -> phone.i("screenState") == 17);
        phone.tap(Phone.DOWN).tap('5');
        phone.await("the restart question", () -> phone.i("currentMenu") == 11);
        phone.tap(Phone.UP).tap('5');
        phone.await("the level again", () -> phone.i("screenState") == 16 && phone.p("x") < 100 << 8);
        phone.tap(Phone.LEFT_SOFT).tap(Phone.UP).tap(Phone.UP).tap('5');
        phone.await("the quit question", () -> phone.i("currentMenu") == 4);
        phone.tap(Phone.UP).tap('5');
        phone.await("the main menu, reloaded", () -> phone.i("screenState") == 6 && phone.i("currentMenu") == 0
                && phone.get("menuSprite") != null);
        phone.tap('5').tap('5').enterPlay();
        phone.tap(Phone.LEFT_SOFT).tap(Phone.UP).tap('5');
        phone.await("the exit question", () -> phone.i("currentMenu") == 5);
        phone.tap(Phone.UP).tap('5');
        phone.awaitEnd(false);
    }

    @Test
    public void everyLevelIsWalkedToItsExitAndEnds()
    {
        for(int level = 0; level < 7; level++)
        {
            Phone phone = Phone.play(level).noHints().fast();
            phone.noHints();
            long end = System.currentTimeMillis() + 90000;
            boolean stuck = false;
            int exitX = Phone.f(phone.objects(104).get(0), "x");
            while(phone.i("screenState") == 16)
            {
                assertTrue("level " + level + " walked only to " + (phone.p("x") >> 8) + (phone.b("cameraLocked") ? " in a camera lock" : ""),
                        System.currentTimeMillis() < end);
                // Enemies may not end the walk: the hurt cool-down stays on.
                phone.vars()[57] = 1 << 30;
                // The enemies that fight in view.
                Object target = null;
                for(String name : new String[] {"primaryTarget", "secondaryTarget"})
                {
                    Object fighting = phone.get(phone.player().getClass(), null, name);
                    if((Boolean)Phone.call(phone.player().getClass(), null, "fightsInView", fighting))
                        target = fighting;
                }
                // An enemy within its strike reach (14 units) is walked past first: a shot starts 8
                // units ahead and passes over an enemy standing closer, and turning takes a step.
                if(target != null && Math.abs(Phone.f(target, "x") - phone.p("x")) >= 14 << 8
                        && (phone.b("cameraLocked") || phone.p("x") > 110 * 16 << 8))
                {
                    // A camera lock holds the player, and the exit waits, until the enemies in view
                    // are down: turn to the enemy and fire the pistol, which never runs out, at the
                    // phone's own pace, so that turning is one step and not a walk to the next wall.
                    while(phone.vars()[5] != 1)
                        phone.tap('0');
                    phone.set("frameDelay", 1);
                    boolean left = Phone.f(target, "x") < phone.p("x");
                    if(left != ((phone.p("flags") & 1) != 0))
                        phone.hold(left ? Phone.LEFT : Phone.RIGHT, 1);
                    phone.tap('5').fast();
                    continue;
                }
                // Walks on the ground, past the switches, toward the exit (back to it when an enemy
                // held it shut as the player passed), and jumps only where a brick stops it: one jump,
                // at the phone's own pace, walked on through the air to the landing. A held jump hops
                // again on each landing, up the platforms and over the switches below them.
                int x = phone.p("x");
                boolean back = x > exitX;
                int walk = back ? '4' : '6';
                if(stuck)
                {
                    phone.set("frameDelay", 1);
                    phone.hold(back ? '1' : '3', 1).fast().keys.keyPressed(walk);
                    phone.await("the landing", () -> phone.i("screenState") != 16
                            || (Boolean)Phone.get(phone.player().getClass(), phone.player(), "onGround"));
                    phone.keys.keyReleased(walk);
                } else
                    phone.hold(walk, 5);
                stuck = phone.i("screenState") == 16 && phone.p("x") == x;
            }
            final int walked = level;
            phone.await("level " + walked + "'s results page", () -> phone.i("screenState") == 19);
        }
    }
}
