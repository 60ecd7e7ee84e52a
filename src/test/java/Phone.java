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
    public static Phone start() { return start(false); }

    /** Ends the running game (through its own exit path) and starts the suite again. */
    public static synchronized Phone start(boolean keepRecords)
    {
        if(current != null)
            current.quit();
        if(!keepRecords)
            for(String name : listStores())
                try { RecordStore.deleteRecordStore(name); } catch(Exception e) { throw new AssertionError(e); }
        if(emulator == null)
        {
            emulator = new Common(context);
            List<String> params = new ArrayList<>();
            for(String p : new String[] {"--rms", "memory", "--device", "phone/device.xml", new File(System.getProperty("suite.jar")).getAbsolutePath()})
                params.add(p);
            emulator.initParams(params, new DeviceEntry("Default", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        emulator.initMIDlet(true);
        Phone phone = new Phone();
        phone.await("the game canvas", () -> {
            Displayable d = display() == null ? null : display().getCurrent();
            if(d == null || !d.getClass().getName().equals("BinaryReader"))
                return false;
            phone.canvas = (Canvas)d;
            phone.game = d.getClass();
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
        await("the sound question", () -> i("screenState") == 6 && i("currentMenu") == 6);
        return this;
    }

    /** From the start to the main menu: sound question answered with the given key, then '5'. */
    public Phone toMainMenu(int soundKey)
    {
        toSoundQuestion();
        tap(soundKey);
        await("the title prompt", () -> i("currentMenu") == 10 && i("inputLockFrames") == 0);
        tap('5');
        await("the main menu", () -> i("currentMenu") == 0 && i("screenState") == 6);
        return this;
    }

    void quit()
    {
        if(display() != null && display().getCurrent() == canvas && i("screenState") != 0)
        {
            set("screenState", 0);
            await("the game to end", () -> display() == null || display().getCurrent() != canvas);
        }
    }

    /** Presses and releases a key once the game takes keys, then lets a few frames pass. */
    public Phone tap(int key)
    {
        await("input to open", () -> i("inputLockFrames") == 0 && i("actionDelay") == 0);
        display().keyPressed(key);
        frames(2);
        display().keyReleased(key);
        frames(3);
        return this;
    }

    public Phone hold(int key, int frames)
    {
        await("input to open", () -> i("inputLockFrames") == 0);
        display().keyPressed(key);
        frames(frames);
        display().keyReleased(key);
        return this;
    }

    public Phone frames(int n)
    {
        int start = i("paintCount");
        await(n + " frames", () -> i("paintCount") >= start + n || display() == null || display().getCurrent() != canvas);
        return this;
    }

    public Phone await(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 30000;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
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

    public Class<?> type(String name)
    {
        try { return Class.forName(name, true, game.getClassLoader()); } catch(Exception e) { throw new AssertionError(e); }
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
}
