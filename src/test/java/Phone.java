import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The built suite running in MicroEmulator, headless: the emulator's MIDlet class loader loads it,
 * its own thread runs the frames, keys go in through the display, and the game's state is read
 * back from the canvas class of that loader.
 */
public final class Phone
{
    public static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;

    static Common emulator;
    static final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    static Phone current;

    public Canvas canvas;
    public Class<?> game;
    /** The game's display, which takes its key events. */
    public DisplayAccess keys;

    static final EmulatorContext context = new EmulatorContext()
    {
        final InputMethod inputMethod = new J2SEInputMethod();
        final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return screen; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
        public boolean platformRequest(String url) { return false; }
    };

    /** A fresh start of the game with an empty record store. */
    public static Phone start()
    {
        reset();
        return start(true);
    }

    /** Ends the running game and empties the record store. */
    public static synchronized void reset()
    {
        if(current != null)
            current.quit();
        current = null;
        if(emulator == null)
        {
            emulator = new Common(context);
            List<String> params = new ArrayList<>();
            for(String p : new String[] {"--rms", "memory", "--device", "phone/device.xml", new File(System.getProperty("suite.jar")).getAbsolutePath()})
                params.add(p);
            emulator.initParams(params, new DeviceEntry("Default", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        for(String name : listStores())
            try { RecordStore.deleteRecordStore(name); } catch(Exception e) { throw new AssertionError(e); }
    }

    /** Ends the running game (through its own exit path) and starts the suite again, records kept. */
    public static synchronized Phone start(boolean keepRecords)
    {
        if(!keepRecords)
            reset();
        if(current != null)
            current.quit();
        emulator.initMIDlet(true);
        Phone phone = new Phone();
        phone.await("the game canvas", () -> {
            Displayable d = display() == null ? null : display().getCurrent();
            if(d == null || !d.getClass().getName().equals("BinaryReader"))
                return false;
            phone.canvas = (Canvas)d;
            phone.game = d.getClass();
            phone.keys = display();
            return true;
        });
        current = phone;
        return phone;
    }

    static String[] listStores()
    {
        String[] names = emulator == null ? null : MIDletBridge.getRecordStoreManager().listRecordStores();
        return names == null ? new String[0] : names;
    }

    static DisplayAccess display()
    {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    /** Waits through the title and loading pages to the sound question, and answers it. */
    public Phone toSoundQuestion()
    {
        // initGame runs on the game's own thread: it has returned once initialized is set.
        await("the sound question", () -> i("screenState") == 6 && i("currentMenu") == 6 && (Boolean)get(game, canvas, "initialized"));
        return this;
    }

    /** Answers the sound question with the given key, and waits for the title prompt. */
    public Phone answerSound(int soundKey)
    {
        toSoundQuestion();
        // The first key after the start can come before the phone hands the screen over; it is
        // pressed again then, as a player would.
        for(int tries = 0; tries < 5 && i("currentMenu") == 6; tries++)
            tap(soundKey).frames(5);
        return await("the title prompt", () -> i("currentMenu") == 10 && i("inputLockFrames") == 0);
    }

    /** From the start to the main menu: sound question answered with the given key, then '5'. */
    public Phone toMainMenu(int soundKey)
    {
        answerSound(soundKey);
        tap('5');
        await("the main menu", () -> i("currentMenu") == 0 && i("screenState") == 6);
        return this;
    }

    void quit()
    {
        await("the game's start-up", () -> (Boolean)get(game, canvas, "initialized"));
        awaitEnd(true);
    }

    /**
     * The MIDlet has ended: it left the screen, or it stopped its frames with screenState 0.
     * With force, this ends it through screenState 0, set again while a step that was running
     * changes the state.
     */
    public void awaitEnd(boolean force)
    {
        await("the game to end", () -> {
            if(keys.getCurrent() != canvas)
                return true;
            int count = i("paintCount");
            try { Thread.sleep(300); } catch(InterruptedException e) { throw new AssertionError(e); }
            if(i("screenState") == 0 && i("paintCount") == count)
                return true;
            if(force)
                set("screenState", 0);
            return false;
        });
    }

    /** Presses and releases a key once the game takes keys, then lets a few frames pass. */
    public Phone tap(int key)
    {
        // Read between frames: a frame can switch screens before it locks input.
        await("input to open", () -> !b("painting") && i("inputLockFrames") == 0 && i("actionDelay") == 0);
        keys.keyPressed(key);
        frames(2);
        keys.keyReleased(key);
        frames(3);
        return this;
    }

    public Phone hold(int key, int frames)
    {
        await("input to open", () -> !b("painting") && i("inputLockFrames") == 0);
        keys.keyPressed(key);
        frames(frames);
        keys.keyReleased(key);
        return this;
    }

    public Phone frames(int n)
    {
        int start = i("paintCount");
        await(n + " frames", () -> i("paintCount") >= start + n || keys.getCurrent() != canvas || i("screenState") == 0);
        return this;
    }

    public Phone await(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 30000;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + (game == null ? "" : " in state "
                        + i("screenState") + ", tick " + i("stateTicks") + ", menu " + i("currentMenu")));
            try { Thread.sleep(5); } catch(InterruptedException e) { throw new AssertionError(e); }
        }
        return this;
    }

    /** The last frame the phone showed. */
    public java.awt.image.BufferedImage screenImage()
    {
        return (java.awt.image.BufferedImage)((J2SEMutableImage)screen.getDisplayImage()).getImage();
    }

    // ---- the game's own state, read from the canvas class ----

    public Object get(String name) { return get(game, null, name); }

    public int i(String name) { return ((Number)get(name)).intValue(); }

    public boolean b(String name) { return (Boolean)get(name); }

    public void set(String name, Object value)
    {
        try { field(game, name).set(null, value); } catch(Exception e) { throw new AssertionError(e); }
    }

    /** A field of an object of the game's classes. */
    public static void set(Class<?> c, Object target, String name, Object value)
    {
        try { field(c, name).set(target, value); } catch(Exception e) { throw new AssertionError(e); }
    }

    /** A field of an object (or a static one with target null) of the given class. */
    public static Object get(Class<?> c, Object target, String name)
    {
        try { return field(c, name).get(target); } catch(Exception e) { throw new AssertionError(e); }
    }

    static Field field(Class<?> c, String name) throws NoSuchFieldException
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a static method of the game, private ones included. */
    public Object call(String name, Object... args) { return call(game, null, name, args); }

    public static Object call(Class<?> c, Object target, String name, Object... args)
    {
        for(Method m : c.getDeclaredMethods())
            if(m.getName().equals(name) && m.getParameterCount() == args.length)
                try
                {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
                catch(java.lang.reflect.InvocationTargetException e) { throw new AssertionError(e.getCause()); }
                catch(Exception e) { throw new AssertionError(e); }
        throw new AssertionError("no method " + name);
    }

    /** The game's string from table t. */
    public String text(int table, int id) { return (String)call("getString", table, id); }

    // ---- play ----

    /** Saved progress as the game writes it: unlocked levels, highest difficulty, music. */
    public static void seedProgress(int unlockedLevels, int maxDifficulty, boolean music)
    {
        byte[] record = new byte[596];
        record[0] = (byte)(music ? 1 : 0);
        record[1] = 1;
        record[2] = (byte)unlockedLevels;
        record[4] = 1;
        record[181] = (byte)maxDifficulty;
        try
        {
            RecordStore store = RecordStore.openRecordStore("XIII2", true);
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        }
        catch(Exception e) { throw new AssertionError(e); }
    }

    /**
     * Starts level L as a player does: level 0 by New game, a later one through Continue with the
     * levels up to it unlocked. On level 0 the opening scene is skipped and the first hint
     * dismissed. Frames then run without the frame delay, so long walks take less time.
     */
    public static Phone play(int level)
    {
        reset();
        if(level > 0)
            seedProgress(level + 1, 0, false);
        Phone phone = start(true).toMainMenu(RIGHT_SOFT);
        if(level > 0)
        {
            phone.tap('5');
            phone.await("the level list", () -> phone.i("screenState") == 12);
            while(phone.i("levelCursor") != level)
                phone.tap(DOWN);
        } else
        {
            phone.tap('5');
            phone.await("the difficulty list", () -> phone.i("currentMenu") == 9);
        }
        phone.tap('5');
        phone.enterPlay();
        if(level == 0)
        {
            phone.tap(RIGHT_SOFT);
            phone.await("the opening to end", () -> !phone.b("inTransition"));
            phone.await("the first hint", () -> phone.i("tutorialMessage") == 1);
            phone.tap('5');
        }
        return phone;
    }

    /** Through the loading and intro page into play. */
    public Phone enterPlay()
    {
        // The page takes keys once its loading step has finished (loadWaiting).
        await("the intro page", () -> i("screenState") == 29 && b("loadWaiting"));
        tap('5');
        await("play", () -> i("screenState") == 16 && i("inputLockFrames") == 0);
        return this;
    }

    /** Takes the hints of levels 0 and 1 as passed, for checks that are not about them. */
    public Phone noHints()
    {
        set("tutorialStep", 4);
        set("tutorialMessage", -1);
        return this;
    }

    public Phone fast()
    {
        set("frameDelay", 0);
        return this;
    }

    public Object player() { return get("player"); }

    /** A field of the player. */
    public int p(String name) { return ((Number)get(player().getClass(), player(), name)).intValue(); }

    public int[] vars() { return (int[])get(player().getClass(), player(), "vars"); }

    public void setPlayer(String name, int value)
    {
        try { field(player().getClass(), name).set(player(), value); } catch(Exception e) { throw new AssertionError(e); }
    }

    /** The level's objects of a type, in list order. */
    public List<Object> objects(int type)
    {
        List<Object> found = new ArrayList<>();
        Object[] all = (Object[])get("allObjects");
        for(int k = 0; k < i("objectCount"); k++)
            if(((Number)get(all[k].getClass(), all[k], "type")).intValue() == type)
                found.add(all[k]);
        return found;
    }

    public static int f(Object object, String name) { return ((Number)get(object.getClass(), object, name)).intValue(); }

    /** Puts the player at a map position in whole units, standing. */
    public Phone moveTo(int unitsX)
    {
        setPlayer("x", unitsX << 8);
        setPlayer("speedY", 0);
        return frames(3);
    }
}
