/*
 * Runs a whole game on one MIDP Canvas whose state is almost all static. The constructor starts a
 * thread on run(). That method initializes once, then on each pass repaints synchronously, may pad
 * the frame, and queues Gloft13_2.loopTask with callSerially until screenState becomes 0. paint()
 * turns the key bits set by the key callbacks into per-frame edges and dispatches on screenState
 * to the menu, loading, gameplay, cutscene and results screens; these change screenState
 * themselves and use a small stack to return. Assets come from packed resource files, which must
 * be opened with loadResource before readResource and closed after, and progress is kept in a
 * record store.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Both the Canvas that receives paint and key callbacks and the Runnable started by the
 * constructor. Apart from initialized, every field is static, so the static helpers and the
 * instance callbacks share one set of state.
 */
public final class BinaryReader extends Canvas implements Runnable
{

    /**
     * Makes this canvas current on the MIDlet's display and starts a thread on run(), so the first
     * pass, with its slow asset loading, does not run on the constructor's caller.
     */
    public BinaryReader()
    {
        Display display = Display.getDisplay(Gloft13_2.instance);
        display.setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Stops the active player before giving up the display with setCurrent(null); static state is
     * left as it is.
     */
    public static void shutdown()
    {
        stopSound();
        Display display = Display.getDisplay(Gloft13_2.instance);
        display.setCurrent(null);
    }

    /**
     * Platform callback when the canvas is hidden. paused makes paint return at once, the active
     * sound is stopped, -1 in redrawFlags and hudFlags asks every screen part to be redrawn on
     * return, and keys are locked for one pass. Menus move their selection to entry 2 or 1. Live
     * play with no ending banner is switched to the pause menu (menu 3) with the play state
     * pushed, so the game comes back paused.
     */
    public final void hideNotify()
    {
        paused = true;
        stopSound();
        redrawFlags = -1;
        hudFlags = -1;
        setInputLock(1);
        switch(screenState)
        {
        case 6:
        case 17:
            if(currentMenu != 5 && currentMenu != 4)
            {
                // 0x30000 is the union of the hidden (0x20000) and locked (0x10000) bits that
                // setMenu reads; if entry 1 is either, entry 2 is chosen instead. Menus 4 and 5
                // always take entry 2.
                if((currentMenuItems[1] & 0x30000) != 0)
                {
                    selectedItem = 2;
                    return;
                }
                selectedItem = 1;
                break;
            }
            selectedItem = 2;
            return;

        case 16:
            // While the ending banner is up (endingPhase != 0) the state is left alone, and
            // runGameFrame keeps handling its two soft keys.
            if(endingPhase != 0)
                return;
            pushState();
            previousState = screenState;
            screenState = 17;
            setMenu(3, 1);
            return;
        default:
            break;
        }
    }

    /**
     * Only clears paused; the redraw flags set in hideNotify make the next frames repaint
     * everything.
     */
    public final void showNotify()
    {
        paused = false;
    }

    /**
     * Repaints synchronously frames + 1 times and busy-waits at least delay ms after each.
     * frameCount starts at -1, so waitFrames(40, 100) draws 41 frames over about 4.1 s. While
     * paused it spins without counting, so the wait lasts until the canvas is shown again. The
     * dtMs >= 0 test ends a wait early if the clock goes backwards.
     */
    private void waitFrames(int frames, int delay)
    {
        long lastMs = System.currentTimeMillis();
        long frameCount = -1L;
        while(frameCount < frames)
        {
            Thread.yield();
            if(paused)
                continue;
            repaintNow();
            frameCount += 1L;
            long dtMs;
            do
            {
                Thread.yield();
            } while((dtMs = System.currentTimeMillis() - lastMs) < delay && dtMs >= 0L);
            lastMs = System.currentTimeMillis();
        }
    }

    /**
     * One pass of the main loop. The first pass also does GraphicsEngine setup, guarded by the
     * static mainInitDone, and the blocking initGame, guarded by the per-instance initialized;
     * initGame draws its own frames. Every pass with a live state repaints once and queues
     * Gloft13_2.loopTask on the display's serial queue. Once screenState is 0, progress is saved
     * and the MIDlet is destroyed instead of queueing.
     */
    public final void run()
    {
        if(!mainInitDone)
        {
            GraphicsEngine.init(Gloft13_2.instance);
            mainInitDone = true;
        }
        if(!initialized)
        {
            Thread.yield();
            initGame();
            initialized = true;
        }
        // menuTicks counts selected-row draws in drawMenu and pause-menu frames; it is reset at
        // the start of each pass.
        menuTicks = 0;
        if(screenState != 0)
        {
            // The input lock counts down by one per pass. keyPressed and keyRepeated ignore keys
            // until it reaches 0, so setInputLock(2) swallows keys for two passes.
            if(inputLockFrames > 0)
                inputLockFrames--;
            long startMs = System.currentTimeMillis();
            repaintNow();
            // Only runGameFrame sets waitForFrame, so only gameplay passes are padded. The loop
            // spins until frameDelay * 1000 / 6 ms have passed since startMs, repaint time
            // included. With frameDelay 1 that is 166 ms, about six gameplay frames a second.
            if(waitForFrame)
            {
                long dtMs;
                do
                {
                    dtMs = System.currentTimeMillis() - startMs;
                    Thread.yield();
                } while(dtMs >= 0L && dtMs < frameDelay * 1000 / 6);
                waitForFrame = false;
            }
            // A quit request from GraphicsEngine becomes state 0, which the check below handles in
            // this same pass.
            if(GraphicsEngine.quitRequest != null)
                screenState = 0;
            Display display = Display.getDisplay(Gloft13_2.instance);
            display.callSerially(Gloft13_2.loopTask);
        }
        if(screenState == 0)
        {
            // Progress is written before destroyApp, so records survive a quit from any screen.
            persistProgress(true);
            Gloft13_2.instance.destroyApp(true);
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so each caller knows the frame for
     * the current state has been drawn before it goes on. This is what lets the loading code move
     * the progress bar between blocking steps.
     */
    private void repaintNow()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Frame entry point for all screens. The painting flag drops re-entrant calls. Edge detection
     * happens first so every state handler sees the same pressedKeys, and key cleanup happens
     * after the handler so releases are not lost. currentGraphics is valid only during this call
     * and is nulled at the end, so handlers must not keep it.
     */
    public final void paint(Graphics g)
    {
        if(painting)
            return;
        painting = true;
        // pressedKeys holds the bits that are held now but were not held at the previous paint.
        // Example: prevKeys 0x20 and heldKeys 0x24 give pressedKeys 0x04, so holding a key acts
        // only once.
        pressedKeys = ~prevKeys & heldKeys;
        prevKeys = heldKeys;
        // Keys are still copied to prevKeys while paused, so a key held across the pause is not
        // reported as a new press afterwards.
        if(paused)
        {
            painting = false;
            return;
        }
        currentGraphics = g;
        // 132 x 176 is the screen area that every screen in this class draws into.
        currentGraphics.setClip(0, 0, 132, 176);
        // States with no case here draw nothing and change nothing this frame. States 30 to 32
        // only jump to 19 and are painted on the next frame.
        switch(screenState)
        {
        case 1:
            paintTitle();
            break;
        case 2:
            paintSplash();
            break;
        case 4:
            paintLoadingScreen();
            break;
        case 6:
            paintMainMenu();
            break;
        case 7:
            paintStatsScreen();
            break;
        case 9:
            paintHelpPage();
            break;
        case 10:
            paintOptions();
            break;
        case 12:
            paintLevelSelect();
            break;
        case 15:
            runLevelLoad();
            break;
        case 16:
            runGameFrame();
            break;
        case 17:
            paintPauseMenu();
            break;
        case 19:
            paintLevelStats();
            break;
        case 20:
            paintMessage();
            break;
        case 21:
            paintMessageBox();
            break;
        case 29:
            paintSummary();
            break;
        case 30:
        case 31:
        case 32:
            enterResultsState();
            break;
        case 36:
            runLoadStep();
            break;
        case 37:
            runUnloadStep();
            break;
        case 38:
            computeResults();
            break;
        case 41:
            paintStatsFor(levelCursor);
            break;
        case 42:
            handleOverlayKeys();
            break;
        case 43:
            openOverlayFromMenu();
            break;
        default:
            break;
        }
        // A release that keyReleased saw before the press reached a frame is applied only now,
        // after the handler has seen the press once.
        if(releasedKeys != 0)
            heldKeys &= ~releasedKeys;
        releasedKeys = 0;
        currentGraphics = null;
        painting = false;
        paintCount++;
        // 0x8000 and 0x10000 are the bits that run a menu's two soft-key words (see
        // handleMenuInput). After either is pressed all key state is dropped, so the same press
        // cannot also act on the screen the handler switched to.
        if((pressedKeys & 0x8000) != 0 || (pressedKeys & 0x10000) != 0)
        {
            prevKeys = 0;
            pressedKeys = 0;
            heldKeys = 0;
        }
    }

    /**
     * Linear congruential step modulo 2^32, through int overflow; returns the top 16 bits, so
     * results are 0..65535. The seed starts from the clock at class load.
     */
    public static int nextRandom()
    {
        randomSeed = randomSeed * 1664525 + 0x3c6ef35f;
        return randomSeed >>> 16;
    }

    /**
     * Returns value with its sign removed. As with any int negation, Integer.MIN_VALUE stays
     * negative.
     */
    public static int abs(int value)
    {
        return value <= 0 ? -value : value;
    }

    /**
     * Opens a packed resource file. Layout: a 2-byte little-endian count, then count 4-byte
     * little-endian offsets, then the data. Entry i spans offsets[i] to offsets[i + 1], so the
     * last offset only marks the end and count - 1 entries are readable; entry 0 starts right
     * after the header. Example: count 3 with offsets 0, 10, 25 gives entries of 10 and 15 bytes.
     * readAll loads every entry into resourceCache and closes the file; otherwise the stream stays
     * open for forward-only reads through readResource.
     */
    private static void loadResource(String path, boolean readAll)
    {
        // Any previously opened file is closed first, so only one resource file is open at a time.
        closeResource();
        try
        {
            // The String class is used only to reach Class.getResourceAsStream; paths are absolute
            // within the application's jar.
            resourceStream = "".getClass().getResourceAsStream(path);
            resourceCount = resourceStream.read() & 0xff;
            resourceCount += (resourceStream.read() & 0xff) << 8;
            resourceOffsets = new int[resourceCount];
            for(int i = 0; i < resourceCount; i++)
            {
                resourceOffsets[i] = resourceStream.read() & 0xff;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 8;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 16;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 24;
            }

            // Errors anywhere in this block are swallowed. For example, a missing file makes
            // resourceStream null and the first read throws, leaving resourceCount at 0, so
            // readResource returns null for every index.
            if(readAll)
            {
                resourceCache = new byte[resourceCount][];
                for(int i = 0; i < resourceCount - 1; i++)
                {
                    int size = resourceOffsets[i + 1] - resourceOffsets[i];
                    if(size > 0)
                    {
                        resourceCache[i] = new byte[size];
                        resourceStream.read(resourceCache[i]);
                    }
                }

                resourceStream.close();
                resourceStream = null;
                System.gc();
            } else
            {
                // Stream mode: the stream sits at the first byte of entry 0, which resourceCursor
                // records.
                resourceCursor = 0;
            }
        }
        catch(Exception exception)
        {
        }
        System.gc();
    }

    /**
     * Closes the open file and drops its tables. resourceCount 0 makes readResource return null
     * until the next loadResource. Byte arrays already handed out stay usable, since callers hold
     * their own references.
     */
    private static void closeResource()
    {
        if(resourceStream != null)
        {
            try
            {
                resourceStream.close();
                resourceStream = null;
            }
            catch(Exception exception)
            {
            }
        }
        resourceOffsets = null;
        resourceCache = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Frees one cached entry after its bytes have been parsed; later reads of that index return
     * null. Does nothing in stream mode, where resourceCache is null, or for an index outside
     * 0..count-2.
     */
    private static void discardResource(int idx)
    {
        if(idx < 0 || idx >= resourceCount - 1 || resourceCache == null)
        {
            return;
        } else
        {
            resourceCache[idx] = null;
            System.gc();
            return;
        }
    }

    /**
     * Returns entry idx, or null when idx is out of range, the entry is empty or it cannot be
     * read. In cache mode the cached array itself is returned. In stream mode entries must be
     * requested in increasing order, and the bytes between the cursor entry and idx are skipped.
     * Example: with the cursor at 0, offsets[0] 0 and offsets[5] 400, reading entry 5 skips 400
     * bytes and leaves the cursor at 6, after which a request for entry 3 returns null.
     */
    private static byte[] readResource(int idx)
    {
        byte[] data = null;
        if(idx < 0 || idx >= resourceCount - 1)
            return null;
        int size = resourceOffsets[idx + 1] - resourceOffsets[idx];
        if(size == 0)
            return null;
        if(resourceCache == null)
        {
            try
            {
                // streamed resources can only be read forwards
                if(idx < resourceCursor)
                    return null;
                int skip = resourceOffsets[idx] - resourceOffsets[resourceCursor];
                if(skip > 0)
                    resourceStream.skip(skip);
                data = new byte[size];
                resourceStream.read(data);
                resourceCursor = idx + 1;
            }
            catch(Exception exception) { }
            System.gc();
            return data;
        }
        data = resourceCache[idx];
        return data;
    }

    /**
     * Empties all 48 slots of players. unloadGameAssets(true) calls stopSound just before this, so
     * the active player has already been stopped and deallocated.
     */
    private static void releasePlayers()
    {
        for(int i = 0; i < 48; i++)
            players[i] = null;

        System.gc();
    }

    /**
     * Builds the sound players from /s in stream mode, so entries are read in increasing index
     * order. With titleOnly only entry 0 is read, into slot 0. Otherwise slot 0 is left as it is,
     * entry 1 fills slot 1, and entries 2..47 fill their own slots except those the theme test
     * skips. An exception from any createPlayer ends the whole loop and leaves the remaining slots
     * unchanged.
     */
    private static void createPlayers(boolean titleOnly)
    {
        loadResource("/s", false);
        try
        {
            if(titleOnly)
            {
                // reset() on a fresh ByteArrayInputStream returns to position 0, where the stream
                // already is.
                InputStream stream = new ByteArrayInputStream(readResource(0));
                stream.reset();
                players[0] = Manager.createPlayer(stream, mimeTypes[2]);
            } else
            {
                ByteArrayInputStream stream = new ByteArrayInputStream(readResource(1));
                players[1] = Manager.createPlayer(stream, mimeTypes[2]);
                for(int i = 2; i < 48; i++)
                {
                    byte[] data;
                    // Slot 29 is created only for theme 2. Theme 1 skips slots 5, 11, 12, 27, 30
                    // and 34, and every other theme skips slot 4. The next forward read simply
                    // passes over skipped entries.
                    if((levelTheme == 2 || i != 29)
                            && (levelTheme == 1 ? i != 30 && i != 5 && i != 11 && i != 12 && i != 27 && i != 34 : i != 4)
                            && (data = readResource(i)) != null)
                    {
                        ByteArrayInputStream soundStream = new ByteArrayInputStream(data);
                        // Entries below 36 use mimeTypes[2], audio/midi; the rest use
                        // mimeTypes[1], audio/x-wav.
                        int type = i < 36 ? 2 : 1;
                        players[i] = Manager.createPlayer(soundStream, mimeTypes[type]);
                    }
                }
            }
        }
        catch(Exception exception) { }
        closeResource();
    }

    /**
     * True only while the current player is started.
     */
    private static boolean isPlayerReady()
    {
        // The slot and the array are checked before the player is queried. A player that has
        // reached the end of its media is no longer STARTED, which is how paintMainMenu notices
        // the menu music has ended and starts it again.
        if(currentPlayer < 0 || players == null || players[currentPlayer] == null)
            return false;
        try
        {
            return players[currentPlayer].getState() == Player.STARTED;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * Starts sound soundId when music is on; sfxOn is not consulted here. Some ids are replaced
     * first, for example 18, 19 and 20 all play 34. Only one player runs at a time: the current
     * one is stopped before the new one is realized, prefetched and started. A failure leaves
     * currentPlayer at -1, so isPlayerReady reports false.
     */
    public static void playSound(int soundId)
    {
        if(!musicOn || soundId < 0 || soundId >= 48)
            return;
        switch(soundId)
        {
        case 18:
        case 19:
        case 20:
            soundId = 34;
            break;
        case 26:
            soundId = 25;
            break;
        case 28:
            soundId = 27;
            break;
        case 32:
            soundId = 38;
            break;
        case 33:
            soundId = 39;
            break;
        default:
            break;
        }
        // Slots skipped by createPlayers, or not yet created, are null, so the request is dropped
        // silently.
        if(players[soundId] == null)
            return;
        try
        {
            stopSound();
            players[soundId].realize();
            players[soundId].prefetch();
            players[soundId].start();
            currentPlayer = soundId;
        }
        catch(Exception exception)
        {
            currentPlayer = -1;
        }
    }

    /**
     * currentPlayer is cleared before stopping, so even if stop or deallocate throws there is no
     * current player afterwards. deallocate releases the prefetched media; playSound realizes and
     * prefetches again on the next start.
     */
    private static void stopSound()
    {
        int i = currentPlayer;
        currentPlayer = -1;
        if(i < 0 || players == null || players[i] == null)
            return;
        try
        {
            players[i].stop();
            players[i].deallocate();
            System.gc();
        }
        catch(Exception exception) { }
    }

    /**
     * Loads what the title screen and menus need from /d1 in cache mode: entry 1 becomes
     * SpriteSheet.charMap, entry 2 the title art and entry 5 the font. The 143 x 176 back buffer
     * is wider than the screen because the tile scroller keeps a wrapping 13 x 15 grid of 11-pixel
     * tiles, 143 x 165 pixels, inside it. hudFont is the same object as menuFont, so setting
     * currentGroup on one sets it on both.
     */
    private static void loadStartupAssets()
    {
        GameObject.player = null;
        SpriteSheet.globalFlags[0] = 0;
        System.gc();
        bufferImage = Image.createImage(143, 176);
        bufferGraphics = bufferImage.getGraphics();
        loadResource("/d1", true);
        SpriteSheet.charMap = readResource(1);
        titleSprite = new SpriteSheet();
        titleSprite.loadFrames(readResource(2), 0);
        menuFont = new SpriteSheet();
        menuFont.loadFrames(readResource(5), 0);
        menuFont.initLineSpacing();
        hudFont = menuFont;
        closeResource();
    }

    /**
     * Startup sequence run on the first pass: title art for 41 frames at 100 ms, then the loading
     * screen (state 4) while loadGameAssets runs and moves the bar, then menu 6. titleSprite is
     * dropped only after waitFrames, and paintTitle returns at once if it is null.
     */
    private void initGame()
    {
        loadStartupAssets();
        screenState = 1;
        repaintNow();
        waitFrames(40, 100);
        titleSprite = null;
        System.gc();
        subPage = 0;
        System.gc();
        screenState = 4;
        loadGameAssets();
        screenState = 6;
        // musicOn was just read from the record store by loadGameAssets. It picks the starting
        // item and is then cleared, so nothing plays until a soft key of menu 6 runs action 41
        // (music on) or 42 (music off). Menu 6 has no selectable rows, only those two soft keys.
        int startItem = musicOn ? 1 : 2;
        musicOn = false;
        setMenu(6, startItem);
        setInputLock(2);
    }

    /**
     * Loads the data every level uses: saved progress; the 8 tile behaviour tables (entries 5..12
     * of /d2); string tables 1 and 2 (entries 1 and 2, then 3 and 4, each as text then offsets);
     * and the five icon sheets from /s2. Each source entry is discarded once parsed. /s2 is read
     * in stream mode, so the icons must be read in index order. loadStep ends at 9: four
     * advanceLoading calls plus one per icon.
     */
    private void loadGameAssets()
    {
        persistProgress(false);
        versionText = Gloft13_2.instance.getAppProperty(versionKey);
        loadStep = 0;
        loadResource("/d2", true);
        advanceLoading();
        for(int i = 0; i < 8; i++)
            tileBehaviorSets[i] = readResource(5 + i);
        advanceLoading();
        loadStrings(1, readResource(1), readResource(2));
        discardResource(1);
        discardResource(2);
        advanceLoading();
        loadStrings(2, readResource(3), readResource(4));
        discardResource(3);
        discardResource(4);
        // Footer text for loading screens. Entries 0..3 are the animated dots that drawFooter
        // picks by step % 4, and entry 4 is the label, string 66.
        loadingDots = new String[5];
        loadingDots[0] = "";
        loadingDots[1] = ".";
        loadingDots[2] = "..";
        loadingDots[3] = "...";
        loadingDots[4] = getString(2, 66);
        // Restores the alias made in loadStartupAssets; both names must keep referring to one
        // SpriteSheet.
        menuFont = hudFont;
        closeResource();
        advanceLoading();
        loadResource("/s2", false);
        iconSprites = new SpriteSheet[5];
        for(int i = 0; i < 5; i++)
        {
            iconSprites[i] = new SpriteSheet();
            // Icons 0 and 1 take their own index as mirrorMaskMode and, like icon 3, mirrorBase 1;
            // all five use mirror masks. These fields are set before loadFrames and buildImages
            // run on each sheet.
            if(i == 0 || i == 1)
            {
                iconSprites[i].mirrorMaskMode = (byte)i;
                iconSprites[i].mirrorBase = 1;
            }
            if(i == 3)
                iconSprites[i].mirrorBase = 1;
            iconSprites[i].useMirrorMasks = true;
            iconSprites[i].loadFrames(readResource(i), 0);
            iconSprites[i].buildImages(0, 0, -1, -1);
            // Icon 0 keeps its pixel data because clearImages is called on it later and drawFrame
            // builds the cleared frames again; the others free theirs once their images exist.
            if(i != 0)
                iconSprites[i].clearPixelData();
            advanceLoading();
        }

        closeResource();
        System.gc();
        waitFrames(4, 100);
    }

    /**
     * Moves the loading bar one step and draws it at once with repaintNow. A loadStep below 0, its
     * value at class load, means no loading screen is counting, and nothing happens.
     */
    private void advanceLoading()
    {
        if(loadStep >= 0)
        {
            loadStep++;
            repaintNow();
        }
    }

    /**
     * With clear, the back buffer is blanked before being copied to the screen; without it, the
     * buffer's current picture is shown again. The footer is then drawn straight onto the screen,
     * so it is never stored in the buffer.
     */
    private static void drawLoadingScreen(boolean clear, int progress)
    {
        if(clear)
        {
            bufferGraphics.setClip(0, 0, 132, 176);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 132, 176);
            currentGraphics.setClip(0, 0, 132, 176);
            currentGraphics.drawImage(bufferImage, 0, 0, 20);
        } else
        {
            currentGraphics.setClip(0, 0, 132, 176);
            currentGraphics.drawImage(bufferImage, 0, 0, 20);
        }
        hudFont.currentGroup = 0;
        drawFooter(progress);
    }

    private static void paintLoadingScreen()
    {
        paintLoadingFrame();
    }

    /**
     * Used by both the startup loading screen (state 4) and runLoadStep.
     */
    private static void paintLoadingFrame()
    {
        drawLoadingScreen(true, loadStep);
        drawProgressBar();
    }

    /**
     * Draws the bar for loadStep, capped at 20 steps of 6 pixels, which exactly fills the
     * 120-pixel inner box starting at x 6. Two marker lines sit 2 and 4 pixels inside the right
     * end of the fill. Example: loadStep 10 fills x 6..65 and draws lines at x 62 and 64.
     */
    private static void drawProgressBar()
    {
        int barWidth = 20;
        if(loadStep <= 20)
            barWidth = loadStep;
        currentGraphics.setColor(2008517);
        currentGraphics.fillRect(5, 154, 122, 10);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(6, 155, 120, 8);
        if(barWidth > 0)
        {
            currentGraphics.setColor(15793920);
            currentGraphics.fillRect(6, 155, barWidth * 6, 8);
            currentGraphics.setColor(13409026);
            currentGraphics.drawLine(barWidth * 6 + 66 - 60 - 2, 155, barWidth * 6 + 66 - 60 - 2, 162);
            currentGraphics.drawLine(barWidth * 6 + 66 - 60 - 4, 155, barWidth * 6 + 66 - 60 - 4, 162);
        }
    }

    /**
     * Commits the level under the cursor and enters state 15 at tick 0. runLevelLoad does its
     * tick-1 setup on a later frame, after its first increment.
     */
    private static void startLevel()
    {
        currentLevel = levelCursor;
        levelTheme = levelCursorTheme;
        statusText = "";
        screenState = 15;
        stateTicks = 0;
    }

    /**
     * Starts a new game from level 0 with difficulty 0, one unlocked level and threshold 1, and
     * saves at once. Per-level records such as scoreByLevel are not cleared.
     */
    private static void resetNewGame()
    {
        GameObject.storedFlags = 0;
        unlockedLevels = 1;
        unlockThreshold = 1;
        currentLevel = 0;
        levelTheme = levelThemes[currentLevel];
        difficulty = 0;
        persistProgress(true);
    }

    /**
     * Title art group 0 is drawn at the screen centre (66, 88). Soft-key id 62 means no label, so
     * both corners get only a blank.
     */
    private static void paintTitle()
    {
        if(titleSprite == null)
            return;
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 132, 176);
        titleSprite.drawGroup(currentGraphics, 0, 66, 88, 0, 0, 0);
        drawSoftKeysDefault(currentGraphics, 62, 62);
    }

    /**
     * While subPage is 0 only black is shown; otherwise string 0 of table 0 is drawn wrapped at
     * the centre.
     */
    private static void paintSplash()
    {
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 132, 176);
        if(subPage == 0)
            return;
        hudFont.currentGroup = 0;
        hudFont.drawWrappedText(currentGraphics, getString(0, 0), 66, 88, 132, 3);
    }

    /**
     * Saves state, menu and selection in the next of the 8 stack slots (stackTop starts at -1),
     * then resets the selection and stateTicks so the next screen starts from its first frame.
     * Lock flags in menuTable are refreshed when the state being pushed is the main menu (6) or
     * the pause menu (17).
     */
    private static void pushState()
    {
        stackTop++;
        stateStack[stackTop] = screenState;
        stateStackMenu[stackTop] = currentMenu;
        stateStackItem[stackTop] = selectedItem;
        selectedItem = 1;
        stateTicks = 0;
        if(screenState == 6 || screenState == 17)
            updateLockFlags();
    }

    /**
     * Reverse of pushState. setMenu recounts the menu and moves the selection off an entry that is
     * hidden or locked. stateTicks 0 makes screens that draw their background on tick 1 draw it
     * again.
     */
    private static void popState()
    {
        screenState = stateStack[stackTop];
        setMenu(stateStackMenu[stackTop], stateStackItem[stackTop]);
        stackTop--;
        stateTicks = 0;
        if(screenState == 6)
            updateLockFlags();
    }

    /**
     * Pushes the current screen, opens menu on entry 1 (or the next selectable one) and asks for a
     * full redraw; the screen state itself stays the same.
     */
    private static void pushMenu(int menu)
    {
        pushState();
        setMenu(menu, 1);
        redrawFlags = -1;
    }

    /**
     * Layout of a menuTable row: word 0 is the title string id (62 for none), words 1 to length -
     * 3 are entries, and the last two words are the actions of the two soft keys (62 for none).
     * The low 16 bits of each word hold the action and string id; 0x20000 hides an entry and
     * 0x10000 locks it. Example: menu 9 is {46, 47, 48, 49, 51, 50} with entries 47, 48 and 49.
     * With maxDifficulty 0, 48 and 49 are locked, so itemCount is 3 and selectableCount 1.
     */
    private static void setMenu(int menu, int item)
    {
        currentMenu = menu;
        selectedItem = item;
        currentMenuItems = menuTable[menu];
        itemCount = 0;
        selectableCount = 0;
        for(int i = 1; i <= currentMenuItems.length - 3; i++)
        {
            if((currentMenuItems[i] & 0x20000) == 0)
            {
                itemCount++;
                if((currentMenuItems[i] & 0x10000) == 0)
                    selectableCount++;
            }
        }

        // The loop needs at least one selectable entry or it would cycle forever; with none,
        // selectedItem is left as given.
        if(selectableCount > 0)
        {
            // skip hidden and locked entries
            while((currentMenuItems[selectedItem] & 0x30000) != 0)
            {
                selectedItem++;
                if(selectedItem > currentMenuItems.length - 3)
                    selectedItem = 1;
            }
        }
    }

    /**
     * Maps an entry id to its label in string table 1. Toggles use the next string for their off
     * state: id 12 shows string 12 with music on and 13 with it off, and id 16 does the same with
     * sfxOn. Ids 18 and 21 add difficulty, so id 21 at difficulty 2 shows string 23.
     */
    private static String getItemLabel(int item)
    {
        if(item == 12)
            return getString(1, musicOn ? item : item + 1);
        if(item == 16)
            return getString(1, sfxOn ? item : item + 1);
        if(item == 21)
            return getString(1, item + difficulty);
        if(item == 18)
            return getString(1, item + difficulty);
        return getString(1, item);
    }

    /**
     * Draws the current menu with its top at y. A panel is drawn only when there is more than one
     * entry; it is (length - 3) * 7 + 13 pixels high, so menu 0 with 7 entries gets 62. Rows sit
     * at y + row * 15 * 176 / 320, that is 8, 16 and 24 pixels down for rows 1 to 3. Hidden
     * entries take no row; locked ones take a row and get a lock mark outside the pause menu.
     */
    private static void drawMenu(Graphics g, int top)
    {
        g.setClip(0, 0, 132, 176);
        int y = top;
        if(currentMenuItems.length > 4)
        {
            g.setColor(16512);
            int height = (currentMenuItems.length - 3) * 7 + 13;
            g.fillRect(15, y, 102, height);
            g.setColor(8404992);
            g.drawRect(15, y, 102, height);
        }
        if((currentMenuItems[0] & 0xffff) != 62)
        {
            // The title goes at the top of the screen in the pause menu and just above the panel
            // elsewhere. In the main menu only titles 40 and 43 are drawn, at fixed places.
            if(screenState == 17)
            {
                menuFont.currentGroup = 1;
                menuFont.drawText(g, getItemLabel(currentMenuItems[0] & 0xffff), 66, 2, 17);
            } else
            {
                menuFont.currentGroup = 1;
                if(screenState != 6)
                    menuFont.drawText(g, getItemLabel(currentMenuItems[0] & 0xffff), 66, y - 11, 17);
                else
                if(currentMenuItems[0] == 40)
                {
                    menuFont.drawText(g, getItemLabel(currentMenuItems[0] & 0xffff), 66, 89, 17);
                } else
                if(currentMenuItems[0] == 43)
                {
                    hudFont.currentGroup = 0;
                    hudFont.drawWrappedText(g, getItemLabel(currentMenuItems[0] & 0xffff), 66, 132, 132, 17);
                }
            }
        }
        int row = 1;
        for(int i = 1; i <= currentMenuItems.length - 3; i++)
        {
            if(i == selectedItem)
            {
                // menuTicks counts how many frames the selected row has been drawn.
                menuTicks++;
                if(currentMenuItems.length > 4)
                {
                    g.setColor(13475345);
                    g.fillRect(16, y + row * 15 * 176 / 320 - 4, 101, 7);
                }
                menuFont.currentGroup = 0;
                // The selected difficulty entry is drawn under id 21, so it uses strings 21 +
                // difficulty while unselected rows use 18 + difficulty. The shared menuTable row
                // is changed only for the length of the draw, so the restore below must always
                // follow it.
                if(currentMenuItems[selectedItem] == 18)
                    currentMenuItems[selectedItem] = 21;
                // hudFont and menuFont are the same sheet, so this overrides the group 0 just set:
                // entry 9 is drawn in group 1 when selected as well.
                if((currentMenuItems[selectedItem] & 0xffff) == 9)
                    hudFont.currentGroup = 1;
                menuFont.drawText(g, getItemLabel(currentMenuItems[selectedItem] & 0xffff), 66, y + row * 15 * 176 / 320, 3);
                // The NEW badge blinks: shown while (stateTicks & 7) < 4, so 4 frames on and 4
                // off. (132 + lineWidth) / 2 is the right edge of the centered text; a
                // 40-pixel label puts the badge at x 92.
                if((currentMenuItems[selectedItem] & 0xffff) == 9 && newBadgeEnabled && (stateTicks & 7) < 4)
                {
                    g.setColor(16711680);
                    g.fillRect((132 + SpriteSheet.lineWidth >> 1) + 6, y + row * 15 * 176 / 320 - 3, 17, 7);
                    g.fillTriangle((132 + SpriteSheet.lineWidth >> 1) + 6, y + row * 15 * 176 / 320 - 3, (132 + SpriteSheet.lineWidth >> 1) + 6, y + row * 15 * 176 / 320 - 3 + 6, (132 + SpriteSheet.lineWidth >> 1) + 3, y + row * 15 * 176 / 320 - 3 + 3);
                    hudFont.currentGroup = 0;
                    hudFont.drawText(g, "NEW", (132 + SpriteSheet.lineWidth >> 1) + 7, y + row * 15 * 176 / 320, 6);
                }
                if(currentMenuItems[selectedItem] == 21)
                    currentMenuItems[selectedItem] = 18;
                row++;
            } else
            {
                // Unselected hidden entries do not advance row, so the visible rows stay packed.
                int item;
                if(((item = currentMenuItems[i]) & 0x20000) == 0)
                {
                    if((item & 0x10000) != 0 && screenState != 17)
                    {
                        int lockY = y + row * 15 * 176 / 320 - 4 + 1;
                        g.setColor(16777215);
                        g.drawRect(34, lockY, 3, 2);
                        g.fillRect(33, lockY + 2, 6, 3);
                    }
                    hudFont.currentGroup = 0;
                    if((item & 0xffff) == 9)
                        hudFont.currentGroup = 1;
                    hudFont.drawText(g, getItemLabel(item & 0xffff), 66, y + row * 15 * 176 / 320, 3);
                    if((item & 0xffff) == 9 && newBadgeEnabled && (stateTicks & 7) < 4)
                    {
                        g.setColor(16711680);
                        g.fillRect((132 + SpriteSheet.lineWidth >> 1) + 6, y + row * 15 * 176 / 320 - 3, 17, 7);
                        g.fillTriangle((132 + SpriteSheet.lineWidth >> 1) + 6, y + row * 15 * 176 / 320 - 3, (132 + SpriteSheet.lineWidth >> 1) + 6, y + row * 15 * 176 / 320 - 3 + 6, (132 + SpriteSheet.lineWidth >> 1) + 3, y + row * 15 * 176 / 320 - 3 + 3);
                        hudFont.currentGroup = 0;
                        hudFont.drawText(g, "NEW", (132 + SpriteSheet.lineWidth >> 1) + 7, y + row * 15 * 176 / 320, 6);
                    }
                    row++;
                }
            }
        }
    }

    /**
     * Reads one frame of menu keys. 0x404 (from key code -59 or digit 2) moves up and 0x900 (code
     * -60 or digit 8) moves down; both wrap and skip hidden or locked entries, which needs a
     * selectable entry, hence the guard. The two soft-key bits run the menu's soft-key words, and
     * 0x4020 (code -26 or digit 5) runs the selected entry; soft keys take precedence. Actions go
     * through runAction, which ignores words carrying the lock bit.
     */
    private static void handleMenuInput()
    {
        if(selectableCount > 0)
        {
            if((pressedKeys & 0x404) != 0)
            {
                do
                {
                    selectedItem--;
                    if(selectedItem <= 0)
                        selectedItem = currentMenuItems.length - 3;
                } while((currentMenuItems[selectedItem] & 0x30000) != 0);
            } else
            if((pressedKeys & 0x900) != 0)
            {
                do
                {
                    selectedItem++;
                    if(selectedItem > currentMenuItems.length - 3)
                        selectedItem = 1;
                } while((currentMenuItems[selectedItem] & 0x30000) != 0);
            }
        }
        if((pressedKeys & 0x8000) != 0)
        {
            // 0x8000 runs the word at length - 2, which paintMainMenu passes to drawSoftKeys as
            // rightKey, so its label sits in the right corner.
            if(currentMenuItems[currentMenuItems.length - 2] != 62)
            {
                softKeySide = 2;
                runAction(currentMenuItems[currentMenuItems.length - 2]);
                return;
            }
        } else
        if((pressedKeys & 0x10000) != 0)
        {
            if(currentMenuItems[currentMenuItems.length - 1] != 62)
            {
                softKeySide = 1;
                runAction(currentMenuItems[currentMenuItems.length - 1]);
                return;
            }
        } else
        if((pressedKeys & 0x4020) != 0 && selectableCount > 0)
        {
            softKeySide = 1;
            runAction(currentMenuItems[selectedItem]);
        }
    }

    /**
     * On the title menu (10) any fire press opens main menu 0. With fewer than two unlocked
     * levels, entry 2 (action 4) is hidden by updateLockFlags, so entry 1 (action 2) is selected;
     * otherwise entry 2 is.
     */
    private static void handleTitleInput()
    {
        if((pressedKeys & 0x4020) != 0)
        {
            screenState = 6;
            if(unlockedLevels < 2)
                setMenu(0, 1);
            else
                setMenu(0, 2);
            stateTicks = 0;
            redrawFlags = -1;
            setInputLock(2);
        }
    }

    /**
     * Executes a menu action id, and a word with the lock bit does nothing. The first call only
     * stores the id in pendingAction and sets actionDelay to 1. The screens call
     * runAction(pendingAction) again while actionDelay is above 0, and that second call runs the
     * switch. In paintMainMenu and paintPauseMenu the second call comes later in the same paint,
     * after the soft keys are drawn again.
     */
    private static void runAction(int action)
    {
        if((action & 0x10000) != 0)
            return;
        int id = action & 0xffff;
        // the action runs one frame later so the pressed soft key can be drawn
        if(actionDelay < 1)
        {
            actionDelay++;
            pendingAction = id;
            return;
        }
        actionDelay = 0;
        switch(id)
        {
        // 0 and 60 open main menu 0 over the current screen.
        case 0:
        case 60:
            pushMenu(0);
            return;
        // Puts the level cursor on the current level and enters state 33 with the menu pushed.
        case 1:
            pushState();
            levelCursor = currentLevel;
            levelCursorTheme = levelThemes[levelCursor];
            screenState = 33;
            stateTicks = 0;
            return;
        case 2:
            // With only one unlocked level there is nothing to choose, so action 44 starts a new
            // game instead. actionDelay is 0 here, so the nested call only queues 44, which runs
            // on the next paint.
            if(unlockedLevels < 2)
            {
                pushState();
                runAction(44);
                return;
            }
            pushMenu(8);
            return;
        // Pops the pushed screen. It goes on into action 4 only when the message it came from was
        // started while screenState was 4; otherwise lastState is cleared and nothing more
        // happens.
        case 51:
            popState();
            if(lastState != 4)
            {
                lastState = -1;
                return;
            }
            // falls through
        case 4:
            // With one unlocked level the list is skipped: savedLevel -1 disables checkpoint
            // restore and state 33 follows. Otherwise the level list (12) opens with the cursor on
            // the current level.
            pushState();
            if(unlockedLevels < 2)
            {
                savedLevel = -1;
                screenState = 33;
                stateTicks = 0;
            } else
            {
                screenState = 12;
            }
            levelCursor = currentLevel;
            levelCursorTheme = levelTheme;
            return;
        case 5:
            pushMenu(1);
            return;
        case 6:
            pushMenu(2);
            return;
        case 7:
            pushState();
            screenState = 7;
            return;
        case 8:
            pushState();
            screenState = 9;
            subPage = 0;
            redrawFlags = -1;
            return;
        // Opens the GraphicsEngine overlay when one is available. Its id is string 70 of table 2,
        // parsed as a decimal number; a negative id leaves state 42 without opening anything.
        // Clearing newBadgeEnabled stops the NEW badge, and persistProgress saves that flag.
        case 9:
            pushState();
            if(GraphicsEngine.overlayAvailable)
            {
                screenState = 42;
                newBadgeEnabled = false;
                int overlayId = Integer.parseInt(getString(2, 70));
                stopSound();
                if(overlayId >= 0)
                {
                    GraphicsEngine.openOverlay(" ", overlayId);
                    return;
                }
            }
            break;
        case 10:
            pushState();
            openOptions();
            return;
        case 11:
            pushMenu(5);
            selectedItem = 2;
            return;
        // Toggles music. Turning it on restarts sound 38 in the pause menu and sound 0 elsewhere.
        // stateTicks 0 makes paintMainMenu redraw its buffered background and soft keys on the
        // next frame.
        case 12:
            musicOn = !musicOn;
            if(!musicOn)
                stopSound();
            else
            if(screenState == 17)
                playSound(38);
            else
                playSound(0);
            stateTicks = 0;
            return;
        case 16:
            sfxOn = !sfxOn;
            stateTicks = 0;
            return;
        // Cycles difficulty through 0..maxDifficulty, so with maxDifficulty 2 it goes 0, 1, 2, 0.
        // In the pause menu the entry only redraws.
        case 18:
            if(screenState != 17)
            {
                difficulty++;
                difficulty %= maxDifficulty + 1;
            }
            stateTicks = 0;
            return;
        // Restarts the level from the pause menu. Two pops leave menu 11 and then the pause menu.
        // resetLevelState(255) then runs every reset step, including clearing the checkpoint and
        // reloading objects, and play resumes in state 16.
        case 27:
            setInputLock(2);
            popState();
            popState();
            resetLevelState(255);
            if(player != null)
                player.setAnim(0);
            mistakes = 0;
            tutorialMessage = -1;
            promptDismissed = false;
            return;
        // Back actions: return to the pushed screen.
        case 28:
        case 36:
        case 39:
        case 55:
            popState();
            return;
        // Resume from the pause menu: after the pop, every screen part and HUD element is redrawn.
        case 31:
            setInputLock(2);
            redrawFlags = -1;
            hudFlags = -1;
            popState();
            return;
        case 32:
            pushMenu(11);
            selectedItem = 2;
            return;
        // During play this opens menu 4 directly in the pause state (17) with entry 2 preselected.
        // From other screens, menu 4 is pushed over the current one.
        case 33:
            if(screenState == 16)
            {
                pushState();
                previousState = screenState;
                screenState = 17;
                setMenu(4, 2);
                redrawFlags = -1;
                return;
            }
            pushMenu(4);
            selectedItem = 2;
            return;
        // run() sees state 0 after this paint, saves and destroys the MIDlet.
        case 35:
            screenState = 0;
            return;
        // Abandons play: any cutscene is ended and the whole stack is unwound to the bottom
        // screen. A zero-duration message then shows for a single frame before returning to that
        // screen. needsReload makes the next menu load fully unload the level first.
        case 38:
            endTransition();
            while(stackTop >= 0)
                popState();
            setInputLock(2);
            showMessage(getString(2, 68), 0L, screenState);
            needsReload = true;
            return;
        // Answer to the sound prompt (menu 6): 41 turns music on and 42 turns it off. playSound(0)
        // starts the menu music only if it is on. Menu 10 then opens; its header 54 selects the
        // blinking-prompt screen in paintMainMenu.
        case 41:
        case 42:
            musicOn = id == 41;
            playSound(0);
            screenState = 6;
            updateLockFlags();
            setMenu(10, 1);
            stateTicks = 0;
            redrawFlags = -1;
            setInputLock(2);
            return;
        // New game: progress is reset and saved, then difficulty menu 9 opens on entry 1 +
        // difficulty, which is entry 1 since difficulty was just reset. lastState -1 keeps action
        // 51 from falling through into action 4.
        case 44:
            resetNewGame();
            levelCursor = currentLevel;
            levelCursorTheme = levelThemes[levelCursor];
            screenState = 6;
            updateLockFlags();
            setMenu(9, 1 + difficulty);
            stateTicks = 0;
            actionDelay = 0;
            redrawFlags = -1;
            setInputLock(2);
            lastState = -1;
            return;
        case 45:
            popState();
            return;
        // 47, 48 and 49 fall through into one start path after setting difficulty 0, 1 or 2. For
        // 48, the assignment under case 47 is skipped and the id tests pick 1. The level starts
        // without a checkpoint.
        case 47:
            difficulty = 0;
        case 48:
            if(id == 48)
                difficulty = 1;
        case 49:
            if(id == 49)
                difficulty = 2;
            pendingAction = -1;
            actionDelay = 0;
            pushState();
            savedLevel = -1;
            startLevel();
            break;
        // Soft key that runs the selected entry. actionDelay is preset to 1 so the nested
        // runAction executes at once instead of queueing again.
        case 50:
        case 56:
            if(selectableCount > 0)
            {
                actionDelay = 1;
                runAction(currentMenuItems[selectedItem]);
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Rewrites flag bits in the shared menuTable so the menus reflect progress. Difficulty entries
     * 3 and 2 of menu 9 stay locked until maxDifficulty reaches 2 and 1. Main-menu entry 2 (action
     * 4) is hidden below two unlocked levels. The difficulty entry of menu 2 is locked in the
     * pause state. Main-menu entry 3 (action 9) is hidden when GraphicsEngine reports no overlay
     * items.
     */
    private static void updateLockFlags()
    {
        if(maxDifficulty < 2)
            menuTable[9][3] |= 0x10000;
        else
            menuTable[9][3] &= ~0x10000;
        if(maxDifficulty < 1)
            menuTable[9][2] |= 0x10000;
        else
            menuTable[9][2] &= ~0x10000;
        if(unlockedLevels < 2)
            menuTable[0][2] |= 0x20000;
        else
            menuTable[0][2] &= ~0x20000;
        if(screenState == 17)
            menuTable[2][2] |= 0x10000;
        else
            menuTable[2][2] &= ~0x10000;
        if(GraphicsEngine.overlayItemCount <= 0)
            menuTable[0][3] |= 0x20000;
        else
            menuTable[0][3] &= ~0x20000;
    }

    /**
     * When the menu artwork is not loaded, returns true and redirects to the asset load screen
     * (state 36), saving the current state in resumeState for when loading ends. loadStep 8 or 9
     * is kept, so the first load after startup, where loadGameAssets left it at 9, continues the
     * bar from there; any other value restarts at 0.
     */
    private static boolean startLoadIfNeeded()
    {
        if(menuSprite == null)
        {
            resumeState = screenState;
            if(loadStep != 9 && loadStep != 8)
                loadStep = 0;
            screenState = 36;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * One frame of the menu asset load, one loadStep per frame. The numbered steps run in order:
     * 10 drops level sprites (all assets if needsReload); 11 opens /s5; 13 builds menuSprite from
     * its entry 1; 17 closes it; 18 opens /s2; 20 closes it and creates the title player; 21
     * clears the back buffer; 23 turns menuSprite into images and frees its pixels; 28 returns to
     * resumeState with keys locked for 5 passes. Other steps only move the bar, so a load from 0
     * takes 29 frames.
     */
    private static void runLoadStep()
    {
        paintLoadingFrame();
        switch(loadStep)
        {
        case 10:
            drawSoftKeysDefault(bufferGraphics, 62, 62);
            if(needsReload)
            {
                unloadGameAssets(true);
                needsReload = false;
            }
            if(levelSprites != null)
            {
                // Slot 0 is left untouched by the loop because it is the same object as
                // iconSprites[0]; the whole array is dropped just after.
                for(int i = 1; i < 50; i++)
                {
                    if(levelSprites[i] != null)
                        levelSprites[i] = null;
                    System.gc();
                }
            }
            levelSprites = null;
            // On levels 3 and up, runLevelLoad built images for iconSprites[0] with the arguments
            // 0, 109, 118; this clears them again.
            if(iconSprites != null && currentLevel >= 3)
                iconSprites[0].clearImages(0, 109, 118);
            System.gc();
            break;
        // /s5 is opened in cache mode, so entry 1 can be read at step 13.
        case 11:
            loadResource("/s5", true);
            break;
        case 13:
            menuSprite = new SpriteSheet();
            menuSprite.loadFrames(readResource(1), 0);
            break;
        case 17:
            closeResource();
            break;
        case 18:
            loadResource("/s2", true);
            break;
        case 20:
            closeResource();
            createPlayers(true);
            break;
        case 21:
            bufferGraphics.setClip(0, 0, 132, 176);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 132, 176);
            break;
        case 22:
            System.gc();
            break;
        case 23:
            menuSprite.buildImages(0, 0, -1, -1);
            menuSprite.clearPixelData();
            System.gc();
            break;
        case 25:
            System.gc();
            break;
        case 26:
            System.gc();
            break;
        case 28:
            screenState = resumeState;
            stateTicks = 0;
            setInputLock(5);
            break;
        default:
            break;
        }
        loadStep++;
        Thread.yield();
    }

    /**
     * Lighter counterpart of runLoadStep, used by state 37. Level assets are unloaded, but the
     * sound players and sprite slot 0 stay, and the screen shows the message box with the bar. A
     * pending redraw consumes one frame without advancing, so the message box is drawn before the
     * first step. Step 22 returns to resumeState with a 5-pass key lock.
     */
    private static void runUnloadStep()
    {
        currentGraphics.setClip(0, 0, 132, 176);
        if(redrawFlags != 0)
            drawMessageBox();
        hudFont.currentGroup = 0;
        drawFooter(loadStep);
        drawProgressBar();
        if(redrawFlags != 0)
        {
            redrawFlags = 0;
            return;
        }
        switch(loadStep)
        {
        case 10:
            unloadGameAssets(false);
            break;
        case 11:
            loadResource("/s5", true);
            break;
        case 13:
            closeResource();
            break;
        case 14:
            loadResource("/s2", true);
            break;
        case 16:
            closeResource();
            break;
        case 17:
            System.gc();
            break;
        case 22:
            screenState = resumeState;
            stateTicks = 0;
            setInputLock(5);
            break;
        default:
            break;
        }
        loadStep++;
        Thread.yield();
    }

    /**
     * Frame for every menu shown in state 6. If the menu artwork is missing, the frame only
     * switches to the load screen. The background and soft keys are drawn into the back buffer
     * only on tick 1, chosen by the menu's title id (40, 54, 46, 34, or the default logo screen).
     * Every frame copies the buffer and draws the menu on top, so a change to the background needs
     * stateTicks reset to 0.
     */
    private static void paintMainMenu()
    {
        stateTicks++;
        if(startLoadIfNeeded())
            return;
        // Restarts the menu music whenever no player is running, including after the music ends.
        if(!isPlayerReady())
            playSound(0);
        bufferGraphics.setClip(0, 0, 132, 176);
        currentGraphics.setClip(0, 0, 132, 176);
        if(stateTicks == 1 && (currentMenuItems[0] & 0xffff) == 40)
        {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 132, 176);
            drawSoftKeysDefault(bufferGraphics, currentMenuItems[currentMenuItems.length - 2], currentMenuItems[currentMenuItems.length - 1]);
        } else
        if(stateTicks == 1 && (currentMenuItems[0] & 0xffff) == 54)
        {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 132, 176);
            menuSprite.drawGroup(bufferGraphics, 2, 66, 171, 0, 0, 0);
            // String 52 of table 1 selects logo group 0 when it reads "0" and group 1 otherwise.
            // String 53 is drawn as a subtitle unless it reads "x".
            if(getString(1, 52).compareTo("0") == 0)
            {
                menuSprite.drawGroup(bufferGraphics, 0, 66, 30, 0, 0, 0);
            } else
            {
                menuSprite.drawGroup(bufferGraphics, 1, 66, 30, 0, 0, 0);
            }
            if(getString(1, 53).compareTo("x") != 0)
            {
                menuFont.currentGroup = 1;
                menuFont.drawText(bufferGraphics, getString(1, 53), 66, 102, 3);
            }
            drawSoftKeysDefault(bufferGraphics, 62, 62);
        } else
        if(stateTicks == 1 && (currentMenuItems[0] & 0xffff) == 46)
        {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 132, 176);
            menuFont.drawText(bufferGraphics, getString(1, 46), 66, 2, 17);
            drawSoftKeysDefault(bufferGraphics, currentMenuItems[currentMenuItems.length - 2], currentMenuItems[currentMenuItems.length - 1]);
        } else
        if(stateTicks == 1 && (currentMenuItems[0] & 0xffff) == 34)
        {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 132, 176);
            menuFont.drawText(bufferGraphics, getString(1, 34), 66, 2, 17);
            drawSoftKeysDefault(bufferGraphics, currentMenuItems[currentMenuItems.length - 2], currentMenuItems[currentMenuItems.length - 1]);
        } else
        if(stateTicks == 1)
        {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 132, 176);
            menuSprite.drawGroup(bufferGraphics, 2, 66, 171, 0, 0, 0);
            if(getString(1, 52).compareTo("0") == 0)
            {
                menuSprite.drawGroup(bufferGraphics, 0, 66, 30, 0, 0, 0);
            } else
            {
                menuSprite.drawGroup(bufferGraphics, 1, 66, 30, 0, 0, 0);
            }
            if(getString(1, 53).compareTo("x") != 0)
            {
                menuFont.currentGroup = 1;
                menuFont.drawText(bufferGraphics, getString(1, 53), 66, 102, 3);
            }
            drawSoftKeysDefault(bufferGraphics, currentMenuItems[currentMenuItems.length - 2], currentMenuItems[currentMenuItems.length - 1]);
        }
        currentGraphics.drawImage(bufferImage, 0, 0, 20);
        // On the blinking-prompt screen the prompt is drawn on two of every three frames.
        if(currentMenuItems[0] == 54)
        {
            menuFont.currentGroup = 0;
            if(stateTicks % 3 != 0)
                menuFont.drawText(currentGraphics, getString(1, 54), 66, 132, 3);
        }
        // Menu 10 (title 54) has no entries, so a fire press goes through handleTitleInput instead
        // of the menu keys. Input is read only while no action is pending.
        if((currentMenuItems[0] & 0xffff) == 54)
        {
            if(actionDelay == 0)
                handleTitleInput();
        } else
        {
            if(actionDelay == 0)
                handleMenuInput();
            drawMenu(currentGraphics, 79);
        }
        // A queued action is executed here in the same paint, after the soft keys are drawn again.
        if(actionDelay > 0)
        {
            drawSoftKeysDefault(currentGraphics, currentMenuItems[currentMenuItems.length - 2], currentMenuItems[currentMenuItems.length - 1]);
            runAction(pendingAction);
        }
    }

    /**
     * Level list (state 12). The list is redrawn only on tick 1 or after a cursor move sets
     * redrawFlags. Soft key 0x10000, the fire keys or a pendingAction of 65536 start the cursor
     * level at once. Soft key 0x8000 or 32768 returns to the bottom screen through a zero-length
     * message. Digit 0 or pendingAction 1 opens the stats of the cursor level in state 41.
     */
    private static void paintLevelSelect()
    {
        if(!isPlayerReady())
            playSound(0);
        stateTicks++;
        if(stateTicks == 1)
        {
            // Clamped once on entry to 0..unlockedLevels - 1.
            if(levelCursor < 0)
                levelCursor = 0;
            if(levelCursor > unlockedLevels - 1)
                levelCursor = unlockedLevels - 1;
        }
        if(stateTicks == 1 || redrawFlags != 0)
        {
            currentGraphics.setClip(0, 0, 132, 176);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 132, 176);
            currentGraphics.setColor(16512);
            currentGraphics.fillRect(15, 34, 102, 63);
            currentGraphics.setColor(8404992);
            currentGraphics.drawRect(15, 34, 102, 63);
            menuFont.currentGroup = 1;
            menuFont.drawText(currentGraphics, getString(2, 0), 66, 17, 17);
            menuFont.currentGroup = 0;
            for(int i = 0; i < unlockedLevels; i++)
            {
                if(levelCursor == i)
                {
                    currentGraphics.setColor(13475345);
                    currentGraphics.fillRect(16, 42 + 8 * i - 4, 101, 7);
                    menuFont.drawText(currentGraphics, getString(2, 3 + i), 66, 42 + 8 * i, 3);
                } else
                {
                    menuFont.currentGroup = 0;
                    hudFont.drawText(currentGraphics, getString(2, 3 + i), 66, 42 + 8 * i, 3);
                }
            }

            redrawFlags = 0;
        }
        if(pendingAction != 65536 && (pressedKeys & 0x14020) == 0)
        {
            if(pendingAction != 32768 && (pressedKeys & 0x8000) == 0)
            {
                if((pressedKeys & 0x404) != 0)
                {
                    levelCursor += unlockedLevels - 1;
                    levelCursor %= unlockedLevels;
                    levelCursorTheme = levelThemes[levelCursor];
                    redrawFlags = 16777215;
                } else
                if((pressedKeys & 0x900) != 0)
                {
                    levelCursor++;
                    levelCursor %= unlockedLevels;
                    levelCursorTheme = levelThemes[levelCursor];
                    redrawFlags = 16777215;
                } else
                if(levelCursor < unlockedLevels && (pendingAction == 1 || (pressedKeys & 1) != 0))
                {
                    pendingAction = -1;
                    actionDelay = 0;
                    pushState();
                    stateTicks = 0;
                    redrawFlags = -1;
                    screenState = 41;
                }
            } else
            {
                pendingAction = -1;
                while(stackTop >= 0)
                    popState();
                showMessage(getString(2, 68), 0L, screenState);
                setInputLock(2);
                redrawFlags = -1;
            }
        } else
        {
            pendingAction = -1;
            pushState();
            savedLevel = -1;
            startLevel();
        }
        drawSoftKeysDefault(currentGraphics, 55, 56);
    }

    private static void drawSoftKeysDefault(Graphics g, int rightKey, int leftKey)
    {
        drawSoftKeys(g, rightKey, leftKey, 21);
    }

    private static void drawSoftKeys(Graphics g, int rightKey, int leftKey, int margin)
    {
        if(leftKey != 62)
        {
            menuFont.currentGroup = 0;
            menuFont.drawText(g, getString(1, leftKey), 1, 162, 36);
        } else
        {
            menuFont.drawText(g, " ", margin, 162, 33);
        }
        if(rightKey != 62)
        {
            menuFont.currentGroup = 0;
            menuFont.drawText(g, getString(1, rightKey), 131, 162, 40);
            return;
        }
        menuFont.drawText(g, " ", 132 - margin, 162, 33);
    }

    private static void drawFooter(int step)
    {
        if(loadingDots != null)
        {
            hudFont.drawText(currentGraphics, loadingDots[4], 66, 149, 33);
            hudFont.drawText(currentGraphics, loadingDots[step % 4], 66 + (SpriteSheet.lineWidth >> 1), 149, 36);
        }
    }

    private static void drawBanner(int titleId, int rightKey, int leftKey)
    {
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 132, 176);
        drawSoftKeysDefault(currentGraphics, rightKey, leftKey);
        menuFont.currentGroup = 1;
        menuFont.drawText(currentGraphics, getString(2, titleId), 66, 8, 3);
    }

    private static void openOverlayFromMenu()
    {
        screenState = 6;
        pushState();
        if(GraphicsEngine.overlayAvailable)
        {
            screenState = 42;
            newBadgeEnabled = false;
            int overlayId = Integer.parseInt(getString(2, 70));
            stopSound();
            if(overlayId >= 0)
                GraphicsEngine.openOverlay(" ", overlayId);
        }
    }

    private static void handleOverlayKeys()
    {
        int key = 0;
        if((pressedKeys & 0x400) != 0)
            key = 21;
        else
        if((pressedKeys & 0x800) != 0)
            key = 32;
        if((pressedKeys & 0x1000) != 0)
            key = 23;
        else
        if((pressedKeys & 0x2000) != 0)
            key = 24;
        else
        if((pressedKeys & 0x8000) != 0)
            key = 26;
        else
        if((pressedKeys & 0x14020) != 0)
            key = 25;
        else
        if((pressedKeys & 0x80000) != 0)
            key = 11;
        else
        if((pressedKeys & 1) != 0)
            key = 1;
        else
        if((pressedKeys & 2) != 0)
            key = 2;
        else
        if((pressedKeys & 4) != 0)
            key = 3;
        else
        if((pressedKeys & 8) != 0)
            key = 4;
        else
        if((pressedKeys & 0x10) != 0)
            key = 5;
        else
        if((pressedKeys & 0x20) != 0)
            key = 6;
        else
        if((pressedKeys & 0x40) != 0)
            key = 7;
        else
        if((pressedKeys & 0x80) != 0)
            key = 8;
        else
        if((pressedKeys & 0x100) != 0)
            key = 9;
        else
        if((pressedKeys & 0x200) != 0)
            key = 10;
        boolean done = GraphicsEngine.overlayKey(key);
        if(done)
            popState();
        GraphicsEngine.paintOverlay(currentGraphics);
    }

    private static void paintHelpPage()
    {
        if((pressedKeys & 0x8000) != 0)
        {
            popState();
            redrawFlags = -1;
            return;
        }
        if(redrawFlags != 0)
        {
            redrawFlags = 0;
            bufferGraphics.setClip(0, 0, 132, 176);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 132, 176);
            hudFont.currentGroup = 0;
            hudFont.drawWrappedText(bufferGraphics, getString(2, 71 + subPage), 66, 88, 132, 3);
            drawSoftKeysDefault(bufferGraphics, 55, 62);
        }
        currentGraphics.drawImage(bufferImage, 0, 0, 20);
    }

    private static void openOptions()
    {
        redrawFlags = -1;
        screenState = 10;
    }

    private static void paintOptions()
    {
        if((pressedKeys & 0x8000) != 0)
        {
            redrawFlags = -1;
            popState();
            bufferGraphics.setClip(0, 0, 132, 176);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 132, 176);
            return;
        }
        if(redrawFlags != 0)
        {
            redrawFlags = 0;
            currentGraphics.setClip(0, 0, 132, 176);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 132, 176);
            menuFont.currentGroup = 0;
            menuFont.drawText(bufferGraphics, getString(1, 10), 66, 5, 17);
            for(int line = 0; line < 9; line++)
            {
                int lineY = 61 + (line + 1 - 4) * 12;
                String text = getString(2, 72 + line);
                if(line == 1)
                    text += versionText;
                hudFont.currentGroup = 1;
                hudFont.drawText(bufferGraphics, text, 66, lineY, 17);
            }
            drawSoftKeysDefault(bufferGraphics, 55, 62);
        }
        currentGraphics.drawImage(bufferImage, 0, 0, 20);
    }

    private static void unloadGameAssets(boolean full)
    {
        menuSprite = null;
        itemIconSprite = null;
        if(full)
        {
            levelSprites = null;
            stopSound();
            releasePlayers();
        } else
        {
            for(int i = 1; i < 50; i++)
                levelSprites[i] = null;

        }
        baseTiles = null;
        overlayTiles = null;
        System.gc();
        unloadLevelData();
        resetSaveState();
        backgroundObjs = null;
        effectSlots = null;
        allObjects = null;
        doorObjects = null;
        collidables = null;
        keyObjects = null;
        exitObjects = null;
        spareObjects = null;
        GameObject.primaryTarget = null;
        GameObject.secondaryTarget = null;
        cameraTarget = null;
        if(full)
        {
            player = null;
            GameObject.player = null;
            GameObject.camera = null;
            camera = null;
        }
        System.gc();
    }

    private static void runGameFrame()
    {
        if(player.vars[57] > 0)
            player.vars[57]--;
        waitForFrame = true;
        if(endingPhase == 0 && (pressedKeys & 0x10000) != 0)
        {
            pushState();
            previousState = screenState;
            screenState = 17;
            setMenu(3, 1);
            redrawFlags = -1;
            return;
        }
        if(tutorialMessage == -1)
            updateObjects();
        else
        if((pressedKeys & 0x20) != 0 || (pressedKeys & 0x4000) != 0)
        {
            tutorialMessage = -1;
            promptDismissed = true;
            hudFlags = -1;
            drawSoftKeysDefault(currentGraphics, 62, 60);
        }
        if(screenState != 16)
            return;
        centerCamera();
        renderScene();
        if(inTransition)
            drawCurtain();
        else
            paintHud();
        if(tutorialMessage == -1)
            updateLateObjects();
        if(clearScreen)
        {
            clearScreen = false;
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 132, 176);
            hudFlags = -1;
        }
        if(endingPhase == 0 && player.state == 2 && player.isAnimDone())
        {
            endingPhase = 1;
            stopSound();
            playSound(2);
        }
        if(endingPhase == 1)
        {
            currentGraphics.setClip(0, 0, 132, 176);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 78, 132, 19);
            currentGraphics.setColor(10039808);
            currentGraphics.drawLine(0, 79, 132, 79);
            currentGraphics.drawLine(0, 78, 132, 78);
            currentGraphics.drawLine(0, 97, 132, 97);
            currentGraphics.drawLine(0, 98, 132, 98);
            menuFont.currentGroup = 1;
            menuFont.drawWrappedText(currentGraphics, getString(2, 69), 66, 88, 102, 3);
            if(actionDelay > 0)
                runAction(pendingAction);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 155, 132, 176);
            drawSoftKeysDefault(currentGraphics, 33, 61);
            if((pressedKeys & 0x8000) != 0)
            {
                runAction(33);
                needsReload = true;
                return;
            }
            if((pressedKeys & 0x10000) != 0)
            {
                mistakes++;
                enemiesAlive = 0;
                clearObjectLists();
                loadObjects();
                resetLevelState(4);
                updateCameraTarget();
                hudFlags = -1;
                drawSoftKeysDefault(currentGraphics, 62, 60);
            }
            return;
        }
    }

    private static void paintPauseMenu()
    {
        stateTicks++;
        if(stateTicks == 1 && previousState == 16)
        {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 132, 176);
            centerCamera();
            renderWorld(bufferGraphics);
            drawScriptActors(bufferGraphics);
            stopSound();
            System.gc();
            bufferGraphics.setClip(0, 0, 132, 176);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 132, 176);
            redrawFlags = 0;
        }
        currentGraphics.setClip(0, 0, 132, 176);
        currentGraphics.drawImage(bufferImage, 0, 0, 0);
        drawMenu(currentGraphics, 53);
        drawSoftKeysDefault(currentGraphics, currentMenuItems[currentMenuItems.length - 2], currentMenuItems[currentMenuItems.length - 1]);
        menuTicks++;
        menuFont.currentGroup = 1;
        if(actionDelay <= 0)
            handleMenuInput();
        if(actionDelay > 0)
        {
            drawSoftKeysDefault(currentGraphics, currentMenuItems[currentMenuItems.length - 2], currentMenuItems[currentMenuItems.length - 1]);
            runAction(pendingAction);
        }
        if(screenState == 16)
        {
            drawSoftKeysDefault(currentGraphics, 62, 60);
            lastTileX = -1;
            lastTileY = -1;
            hudFlags = -1;
            redrawFlags = -1;
        }
    }

    private static void paintSummary()
    {
        if(actionDelay == 0)
            stateTicks++;
        currentGraphics.setClip(0, 0, 132, 176);
        if(stateTicks == 1 || redrawFlags != 0)
            drawSoftKeysDefault(currentGraphics, 59, 60);
        redrawFlags = 0;
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 132, 176);
        paintSummaryText();
        if(pendingAction != 32768 && (pressedKeys & 0x8000) == 0)
        {
            if(pendingAction == 65536 || (pressedKeys & 0x10000) != 0)
            {
                pendingAction = -1;
                actionDelay = 0;
                statusText = null;
                endTransition();
                unloadGameAssets(true);
                while(stackTop >= 0)
                    popState();
                setInputLock(2);
                showMessage(getString(2, 68), 0L, screenState);
                redrawFlags = -1;
                return;
            }
        } else
        {
            pendingAction = 32768;
            actionDelay = 0;
            stateTicks = creditsStart + 30 + 1;
            creditsScroll = creditsEnd;
        }
        if(actionDelay == 0 && stateTicks > creditsStart + 30)
        {
            if(creditsScroll < creditsEnd)
            {
                stateTicks = 0;
            } else
            if(pendingAction == 32768 || (pressedKeys & 0xc020) != 0)
            {
                pendingAction = -1;
                statusText = null;
                if(loadWaiting)
                {
                    drawSoftKeysDefault(bufferGraphics, 62, 62);
                    drawLoadingScreen(true, stateTicks);
                    drawLevelIntro(currentGraphics);
                    loadWaiting = false;
                    screenState = 15;
                    stateTicks = 59;
                    return;
                }
            }
        }
        if(actionDelay > 0)
            drawSoftKeysDefault(currentGraphics, 59, 60);
    }

    private static void paintSummaryText()
    {
        currentGraphics.setClip(0, 0, 132, 176);
        hudFont.currentGroup = 0;
        if(screenState == 29)
        {
            menuFont.currentGroup = 1;
            menuFont.drawText(currentGraphics, getString(2, 20), 66, 8, 3);
            menuFont.currentGroup = 0;
            menuFont.drawText(currentGraphics, getString(2, 3 + loadedLevel), 66, 15, 17);
            hudFont.drawWrappedText(currentGraphics, getString(3, 0), 66, 96, 132, 3);
            hudFont.currentGroup = 0;
            hudFont.drawText(currentGraphics, getString(2, 84), 66, 159, 33);
            return;
        }
        hudFont.drawWrappedText(currentGraphics, statusText, 18, 77, 110, 20);
    }

    private static void drawLabelRow(Graphics g, int y, String label, String value)
    {
        drawLabelPair(g, 4, 128, y, label, value);
    }

    private static void drawLabelPair(Graphics g, int labelX, int valueX, int y, String label, String value)
    {
        hudFont.drawText(g, label, labelX, y, 20);
        hudFont.drawText(g, value, valueX, y, 24);
    }

    private static void paintLevelStats()
    {
        paintStatsFor(currentLevel - 1);
    }

    private static void paintStatsFor(int level)
    {
        if(level == -1)
            level = 6;
        stateTicks++;
        drawBanner(28, 62, 58);
        hudFont.currentGroup = 0;
        drawLabelRow(currentGraphics, 54, getString(2, 39), "" + accuracyByLevel[level] + "%");
        if(bonusTotal > 0)
            drawLabelRow(currentGraphics, 66, getString(2, 40), "" + bonusPctByLevel[level] + "%");
        else
            drawLabelRow(currentGraphics, 66, getString(2, 40), "100%");
        drawLabelRow(currentGraphics, 78, getString(2, 41), "" + comboByLevel[level]);
        drawLabelRow(currentGraphics, 90, getString(2, 36), "" + mistakesByLevel[level]);
        hudFont.drawText(currentGraphics, getString(2, 17 + difficulty), 44, 154, 20);
        if(stateTicks == 2)
        {
            levelSprites = null;
            player = null;
            GameObject.player = null;
            if(iconSprites != null && currentLevel >= 3)
                iconSprites[0].clearImages(0, 109, 118);
            GameObject.camera = null;
            camera = null;
            System.gc();
        }
        if(stateTicks % 16 < 8)
        {
            menuFont.currentGroup = 1;
            if(newRecord)
            {
                menuFont.drawText(currentGraphics, getString(2, 38), 66, 108, 17);
                menuFont.drawText(currentGraphics, getString(2, 51 + rank), 66, 128, 17);
            } else
            {
                menuFont.drawText(currentGraphics, getString(2, 51 + rank), 66, 113, 17);
            }
        }
        if((pressedKeys & 0x14020) != 0)
        {
            if(screenState != 19 && screenState != 41)
            {
                popState();
                redrawFlags = -1;
                return;
            }
            if(level == 6)
            {
                while(stackTop >= 0)
                    popState();
                if(maxDifficulty < 2)
                    maxDifficulty++;
                if(GraphicsEngine.overlayItemCount > 0)
                {
                    showMessage(getString(2, 67), -1L, 43);
                    return;
                }
                showMessage(getString(2, 67), -1L, 6);
                return;
            }
            levelCursor = level + 1;
            levelCursorTheme = levelTheme;
            startLevel();
            stateTicks = 0;
            return;
        }
        if((pressedKeys & 1) != 0 && level == levelCursor && screenState == 41)
        {
            popState();
            redrawFlags = -1;
        }
    }

    private static void enterResultsState()
    {
        screenState = 19;
    }

    private static void paintStatsScreen()
    {
        stateTicks++;
        if((pressedKeys & 0x8000) != 0)
        {
            popState();
            redrawFlags = -1;
            bufferGraphics.setClip(0, 0, 132, 176);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 132, 176);
            return;
        }
        if(((pressedKeys & 0x2000) != 0 || (pressedKeys & 0x40) != 0) && statsPage < 2)
        {
            statsPage++;
            stateTicks = 1;
        }
        if(((pressedKeys & 0x1000) != 0 || (pressedKeys & 0x10) != 0) && statsPage > 1)
        {
            statsPage--;
            stateTicks = 1;
        }
        if(stateTicks == 1)
        {
            // The page is drawn once into the back buffer, which each frame copies to the screen.
            Graphics screen = currentGraphics;
            currentGraphics = bufferGraphics;
            drawBanner(29, 55, 62);
            scoreByLevel[7] = 0;
            hudFont.currentGroup = 0;
            hudFont.drawText(currentGraphics, getString(2, 14), 4, 8, 20);
            hudFont.drawText(currentGraphics, getString(2, 15), 150, 8, 24);
            int row = 0;
            int first = (statsPage - 1) * 6;
            int end = first + 6;
            if(end > 7)
                end = 7;
            for(int level = first; level < end; level++)
            {
                if(level < unlockedLevels)
                {
                    scoreByLevel[7] += scoreByLevel[level];
                    hudFont.currentGroup = 0;
                    hudFont.drawText(currentGraphics, getString(2, 3 + level), 4, 26 + row * 13, 20);
                    hudFont.drawText(currentGraphics, "" + scoreByLevel[level], 150, 26 + row * 13, 24);
                    row++;
                    hudFont.drawText(currentGraphics, getString(2, 16), 85, 26 + row * 13, 24);
                    hudFont.drawText(currentGraphics, getString(2, 51 + rankByLevel[level]), 165, 26 + row * 13, 24);
                } else
                {
                    hudFont.currentGroup = 0;
                    hudFont.drawText(currentGraphics, getString(2, 3 + level), 4, 26 + row * 13, 20);
                    hudFont.drawText(currentGraphics, getString(2, 46), 150, 26 + row * 13, 17);
                }
                row++;
            }

            rankByLevel[7] = 4;
            for(int level = first; level < end; level++)
                if(rankByLevel[level] < rankByLevel[7])
                    rankByLevel[7] = rankByLevel[level];

            hudFont.currentGroup = 0;
            hudFont.drawText(currentGraphics, getString(2, 50), 4, 123, 20);
            hudFont.drawText(currentGraphics, "" + scoreByLevel[7], 150, 123, 24);
            hudFont.drawText(currentGraphics, getString(2, 51 + rankByLevel[7]), 165, 123, 24);
            currentGraphics.setColor(6000848);
            currentGraphics.drawLine(14, 18, 118, 18);
            currentGraphics.drawLine(14, 120, 118, 120);
            currentGraphics = screen;
        }
        currentGraphics.drawImage(bufferImage, 0, 0, 20);
    }

    private static void showMessage(String text, long duration, int returnState)
    {
        messageText = text;
        messageDuration = duration;
        messageStartTime = -1L;
        lastState = screenState;
        resumeState = returnState;
        stateTicks = 0;
        // a negative duration waits for a key press in a message box
        if(duration < 0L)
        {
            screenState = 21;
            redrawFlags = -1;
            return;
        }
        screenState = 20;
        redrawFlags = 1;
    }

    private static void paintMessage()
    {
        if((redrawFlags & 2) != 0)
        {
            redrawFlags &= ~2;
            drawLoadingScreen(true, stateTicks);
        }
        if(messageStartTime < 0L)
        {
            currentGraphics.setColor(11154227);
            for(int x = -176; x < 132; x += 2)
                currentGraphics.drawLine(x, 0, x + 176, 176);
        }
        if((redrawFlags & 1) != 0)
            drawLoadingScreen(true, stateTicks);
        long nowMs = System.currentTimeMillis();
        if(messageStartTime < 0L)
            messageStartTime = nowMs;
        if(pressedKeys != 0 && nowMs - messageStartTime >= 1000L || nowMs - messageStartTime >= messageDuration)
        {
            screenState = resumeState;
            redrawFlags = -1;
        }
    }

    private static void paintMessageBox()
    {
        stateTicks++;
        if(stateTicks == 1 || redrawFlags != 0)
        {
            bufferGraphics.setClip(0, 0, 132, 176);
            drawBanner(30, 62, 58);
            menuFont.currentGroup = 0;
            menuFont.drawWrappedText(currentGraphics, messageText, 66, 88, 112, 3);
            drawSoftKeysDefault(currentGraphics, 62, 58);
            redrawFlags = 0;
        }
        if((pressedKeys & 0x14020) != 0)
        {
            screenState = resumeState;
            needsReload = true;
            if(iconSprites != null)
                iconSprites[0].clearImages(0, 109, 118);
            redrawFlags = -1;
            stateTicks = 0;
        }
    }

    private static void fillFlatTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        int sameCoord;
        int otherA;
        int otherB;
        int startPos;
        int endPos;
        if(y1 == y2)
        {
            sameCoord = y1;
            otherA = x3;
            otherB = y3;
            startPos = x1 < x2 ? x1 : x2;
            endPos = (x1 + x2) - startPos;
        } else
        if(y2 == y3)
        {
            sameCoord = y2;
            otherA = x1;
            otherB = y1;
            startPos = x2 < x3 ? x2 : x3;
            endPos = (x2 + x3) - startPos;
        } else
        {
            sameCoord = y3;
            otherA = x2;
            otherB = y2;
            startPos = x1 < x3 ? x1 : x3;
            endPos = (x1 + x3) - startPos;
        }
        currentGraphics.setColor(16776960);
        for(int step = startPos; step <= endPos; step++)
            currentGraphics.drawLine(step, sameCoord, otherA, otherB);

    }

    private static void paintHud()
    {
        currentGraphics.setClip(0, 0, 132, 176);
        if(tutorialStep < 4)
        {
            int playerX = player.x >> 8;
            int playerY = player.y >> 8;
            tutorialMessage = -1;
            if(currentLevel == 0)
            {
                if(playerX < 200 && tutorialStep < 1 && !promptDismissed)
                    tutorialMessage = 1;
                else
                {
                    if(tutorialStep == 0)
                    {
                        tutorialStep = 1;
                        promptDismissed = false;
                    }
                    if(playerX > 450 && playerX < 500 && tutorialStep < 2 && !promptDismissed)
                        tutorialMessage = 2;
                    else
                    {
                        if(tutorialStep == 1 && playerX > 500)
                        {
                            tutorialStep = 2;
                            promptDismissed = false;
                        }
                        if(playerX > 590 && playerX < 650 && tutorialStep < 3 && !promptDismissed)
                            tutorialMessage = 3;
                        else
                        {
                            if(tutorialStep == 2 && playerX > 650)
                            {
                                tutorialStep = 3;
                                promptDismissed = false;
                            }
                            if(playerX > 1560 && playerX < 1580 && playerY < 195 && playerY > 175 && tutorialStep < 4 && !promptDismissed)
                                tutorialMessage = 4;
                            else
                            if(playerX > 1800)
                                tutorialStep = 4;
                        }
                    }
                }
            } else
            if(currentLevel == 1)
            {
                if(playerX < 250 && tutorialStep < 4 && !promptDismissed)
                    tutorialMessage = 1;
                else
                    tutorialStep = 4;
            } else
            {
                tutorialStep = 4;
            }
            if(tutorialMessage > -1)
            {
                currentGraphics.setColor(2826511);
                currentGraphics.fillRect(0, 0, 132, 30);
                currentGraphics.fillRect(0, 146, 132, 30);
                currentGraphics.setColor(6112796);
                currentGraphics.drawLine(0, 28, 132, 28);
                currentGraphics.drawLine(0, 144, 132, 144);
                currentGraphics.setColor(0);
                currentGraphics.drawLine(0, 29, 132, 29);
                currentGraphics.drawLine(0, 145, 132, 145);
                hudFont.currentGroup = 0;
                hudFont.lineSpacing = 2;
                hudFont.drawWrappedText(currentGraphics, getString(3, tutorialMessage), 66, 15, 128, 3);
                hudFont.drawText(currentGraphics, getString(2, 83), 66, 161, 3);
                fillFlatTriangle(2, 170, 10, 170, 6, 174);
                return;
            }
        }
        if(barState != 0)
        {
            if(barState == 1)
            {
                barSize++;
                if(barSize >= 4)
                    barState = 2;
            }
            if(barState == 3)
            {
                barSize--;
                if(barSize <= 0)
                    barState = 0;
                hudFlags |= 0xffff0000;
            }
            if(barSize > 0)
            {
                int barHeight = barSize << 3;
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 152 - barHeight, 132, barHeight);
                if(barHeight > 0)
                    currentGraphics.fillRect(0, 0, 132, barHeight);
            }
        }
        if(player.type == 18954)
        {
            focusTimer--;
            if((hudFlags & 0x10000) != 0)
            {
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 152, 132, 27);
                hudFont.currentGroup = 0;
                drawItemIcon(player.vars[5]);
                int ammo = 0;
                if(player.vars[5] == 2)
                    ammo = player.vars[43];
                else
                if(player.vars[5] == 4)
                    ammo = player.vars[13];
                else
                if(player.vars[5] == 8)
                    ammo = player.vars[35];
                else
                if(player.vars[5] == 16)
                    ammo = player.vars[35];
                if(player.vars[5] == 1)
                {
                    hudFont.drawText(currentGraphics, "\u00fb", 117, 170, 36);
                } else
                {
                    if(ammo < 0)
                        ammo = 0;
                    hudFont.drawText(currentGraphics, "" + ammo, 117, 170, 36);
                }
            }
            if((hudFlags & 0x20000) != 0)
            {
                levelSprites[2].drawGroup(currentGraphics, 33, 1, 160, 0, 0, 0);
                int bars = player.health * 15 / 100;
                currentGraphics.setColor(16777215);
                currentGraphics.fillRect(9, 160, 70, 7);
                currentGraphics.setColor(0);
                currentGraphics.fillRect(10, 161, 68, 5);
                if(bars > 5)
                    currentGraphics.setColor(1038336);
                else
                    currentGraphics.setColor(11862016);
                for(int i = 0; i <= bars + 1 && bars > 0; i++)
                    currentGraphics.fillRect(10 + i * 4, 161, 4, 5);

                fillFlatTriangle(2, 170, 10, 170, 6, 174);
                healthDrawCount++;
            }
            hudFlags = 0;
        }
    }

    private static void drawItemIcon(int type)
    {
        if(itemIconSprite == null)
            itemIconSprite = GameObject.getSprite(2);
        if(type == 1)
            type = 10;
        else
        if(type == 2)
            type = 11;
        else
        if(type == 4)
            type = 10;
        else
        if(type == 8)
            type = 12;
        else
        if(type == 16)
            type = 13;
        itemIconSprite.drawRegion(currentGraphics, type, 0, 96, 164, 0, 0, 0);
    }

    /**
     * Draws one map cell. Tile bytes are read unsigned (0..255) and looked up in the level's index
     * table. A negative id leaves the cell empty, and pos at or beyond mapLimit (the map's size) is
     * ignored.
     */
    private static void drawTile(Graphics g, int pos, int x, int y, byte[] tileMap, int mapLimit)
    {
        if(pos < 0 || pos >= mapLimit)
            return;
        short gfxId;
        if(tileMap == mapTiles)
            gfxId = tileIndexMap[mapTiles[pos] & 0xff];
        else
        if(auxMapTiles != null)
            gfxId = auxTileIndex[auxMapTiles[pos] & 0xff];
        else
            gfxId = tileIndexMap[mapTiles[pos] & 0xff];
        if(gfxId < 0)
            return;
        if(tileMap == mapTiles)
        {
            baseTiles.drawGroup(g, gfxId, x, y, 0, 0, 0);
            return;
        }
        if(auxMapTiles != null && tileMap == auxMapTiles && levelOverlayTiles[currentLevel] != -1)
            overlayTiles.drawGroup(g, gfxId, x, y, 0, 0, 0);
    }

    private static void drawMapRegion(Graphics g, int offsetX, int offsetY, int camX, int camY)
    {
        int startX = offsetX - (camX & 0xf);
        int startY = offsetY - (camY & 0xf);
        int mapX = camX >> 4;
        int mapY = camY >> 4;
        int cols = (camX + 192 - 1 >> 4) - mapX;
        int rows = (camY + 221 - 1 >> 4) - mapY;
        g.setColor(7192575);
        g.fillRect(0, 0, 132, 176);
        for(int row = 0; row <= rows; row++)
        {
            int pos = mapX + (mapY + row) * mapWidth;
            int auxPos = mapX + (mapY + row) * auxMapWidth;
            int tileY = startY + (row << 3) + (row << 1) + row;
            for(int col = 0; col <= cols; col++)
            {
                int tileX = startX + (col << 3) + (col << 1) + col;
                if(auxMapTiles != null && levelOverlayTiles[currentLevel] != -1)
                {
                    drawTile(g, auxPos, tileX, tileY, auxMapTiles, auxMapSize);
                    auxPos++;
                }
                drawTile(g, pos, tileX, tileY, mapTiles, mapSize);
                pos++;
            }
        }
    }

    private static void updateClip()
    {
        int top = 0;
        int height = 152;
        if(inTransition && transitionStage == 0)
        {
            top = 52;
            height = 72;
        }
        if(barSize > 0)
        {
            if(clipY < barSize << 3)
                clipY = barSize << 3;
            if(clipY + clipH > 152 - (barSize << 3))
                clipH = 152 - (barSize << 3) - clipY;
        }
        clipX = 0;
        clipY = top;
        clipW = 132;
        clipH = height;
    }

    private static void renderScene()
    {
        renderWorld(currentGraphics);
    }

    private static void renderWorld(Graphics g)
    {
        int minCamX = -((mapWidth << 4) - 192 << 8);
        int minCamY = -((mapHeight << 4) - 221 << 8);
        if(inTransition)
        {
            camera.x = scriptCamX;
            camera.y = scriptCamY;
        } else
        {
            if(cameraOffsetX > 0)
                cameraOffsetX = 0;
            if(cameraOffsetX < minCamX)
                cameraOffsetX = minCamX;
            if(cameraOffsetY > 0)
                cameraOffsetY = 0;
            if(cameraOffsetY < minCamY)
                cameraOffsetY = minCamY;
            if(cameraLooksRight != 1 && cameraLooksLeft != 1 && cameraCentered != 1 && player.state != 6)
            {
                if(player.anim != 22 && player.anim != 23 && player.anim != 24 && player.anim != 17 && player.anim != 25 && player.anim != 26
                        && player.anim != 27 && player.anim != 0 && player.anim != 9 && player.anim != 10 && player.anim != 11 && player.anim != 2)
                {
                    camera.x = (camera.x << 1) + camera.x + cameraOffsetX >> 2;
                    camera.y = (camera.y << 1) + camera.y + cameraOffsetY >> 2;
                } else
                if(player.anim != 0 && player.anim != 2)
                {
                    if(player.anim != 11 || !player.isAnimDone())
                    {
                        if(player.anim != 9 && player.anim != 10 && player.anim != 11)
                        {
                            camera.x = (camera.x << 1) + camera.x + cameraOffsetX >> 2;
                            camera.y = (camera.y << 1) + camera.y + cameraOffsetY >> 2;
                        } else
                        if(player.anim == 9 || player.anim == 10 || player.anim == 11)
                        {
                            camera.x = (camera.x << 1) + camera.x + cameraOffsetX >> 2;
                        }
                    }
                } else
                if(cameraTarget != null)
                {
                    camera.x = camera.x + cameraOffsetX >> 1;
                    camera.y = camera.y + cameraOffsetY >> 1;
                }
            } else
            {
                camera.x = ((camera.x << 2) + camera.x + cameraOffsetX) / 6;
                camera.y = ((camera.y << 2) + camera.y + cameraOffsetY) / 6;
            }
        }
        // snap the camera to whole screen pixels (tiles are 11 pixels for 16 map units)
        camera.x = (camera.x << 3) + (camera.x << 1) + camera.x >> 4;
        camera.x &= ~0xff;
        camera.x = (camera.x << 4) / 11;
        camera.y = (camera.y << 3) + (camera.y << 1) + camera.y >> 4;
        camera.y &= ~0xff;
        camera.y = (camera.y << 4) / 11;
        int limitX = (((minCamX << 3) + (minCamX << 1) + minCamX >> 4 & ~0xff) << 4) / 11;
        int limitY = (((minCamY << 3) + (minCamY << 1) + minCamY >> 4 & ~0xff) << 4) / 11;
        if(camera.x > 0)
            camera.x = 0;
        if(camera.x < limitX)
            camera.x = limitX;
        if(camera.y > 0)
            camera.y = 0;
        if(camera.y < limitY)
            camera.y = limitY;
        updateClip();
        camera.bounds[0] = -camera.x;
        camera.bounds[1] = -camera.y;
        camera.bounds[2] = -camera.x + 49152;
        camera.bounds[3] = -camera.y + 56576;
        camera.vars[0] = player.x - 49152;
        camera.vars[1] = player.y - 28288;
        camera.vars[2] = player.x + 49152;
        camera.vars[3] = player.y + 28288;
        cameraMoved = camera.x >> 8 != -lastCamX || camera.y >> 8 != -lastCamY;
        if(cameraMoved)
        {
            for(int i = 0; i < backgroundCount; i++)
            {
                backgroundObjs[i].refreshView();
            }
        }
        if(cameraMoved)
        {
            for(int i = 0; i < 48; i++)
            {
                GameObject obj;
                if((obj = effectSlots[i]) != null)
                    obj.refreshView();
            }
        }
        for(int i = 0; i < objectCount; i++)
        {
            allObjects[i].refreshView();
        }
        updateScroll(-(camera.x >> 8), -(camera.y >> 8));
        if(screenState != 17)
            drawTiledBackground();
        else
            drawMapRegion(g, 0, 0, -(camera.x >> 8), -(camera.y >> 8));
        g.setClip(clipX, clipY, clipW, clipH);
        for(int i = 0; i < backgroundCount; i++)
        {
            GameObject obj;
            if((obj = backgroundObjs[i]).inRange(4))
                obj.draw(g);
        }
        for(int i = 0; i < 48; i++)
        {
            GameObject obj;
            if((obj = effectSlots[i]) != null && ((obj.flags & 0x80000000) != 0 || obj.inRange(4)) && !inTransition)
                obj.draw(g);
        }
        for(int layer = 1; layer <= 2; layer++)
        {
            for(int i = 0; i < objectCount; i++)
            {
                GameObject obj;
                if((obj = allObjects[i]).layer == layer && ((obj.flags & 0x80000000) != 0 || obj.inRange(4))
                        && (!GameObject.darkMode || obj.type != 18954 && obj.type != 19211 && obj.type != 7 && obj.type != 8 && obj.type != 19224))
                    obj.draw(g);
            }
        }
        if(inTransition)
            drawScriptOverlay();
        if(animCounter != 0)
            drawDarkObjects();
    }

    private static void drawDarkObjects()
    {
        if(GameObject.darkMode)
        {
            for(int layer = 1; layer <= 2; layer++)
            {
                for(int i = 0; i < objectCount; i++)
                {
                    GameObject obj;
                    if((obj = allObjects[i]).layer == layer && ((obj.flags & 0x80000000) != 0 || obj.inRange(4))
                            && (obj.type == 18954 || obj.type == 19211 || obj.type == 19224 || obj.type == 7 || obj.type == 8))
                        obj.draw(currentGraphics);
                }
            }
        }
        animCounter++;
        if(animCounter == 0)
            hudFlags = -1;
    }

    private static void persistProgress(boolean save)
    {
        RecordStore store = null;
        try
        {
            RecordEnumeration records = (store = RecordStore.openRecordStore(recordStoreName, true)).enumerateRecords(null, null, false);
            if(save)
            {
                byte[] record = new byte[596];
                int offset = 0;
                record[offset++] = musicOn ? (byte)1 : (byte)0;
                record[offset++] = newBadgeEnabled ? (byte)1 : (byte)0;
                record[offset++] = (byte)unlockedLevels;
                record[offset++] = (byte)currentLevel;
                record[offset++] = (byte)unlockThreshold;
                record[offset++] = (byte)difficulty;
                for(int i = 0; i < 7; i++)
                    offset = writeInt(record, offset, accuracyByLevel[i]);

                for(int i = 0; i < 7; i++)
                    offset = writeInt(record, offset, bonusPctByLevel[i]);

                for(int i = 0; i < 7; i++)
                    offset = writeInt(record, offset, comboByLevel[i]);

                for(int i = 0; i < 7; i++)
                    offset = writeInt(record, offset, mistakesByLevel[i]);

                for(int i = 0; i < 7; i++)
                    offset = writeInt(record, offset, difficultyByLevel[i]);

                for(int i = 0; i < 7; i++)
                    offset = writeInt(record, offset, scoreByLevel[i]);

                for(int i = 0; i < 7; i++)
                    record[offset++] = rankByLevel[i];

                record[offset] = (byte)maxDifficulty;
                if(records.hasNextElement())
                    store.setRecord(records.nextRecordId(), record, 0, record.length);
                else
                    store.addRecord(record, 0, record.length);
            } else
            if(records.hasNextElement())
            {
                byte[] record = store.getRecord(records.nextRecordId());
                int offset = 0;
                musicOn = record[offset++] != 0;
                newBadgeEnabled = record[offset++] != 0;
                unlockedLevels = record[offset++] & 0xff;
                currentLevel = record[offset++] & 0xff;
                unlockThreshold = record[offset++] & 0xff;
                difficulty = record[offset++] & 0xff;
                if(currentLevel >= 7)
                    currentLevel = 6;
                levelTheme = levelThemes[currentLevel];
                for(int i = 0; i < 7; i++)
                {
                    accuracyByLevel[i] = readInt(record, offset);
                    offset += 4;
                }

                for(int i = 0; i < 7; i++)
                {
                    bonusPctByLevel[i] = readInt(record, offset);
                    offset += 4;
                }

                for(int i = 0; i < 7; i++)
                {
                    comboByLevel[i] = readInt(record, offset);
                    offset += 4;
                }

                for(int i = 0; i < 7; i++)
                {
                    mistakesByLevel[i] = readInt(record, offset);
                    offset += 4;
                }

                for(int i = 0; i < 7; i++)
                {
                    difficultyByLevel[i] = readInt(record, offset);
                    offset += 4;
                }

                for(int i = 0; i < 7; i++)
                {
                    scoreByLevel[i] = readInt(record, offset);
                    offset += 4;
                }

                for(int i = 0; i < 7; i++)
                    rankByLevel[i] = record[offset++];

                maxDifficulty = record[offset];
            }
            records.destroy();
        }
        catch(Exception exception) { }
        try
        {
            if(store != null)
                store.closeRecordStore();
        }
        catch(Exception exception) { }
        System.gc();
    }

    public static void addObject(GameObject obj)
    {
        if(restoringObjects)
        {
            obj.id = objectIdCounter++;
            for(int i = 0; i < savedRemovedCount; i++)
            {
                if(obj.id == savedRemovedIds[i])
                    return;
            }

        } else
        {
            obj.id = -1;
        }
        if(obj.layer == -1)
        {
            if(backgroundCount < 48)
            {
                backgroundObjs[backgroundCount] = obj;
                backgroundCount++;
            }
        } else
        if(obj.layer == 0)
        {
            effectSlots[effectCursor % 48] = obj;
            effectCursor++;
        } else
        if(objectCount < 232)
        {
            allObjects[objectCount] = obj;
            objectCount++;
            if((obj.type & 0x100) != 0)
            {
                collidables[collidableCount] = obj;
                collidableCount++;
            }
            if(restoringObjects)
            {
                if(obj.type == 65)
                {
                    doorObjects[doorCount] = obj;
                    doorCount++;
                }
                if(obj.type == 79)
                {
                    keyObjects[keyCount] = obj;
                    keyCount++;
                }
                if(obj.type == 104)
                {
                    exitObjects[exitCount] = obj;
                    exitCount++;
                }
            }
        }
    }

    public static void removeObject(GameObject obj)
    {
        if(obj == null)
            return;
        if(obj.id != -1 && removedCount < removedIds.length)
            removedIds[removedCount++] = obj.id;
        obj.flags |= 0x80000;
        objectsRemoved = true;
    }

    private static void resetLevelState(int flags)
    {
        if((flags & 1) != 0)
        {
            resetSaveState();
            clearObjectLists();
        }
        if((flags & 2) != 0)
        {
            enemiesAlive = 0;
            enemiesDowned = 0;
            shotsHit = 0;
            bonusEarned = 0;
            bonusTotal = 0;
            bestCombo = 0;
            if(flags != 255)
                mistakes = 0;
            loadObjects();
        }
        if((flags & 4) != 0)
        {
            setInputLock(2);
            lastTileX = -1;
            lastTileY = -1;
            clearScreen = true;
            screenState = 16;
            stopSound();
            playSound(1);
        }
        if(currentLevel == 0 && savedValues[0] == 0)
            startTransition(1);
        if(player.linked != null)
            player.linked = null;
        resetWeapons();
        updateCameraTarget();
    }

    private static void resetWeapons()
    {
        if((player.vars[6] & 0x10) != 0 && player.vars[35] > 0)
        {
            player.vars[35] = 60;
            player.vars[5] = 16;
        } else
        if((player.vars[6] & 8) != 0 && player.vars[35] > 0)
        {
            player.vars[35] = 30;
            player.vars[5] = 8;
        } else
            player.vars[35] = 0;
        if((player.vars[6] & 4) != 0 && player.vars[13] > 0)
        {
            player.vars[13] = 20;
            player.vars[5] = 4;
        }
        if((player.vars[6] & 2) != 0 && player.vars[43] > 0)
        {
            player.vars[43] = 20;
            player.vars[5] = 2;
        } else
            player.vars[43] = 0;
        player.vars[5] = 1;
    }

    private static void unloadLevelData()
    {
        if(camera != null)
        {
            camera.x = 0;
            camera.y = 0;
        }
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        tileIndexMap = null;
        mapTiles = null;
        tileImages = null;
        auxTileIndex = null;
        auxMapTiles = null;
        auxTileImages = null;
        scriptBytes = null;
        levelObjectData = null;
        unloadStrings(3);
        loadedLevel = -1;
        if(savedLevel != currentLevel)
            resetSaveState();
        System.gc();
        clearObjectLists();
    }

    private static void clearObjectLists()
    {
        if(backgroundObjs != null)
        {
            for(int i = 0; i < 48; i++)
                backgroundObjs[i] = null;

        }
        backgroundCount = 0;
        if(effectSlots != null)
        {
            for(int i = 0; i < 48; i++)
                effectSlots[i] = null;

        }
        effectCursor = 0;
        if(allObjects != null)
        {
            for(int i = 0; i < 232; i++)
                allObjects[i] = null;

        }
        objectCount = 0;
        if(doorObjects != null)
        {
            for(int i = 0; i < 48; i++)
                doorObjects[i] = null;

        }
        doorCount = 0;
        if(keyObjects != null)
        {
            for(int i = 0; i < 160; i++)
                keyObjects[i] = null;

        }
        keyCount = 0;
        if(exitObjects != null)
        {
            for(int i = 0; i < 1; i++)
                exitObjects[i] = null;

        }
        exitCount = 0;
        if(collidables != null)
        {
            for(int i = 0; i < 192; i++)
                collidables[i] = null;

        }
        collidableCount = 0;
        if(spareObjects != null)
        {
            for(int i = 0; i < 20; i++)
                spareObjects[i] = null;

        }
        resetPlayState();
    }

    private static void resetPlayState()
    {
        endingPhase = 0;
        focusTimer = -1;
        frameDelay = 1;
        barSize = 0;
        barState = 0;
        hudFlags = -1;
        lastTileX = -1;
        lastTileY = -1;
        lastCamX = -1;
        lastCamY = -1;
        inTransition = false;
        scriptSkip = false;
        cameraLocked = false;
        animCounter = 0;
        cameraTarget = null;
        System.gc();
    }

    private static void drawLevelIntro(Graphics g)
    {
        introIndex = currentLevel % 4;
        hudFont.currentGroup = 1;
        hudFont.drawText(g, getString(2, 65), 66, 10, 3);
        hudFont.currentGroup = 0;
        hudFont.drawWrappedText(g, getString(2, 21 + introIndex), 66, 88, 132, 3);
    }

    private static void runLevelLoad()
    {
        if(stateTicks == 1)
        {
            tutorialStep = 0;
            tutorialMessage = -1;
            promptDismissed = false;
            drawSoftKeysDefault(bufferGraphics, 62, 62);
            stopSound();
            GameObject.currentFlags = GameObject.storedFlags;
        }
        drawLoadingScreen(true, stateTicks);
        drawLevelIntro(currentGraphics);
        int barWidth = 20;
        if(stateTicks <= 111)
        {
            if(stateTicks < 59)
                barWidth = 20 * stateTicks / 59;
            else
                barWidth = 20 * ((stateTicks - 59) + 1) / 52;
        }
        currentGraphics.setColor(2008517);
        currentGraphics.fillRect(5, 154, 122, 10);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(6, 155, 120, 8);
        if(barWidth < 1)
            barWidth = 1;
        if(barWidth > 0)
        {
            currentGraphics.setColor(15793920);
            currentGraphics.fillRect(6, 155, barWidth * 6, 8);
            currentGraphics.setColor(13409026);
            currentGraphics.drawLine((barWidth * 6 + 66) - 60 - 2, 155, (barWidth * 6 + 66) - 60 - 2, 162);
            currentGraphics.drawLine((barWidth * 6 + 66) - 60 - 4, 155, (barWidth * 6 + 66) - 60 - 4, 162);
        }
        if(redrawFlags != 0)
        {
            redrawFlags = 0;
            return;
        }
        stateTicks++;
        if(stateTicks == 2)
        {
            unloadGameAssets(true);
        } else
        if(stateTicks == 110)
        {
            hudFont.buildImages(0, 0, -1, -1);
            createPlayers(false);
        } else
        if(stateTicks == 5)
        {
            levelSprites = new SpriteSheet[50];
            loadResource("/s2", false);
        } else
        if(stateTicks >= 6 && stateTicks <= 55)
        {
            int idx = stateTicks - 6;
            if((spriteLevelMasks[idx] & 1 << currentLevel) != 0)
                if(idx <= 4)
                {
                    levelSprites[idx] = iconSprites[idx];
                } else
                {
                    levelSprites[idx] = new SpriteSheet();
                    levelSprites[idx].loadFrames(readResource(idx), 0);
                    discardResource(idx);
                }
        } else
        if(stateTicks == 56)
        {
            if(levelSprites[0] != null)
            {
                for(int i = 0; i < 3; i++)
                {
                    levelSprites[0].loadPalette(i, readResource(50 + i));
                    discardResource(50 + i);
                }

            }
            if(levelSprites[1] != null)
            {
                for(int i = 0; i < 3; i++)
                {
                    levelSprites[1].loadPalette(i, readResource(58 + i));
                    discardResource(58 + i);
                }

            }
            closeResource();
            scanLevelFlags();
        } else
        if(stateTicks >= 60 && stateTicks <= 109)
        {
            int idx = stateTicks - 60;
            if(levelSprites[idx] != null)
            {
                if(idx == 0)
                {
                    levelSprites[idx].mirrorMaskMode = 0;
                    if(currentLevel >= 3)
                        levelSprites[idx].buildImages(0, 109, 118, -1);
                } else
                if(idx != 1 && idx > 4)
                {
                    levelSprites[idx].buildImages(0, 0, -1, -1);
                    levelSprites[idx].clearPixelData();
                }
            }
        } else
        if(stateTicks == 57)
        {
            tileBehavior = tileBehaviorSets[levelTheme];
            backgroundObjs = new GameObject[48];
            effectSlots = new GameObject[48];
            allObjects = new GameObject[232];
            doorObjects = new GameObject[48];
            collidables = new GameObject[192];
            keyObjects = new GameObject[160];
            exitObjects = new GameObject[1];
            player = new GameObject(18954, 0, 0, 0, null);
            player.vars[59] = 0;
            GameObject.player = player;
        } else
        if(stateTicks == 3)
        {
            camera = new GameObject();
            GameObject.camera = camera;
            loadLevel(currentLevel);
        } else
        if(stateTicks == 4)
        {
            loadTileSets();
            if(levelTheme == 1 && currentLevel != 2)
                baseTiles.currentGroup = 1;
        } else
        if(stateTicks == 59)
        {
            prepareTileSets();
            drawBanner(20, 59, 60);
            screenState = 29;
            creditsScroll = 0;
            Thread.yield();
            stopSound();
            playSound(7);
            setInputLock(5);
            loadWaiting = true;
        } else
        if(stateTicks == 58)
        {
            resetLevelState(3);
            persistProgress(true);
        } else
        if(stateTicks == 111)
        {
            drawSoftKeysDefault(currentGraphics, 62, 60);
            resetLevelState(4);
        }
        Thread.yield();
    }

    private static void scanLevelFlags()
    {
        int pos = 0;
        int[] fields = new int[23];
        int[] params = new int[20];
        loadResource("/l0b", false);
        byte[] data = readResource(0 + currentLevel);
        levelFlags = new boolean[3];
        for(int i = 0; i < 3; i++)
            levelFlags[i] = false;

        while(pos < data.length)
        {
            for(int i = 0; i < 23; i++)
                fields[i] = 0;

            int count = data[pos++] & 0xff;
            for(int i = 0; i < count; i++)
                fields[i] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));

            int kind = fields[0];
            for(int i = 0; i < 20; i++)
                params[i] = fields[i + 3];

            if(kind != 1)
                continue;
            if(params[5] == 1)
            {
                levelFlags[1] = true;
                continue;
            }
            if(params[5] == 0)
            {
                switch(currentLevel)
                {
                case 5:
                case 6:
                case 10:
                case 14:
                case 15:
                    levelFlags[0] = true;
                    continue;
                default:
                    continue;
                }
            }
            switch(currentLevel)
            {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 13:
            case 14:
            case 15:
            case 16:
                levelFlags[2] = true;
                continue;
            default:
                continue;
            }
        }
        closeResource();
    }

    private static void loadLevel(int level)
    {
        loadedLevel = level;
        loadResource("/l0b", false);
        levelObjectData = readResource(0 + level);
        scriptBytes = readResource(7 + level);
        loadStrings(3, readResource(14 + level), readResource(21 + level));
        closeResource();
        loadResource("/l0a", false);
        byte[] header = readResource(0 + level);
        mapTiles = readResource(7 + level);
        mapWidth = readShort(header, 0);
        mapHeight = readShort(header, 2);
        mapSize = mapWidth * mapHeight;
        int count = header[4] & 0xff;
        tileIndexMap = new short[count];
        int i = 0;
        int pos = 5;
        while(i < count)
        {
            tileIndexMap[i] = readShort(header, pos);
            i++;
            pos += 2;
        }
        byte[] auxHeader = readResource(14 + level);
        auxMapTiles = readResource(21 + level);
        if(auxHeader != null && auxMapTiles != null && levelOverlayTiles[currentLevel] != -1)
        {
            auxMapWidth = readShort(auxHeader, 0);
            auxMapHeight = readShort(auxHeader, 2);
            auxMapSize = auxMapWidth * auxMapHeight;
            int auxCount = auxHeader[4] & 0xff;
            auxTileIndex = new short[auxCount];
            int j = 0;
            int auxPos = 5;
            while(j < auxCount)
            {
                auxTileIndex[j] = readShort(auxHeader, auxPos);
                j++;
                auxPos += 2;
            }
        }
        closeResource();
        camera.x = 0;
        camera.y = 0;
    }

    private static void loadTileSets()
    {
        loadResource("/t" + levelTheme, false);
        baseTiles = new SpriteSheet();
        baseTiles.useMirrorMasks = true;
        baseTiles.loadFrames(readResource(0), 0);
        discardResource(0);
        closeResource();
        int overlaySet;
        if((overlaySet = levelOverlayTiles[currentLevel]) != -1)
        {
            loadResource("/t" + overlaySet, false);
            overlayTiles = new SpriteSheet();
            overlayTiles.useMirrorMasks = true;
            overlayTiles.loadFrames(readResource(0), 0);
            discardResource(0);
            closeResource();
        }
    }

    private static void prepareTileSets()
    {
        buildSheet(baseTiles);
        baseTiles.clearPixelData();
        if(auxTileIndex != null)
        {
            buildSheet(overlayTiles);
            overlayTiles.clearPixelData();
        }
    }

    private static void buildSheet(SpriteSheet sheet)
    {
        sheet.buildImages(0, 0, -1, -1);
    }

    private static void loadObjects()
    {
        objectIdCounter = 0;
        restoringObjects = true;
        int pos = 0;
        enemiesAlive = 0;
        int[] fields = new int[23];
        int[] params = new int[20];
        byte[] data = levelObjectData;
        hasPlayerSpawn = 0;
        while(pos < data.length)
        {
            for(int i = 0; i < 23; i++)
                fields[i] = 0;

            int count = data[pos++] & 0xff;
            for(int i = 0; i < count; i++)
                fields[i] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));

            int kind = fields[0];
            int rawX = fields[1];
            int rawY = fields[2];
            int x = (rawX << 4) / 11;
            int y = (rawY << 4) / 11;
            for(int i = 0; i < 20; i++)
                params[i] = fields[i + 3];

            int objType = -1;
            int sprite = -1;
            if(kind == 0)
            {
                hasPlayerSpawn = 1;
                if(savedX == -1 && savedY == -1)
                {
                    savedX = x << 8;
                    savedY = y << 8;
                    savedFacing = params[0] != 0;
                }
                addObject(player);
                player.spawn(18954, savedX, savedY, savedFacing, params[1]);
                centerCamera();
                camera.x = cameraOffsetX;
                camera.y = cameraOffsetY;
                lastTileX = -1;
                lastTileY = -1;
            } else
            {
                objType = objectDefs[kind] >> 8 & 0xffff;
                if((sprite = objectDefs[kind] & 0xff) == 254)
                    sprite = spriteIdForLevel();
                else
                if(sprite == 255)
                    sprite = -1;
            }
            if(objType >= 0)
                new GameObject(objType, sprite, x, y, params);
        }
        restoringObjects = false;
        restoreSaveState();
        if(savedEffect != 0)
            applyEffect(savedEffect, 1);
    }

    private static int spriteIdForLevel()
    {
        if(levelTheme == 0)
            return 12;
        return 14;
    }

    private static void resetSaveState()
    {
        savedX = -1;
        savedY = -1;
        savedFacing = false;
        savedEffect = 0;
        savedObjects = null;
        removedCount = 0;
        savedCount = 0;
        savedRemovedCount = 0;
        savedValues[0] = 0;
    }

    private static void captureSaveState()
    {
        savedLevel = currentLevel;
        savedCount = 0;
        savedObjects = new int[232][];
        System.gc();
        for(int i = 0; i < objectCount; i++)
        {
            if((allObjects[i].type == 19211 && (allObjects[i].state == 3 || allObjects[i].state == 2) || allObjects[i].type != 19211) && allObjects[i].type != 18954)
            {
                savedObjects[savedCount] = allObjects[i].saveState();
                savedCount++;
            }
        }

        for(int i = 0; i < removedCount; i++)
            savedRemovedIds[i] = removedIds[i];

        savedRemovedCount = removedCount;
    }

    private static void restoreSaveState()
    {
        if(savedLevel != currentLevel)
            return;
        for(int i = 0; i < savedRemovedCount; i++)
            removedIds[i] = savedRemovedIds[i];

        removedCount = savedRemovedCount;
        for(int i = 0; i < objectCount; i++)
            for(int j = 0; j < savedCount; j++)
                if(savedObjects[j][0] == allObjects[i].id)
                    allObjects[i].loadState(savedObjects[j]);

    }

    public static void saveCheckpoint(int x, int y, boolean facing, int pendingEffect)
    {
        System.out.println("Save(" + x + ", " + y + ", " + facing + ", " + pendingEffect + ")");
        savedX = x << 8;
        savedY = y << 8;
        savedFacing = facing;
        savedEffect = pendingEffect;
        savedValues[0] = 1;
        savedValues[1] = player.vars[5];
        savedValues[2] = player.vars[6];
        savedValues[3] = player.vars[13];
        savedValues[4] = player.vars[14];
        savedValues[5] = player.vars[15];
        savedValues[7] = player.health;
        savedValues[8] = player.vars[23];
        savedValues[9] = enemiesDowned;
        savedValues[10] = shotsHit;
        savedValues[11] = player.vars[43];
        captureSaveState();
    }

    private static void startTransition(int index)
    {
        scriptSkip = false;
        if(!inTransition)
        {
            inTransition = true;
            transitionStage = 19;
        }
        if(index < 0)
        {
            transitionIndex = -1;
            player.flags |= 0x20000000;
            scriptCamX = camera.x & ~0xff;
            scriptCamY = camera.y & ~0xff;
            scriptGoalX = 0;
            scriptGoalY = 0;
            scriptPanSteps = 0;
            return;
        }
        transitionIndex = 0;
        scriptStart = 1;
        scriptEnd = readShort(scriptBytes, scriptStart);
        while(transitionIndex < index)
        {
            transitionIndex++;
            scriptStart += 2 + scriptEnd;
            scriptEnd = readShort(scriptBytes, scriptStart);
        }
        scriptStart += 2;
        scriptEnd += scriptStart;
        scriptPos = scriptStart;
        scriptCounter = 0;
        scriptWait = 0;
        player.flags |= 0x20000000;
        scriptCamX = camera.x & ~0xff;
        scriptCamY = camera.y & ~0xff;
        scriptGoalX = 0;
        scriptGoalY = 0;
        scriptPanSteps = 0;
        scriptActors = new GameObject[16];
        scriptVars = new int[32];
        hudFlags = -1;
        if(index == 1 && loadedLevel == 0)
        {
            transitionStage = 9;
            runScriptStep();
            transitionStage = 8;
            runScriptStep();
        }
    }

    private static void endTransition()
    {
        if(!inTransition)
            return;
        inTransition = false;
        player.flags |= 0x80000000;
        player.flags &= 0xdfffffff;
        player.flags &= ~0x800000;
        player.state = 1;
        player.setAnim(0);
        for(int i = 0; i < collidableCount; i++)
            collidables[i].flags &= ~0x800000;

        if(scriptActors != null && scriptActors[0] != null)
        {
            if((scriptActors[0].flags & 1) != 0)
                player.flags |= 1;
            else
                player.flags &= ~1;
            player.x = scriptActors[0].x;
            player.y = scriptActors[0].y - 1792;
        }
        scriptActors = null;
        scriptVars = null;
        setInputLock(2);
    }

    private static void runScriptStep()
    {
        if(transitionIndex == -1)
        {
            if(transitionStage <= 9)
            {
                drawMessageBox();
                drawFooter(0);
                finishLevel();
            }
            return;
        }
        if(transitionStage >= 9)
            return;
        if(scriptPos == scriptEnd && scriptWait == 0)
        {
            endTransition();
            cameraOffsetX = scriptCamX;
            cameraOffsetY = scriptCamY;
            camera.x = scriptCamX;
            camera.y = scriptCamY;
            return;
        }
        if((pressedKeys & 0x8000) != 0)
        {
            scriptSkip = false;
            setInputLock(2);
            while(scriptPos != scriptEnd || scriptWait != 0)
            {
                runScriptStep();
                scriptSkip = false;
            }
            return;
        }
        if((pressedKeys & 0x4020) != 0)
        {
            if(scriptSkip)
            {
                scriptSkip = false;
                return;
            }
            setInputLock(2);
            while(scriptPos != scriptEnd || scriptWait != 0)
            {
                runScriptStep();
                scriptSkip = false;
                cameraOffsetX = scriptCamX;
                cameraOffsetY = scriptCamY;
                camera.x = scriptCamX;
                camera.y = scriptCamY;
            }
            return;
        }
        if(scriptPanSteps > 0)
        {
            scriptCamX = ((scriptPanSteps - 1) * scriptCamX + scriptGoalX) / scriptPanSteps;
            scriptCamY = ((scriptPanSteps - 1) * scriptCamY + scriptGoalY) / scriptPanSteps;
            scriptPanSteps--;
        }
        for(int i = 0; i < 16; i++)
        {
            GameObject actor;
            if((actor = scriptActors[i]) != null && (actor.flags & 0x20000000) == 0)
            {
                if((actor.flags & 0x8000000) != 0 && actor.isAnimDone())
                {
                    actor.stop();
                    actor.speedX = 0;
                    actor.speedY = 0;
                }
                actor.update();
            }
        }

        do
        {
            if(scriptSkip)
                return;
            if(scriptWait > 0)
            {
                scriptWait--;
                return;
            }
            if(scriptPos >= scriptEnd)
                return;
            int opStart = scriptPos;
            byte op = scriptBytes[scriptPos++];
            scriptCounter++;
            switch(op)
            {
            case 11:
            {
                int goalX = (readShort(scriptBytes, scriptPos) << 8) / 11 << 4;
                scriptPos += 2;
                int goalY = (readShort(scriptBytes, scriptPos) << 8) / 11 << 4;
                scriptPos += 2;
                int steps = scriptBytes[scriptPos++] & 0xff;
                scriptGoalX = -goalX;
                scriptGoalY = -goalY;
                if(steps == 0)
                {
                    scriptCamX = scriptGoalX;
                    scriptCamY = scriptGoalY;
                }
                scriptPanSteps = steps;
                break;
            }
            case 21:
            {
                int slot = scriptBytes[scriptPos++] & 0xff;
                scriptPos++;
                int kind = scriptBytes[scriptPos++] & 0xff;
                int actorX = (readShort(scriptBytes, scriptPos) << 8) / 11 << 4;
                scriptPos += 2;
                int actorY = (readShort(scriptBytes, scriptPos) << 8) / 11 << 4;
                scriptPos += 2;
                int anim = scriptBytes[scriptPos++] & 0xff;
                scriptActors[slot] = new GameObject(kind, 0, 0, anim);
                scriptActors[slot].x = actorX;
                scriptActors[slot].y = actorY;
                if(kind == 0)
                    scriptActors[slot].flags |= 0x4000000;
                break;
            }
            case 22:
            {
                int slot = scriptBytes[scriptPos++] & 0xff;
                scriptActors[slot] = null;
                break;
            }
            case 23:
            {
                int slot = scriptBytes[scriptPos++] & 0xff;
                int mask = readInt(scriptBytes, scriptPos);
                scriptPos += 4;
                scriptActors[slot].flags |= mask;
                break;
            }
            case 24:
            {
                int slot = scriptBytes[scriptPos++] & 0xff;
                int mask = readInt(scriptBytes, scriptPos);
                scriptPos += 4;
                scriptActors[slot].flags &= ~mask;
                break;
            }
            case 25:
            {
                int slot = scriptBytes[scriptPos++] & 0xff;
                int anim;
                if((anim = scriptBytes[scriptPos++] & 0xff) == 255)
                    anim = -1;
                int nextAnim;
                if((nextAnim = scriptBytes[scriptPos++] & 0xff) == 255)
                    nextAnim = -1;
                if(anim < 0 && nextAnim < 0)
                {
                    scriptActors[slot].animLoop = 0;
                    break;
                }
                scriptActors[slot].anim = anim;
                scriptActors[slot].nextAnim = nextAnim;
                scriptActors[slot].animLoop = -1;
                break;
            }
            case 26:
            {
                int slot = scriptBytes[scriptPos++] & 0xff;
                int anim = scriptBytes[scriptPos++] & 0xff;
                scriptActors[slot].setAnim(anim);
                break;
            }
            case 27:
            {
                int slot = scriptBytes[scriptPos++] & 0xff;
                int baseAnim = scriptBytes[scriptPos++] & 0xff;
                int varIndex = scriptBytes[scriptPos++] & 0xff;
                scriptActors[slot].setAnim(baseAnim + scriptVars[varIndex]);
                break;
            }
            case 29:
            {
                int slot = scriptBytes[scriptPos++] & 0xff;
                scriptActors[slot].stop();
                break;
            }
            case 30:
            {
                int slot = scriptBytes[scriptPos++] & 0xff;
                short posX = readShort(scriptBytes, scriptPos);
                scriptPos += 2;
                short posY = readShort(scriptBytes, scriptPos);
                scriptPos += 2;
                scriptActors[slot].x = posX << 8;
                scriptActors[slot].y = posY << 8;
                break;
            }
            case 33:
            {
                int slot = scriptBytes[scriptPos++] & 0xff;
                int value = scriptBytes[scriptPos++] & 0xff;
                scriptActors[slot].param = value;
                break;
            }
            case 41:
            {
                // wait until the actor's animation has finished
                int slot = scriptBytes[scriptPos++] & 0xff;
                if(!scriptActors[slot].isAnimDone())
                {
                    scriptPos = opStart;
                    scriptCounter--;
                    return;
                }
                break;
            }
            case 42:
            {
                scriptWait = scriptBytes[scriptPos++] & 0xff;
                break;
            }
            case 43:
                applyEffect(scriptBytes[scriptPos++] & 0xff, scriptBytes[scriptPos++] & 0xff);
                break;
            case 46:
            {
                int varIndex = scriptBytes[scriptPos++] & 0xff;
                int value = scriptBytes[scriptPos++] & 0xff;
                scriptVars[varIndex] = value;
                break;
            }
            default:
                break;
            }
        } while(scriptPos != scriptEnd);
    }

    private static void drawScriptOverlay()
    {
        drawScriptActors(currentGraphics);
    }

    private static void drawScriptActors(Graphics g)
    {
        if(transitionStage >= 9)
            return;
        if(scriptActors == null)
            return;
        for(int i = 15; i >= 0; i--)
        {
            if(scriptActors[i] != null)
            {
                scriptActors[i].y += 1792;
                scriptActors[i].draw(g);
                scriptActors[i].y -= 1792;
            }
        }
    }

    private static void drawCurtain()
    {
        currentGraphics.setClip(0, 0, 132, 176);
        int cinemaTop = 52;
        int cinemaBottom = 52;
        if(transitionStage > 0)
        {
            transitionStage -= 2;
            if(transitionStage < 0)
                transitionStage = 0;
            int size = 88 * (transitionStage >= 9 ? 20 - transitionStage : transitionStage + 2) / 11;
            if(transitionStage >= 9)
            {
                cinemaTop = size;
                cinemaBottom = size;
            } else
            {
                if(size > 52)
                    cinemaTop = size;
                if(size > 52)
                    cinemaBottom = size;
            }
            redrawFlags |= 3;
        }
        if((redrawFlags & 1) != 0)
        {
            redrawFlags &= ~1;
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 132, cinemaTop);
            currentGraphics.setColor(10039808);
            currentGraphics.drawLine(0, -1 + cinemaTop, 132, -1 + cinemaTop);
            currentGraphics.fillRect(0, -3 + cinemaTop, 132, 2);
        }
        if((redrawFlags & 2) != 0)
        {
            redrawFlags &= ~2;
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 176 - cinemaBottom, 132, cinemaBottom);
            currentGraphics.setColor(10039808);
            currentGraphics.drawLine(0, 176 - cinemaBottom, 132, 176 - cinemaBottom);
            currentGraphics.fillRect(0, 177 - cinemaBottom, 132, 2);
        }
        if(scriptActors != null)
        {
            hudFont.currentGroup = 0;
            hudFont.drawText(currentGraphics, getString(2, 83), 66, 141, 33);
            drawSoftKeysDefault(currentGraphics, 59, 60);
        }
    }

    private static void drawMessageBox()
    {
        drawSoftKeysDefault(currentGraphics, 62, 62);
        currentGraphics.setClip(0, 0, 132, 176);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 132, 176);
        currentGraphics.setColor(-16777012);
        currentGraphics.drawLine(0, 77, 132, 77);
        currentGraphics.drawLine(0, 101, 132, 101);
        currentGraphics.setColor(15502080);
        currentGraphics.fillRect(0, 78, 132, 23);
        menuFont.currentGroup = 0;
        menuFont.drawText(currentGraphics, getString(2, 30), 66, 88, 3);
        hudFont.currentGroup = 0;
    }

    public static void applyEffect(int effectType, int value)
    {
        // 121 is the camera pan, not a group.
        if(effectType >= 100 && effectType <= 199 && effectType != 121)
        {
            for(int i = 0; i < objectCount; i++)
                if(allObjects[i].group == effectType)
                    allObjects[i].trigger(value);

        } else
        {
            if(effectType == 241)
            {
                if(value != 100)
                {
                    player.health -= value;
                    if(player.health <= 0)
                        player.health = 1;
                    player.playAction(34, 1, false);
                } else
                {
                    player.health -= value;
                    if(player.health <= 0)
                        player.health = 0;
                }
                hudFlags |= 0x20000;
                return;
            }
            if(effectType == 250)
            {
                playSound(value);
                return;
            }
            if(effectType == 255)
            {
                if(!GameObject.darkMode && !cameraLocked
                        && !GameObject.fightsInView(GameObject.primaryTarget) && !GameObject.fightsInView(GameObject.secondaryTarget))
                {
                    startTransition(-1);
                    return;
                }
                return;
            }
            if(effectType == 254)
            {
                lockCamera();
                return;
            }
            if(effectType == 247)
            {
                if(player.vars[16] == 1)
                    return;
                resetPlayer();
                lockCamera();
                focusTimer = 80;
                applyEffect(value, 1);
                return;
            }
            if(effectType == 248)
            {
                if(player.vars[16] == 1)
                    return;
                resetPlayer();
                if(value >= 1)
                {
                    lockCamera();
                    focusTimer = value;
                    return;
                }
                cameraLocked = false;
                return;
            }
            if(effectType == 249)
            {
                GameObject.currentFlags |= value;
                return;
            }
            if(effectType == 210)
            {
                scriptSkip = true;
                return;
            }
            if(effectType == 214)
            {
                player.settle();
                int actorX = player.x >> 8;
                int actorY = player.y >> 8;
                scriptActors[0] = new GameObject(0, actorX, actorY, 0);
                scriptActors[0].flags |= 0x4000000;
                scriptActors[0].setAnim(scriptVars[0]);
                return;
            }
            if(effectType == 121)
            {
                scriptGoalX = camera.x - ((value << 8) / 11 << 4);
                scriptGoalY = camera.y - 1;
                scriptPanSteps = panSpeed;
                return;
            }
            if(effectType == 121)
            {
                scriptGoalX = camera.x - 1;
                scriptGoalY = camera.y - ((value << 8) / 11 << 4);
                scriptPanSteps = panSpeed;
                return;
            }
            if(effectType == 222)
                panSpeed = value;
        }
    }

    private static void finishLevel()
    {
        if(inTransition)
            endTransition();
        stopSound();
        playSound(3);
        screenState = 38;
        stateTicks = 0;
    }

    /**
     * Scores the finished level, updates records and unlocks, advances currentLevel and saves.
     * enemiesAlive + enemiesDowned must be non-zero, as score and accuracy divide by it. Example: 20
     * targets, 15 hits, combo 5, 1 mistake, no bonus items, difficulty 0. That gives target 66000
     * and score 7500 + 1500 - 2000 + 20000 = 27000.
     */
    private static void computeResults()
    {
        int target = (30000 + 300 * ((enemiesAlive + enemiesDowned) / 2)) * 2;
        score = 10000 * shotsHit / (enemiesAlive + enemiesDowned) + 300 * bestCombo - 2000 * mistakes;
        if(bonusTotal > 0)
            score += 20000 * bonusEarned / bonusTotal;
        else
            score += 20000;
        if(score < 0)
            score = 0;
        score = score * (difficulty + 2) / 2;
        if(score * 100 / 60 < target)
            rank = 3;
        else
        if(score * 100 / 80 < target)
            rank = 2;
        else
        if(score * 100 / 90 < target)
            rank = 1;
        else
            rank = 0;
        if(score > scoreByLevel[currentLevel])
        {
            scoreByLevel[currentLevel] = score;
            rankByLevel[currentLevel] = (byte)rank;
            accuracyByLevel[currentLevel] = 100 * shotsHit / (enemiesAlive + enemiesDowned);
            bonusPctByLevel[currentLevel] = bonusTotal > 0 ? 100 * bonusEarned / bonusTotal : 100;
            comboByLevel[currentLevel] = bestCombo;
            mistakesByLevel[currentLevel] = mistakes;
            difficultyByLevel[currentLevel] = difficulty;
            newRecord = true;
        } else
        {
            newRecord = false;
        }
        if(unlockedLevels <= currentLevel + 1)
            unlockedLevels = currentLevel + 2;
        if(unlockedLevels > 7)
            unlockedLevels = 7;
        if(currentLevel == 6)
        {
            currentLevel = 0;
            if(unlockThreshold < 21)
                unlockThreshold = 21;
        } else
        {
            currentLevel++;
            if(currentLevel == 1 && unlockThreshold < 14)
                unlockThreshold = 14;
        }
        levelTheme = levelThemes[currentLevel];
        persistProgress(true);
        screenState = 19;
        unloadGameAssets(false);
        screenState = 19;
        stateTicks = 0;
    }

    private static void resetPlayer()
    {
        if(GameObject.darkMode)
        {
            GameObject.exitDarkMode();
            player.settle();
            player.setAnim(0);
            player.state = 1;
        }
    }

    private static void lockCamera()
    {
        if(player.anim == 16 || player.anim == 15 || player.anim == 0 || player.anim == 12)
        {
            player.state = 4;
            player.setAnim(29);
            player.vars[4] = 0;
        }
        player.flags &= 0xdfffffff;
        if(barState == 0 || barState == 3)
            barState = 1;
        if(cameraTarget != null)
        {
            cameraTarget = null;
            centerCamera();
            camera.x = cameraOffsetX;
            camera.y = cameraOffsetY;
        }
        lockOffsetX = -camera.x;
        lockOffsetY = -camera.y;
        camera.y = -lockOffsetY;
        cameraLocked = true;
    }

    private static void updateObjects()
    {
        objectsRemoved = false;
        if(!GameObject.darkMode && inTransition)
            runScriptStep();
        for(int i = 0; i < objectCount; i++)
        {
            GameObject obj;
            if(((obj = allObjects[i]).type == 7 || obj.type == 28) && (obj.flags & 0x80000) == 0
                    && ((obj.flags & 0x40000000) != 0 || obj.inRange(1)))
                obj.think();
        }

        for(int i = 0; i < objectCount; i++)
        {
            GameObject obj;
            if((obj = allObjects[i]).type != 7 && obj.type != 28 && (obj.flags & 0x80000) == 0
                    && (!GameObject.darkMode || abs(animCounter) % 3 == 0 || obj.type == 18954 || obj.type == 8
                    || obj.type == 19211 && (obj.state == 3 || obj.state == 2 || obj.state == 0))
                    && (!inTransition || obj.type != 18954) && ((obj.flags & 0x40000000) != 0 || obj.inRange(1)))
                obj.think();
        }

        if(objectsRemoved)
        {
            // compact the lists, dropping objects flagged as removed
            int kept = 0;
            for(int i = 0; i < objectCount; i++)
                if((allObjects[i].flags & 0x80000) != 0)
                {
                    allObjects[i] = null;
                } else
                {
                    if(kept != i)
                    {
                        allObjects[kept] = allObjects[i];
                        allObjects[i] = null;
                    }
                    kept++;
                }

            objectCount = kept;
            int keptCollidables = 0;
            for(int i = 0; i < collidableCount; i++)
                if((collidables[i].flags & 0x80000) != 0)
                {
                    collidables[i] = null;
                } else
                {
                    if(keptCollidables != i)
                    {
                        collidables[keptCollidables] = collidables[i];
                        collidables[i] = null;
                    }
                    keptCollidables++;
                }

            collidableCount = keptCollidables;
        }
    }

    private static void updateCameraTarget()
    {
        cameraOffsetX = -player.x + ((player.flags & 1) == 0 ? 18432 : 32256);
        player.vars[36] = 0;
        if(currentLevel != 0 && (currentLevel != 1 || -cameraOffsetX >> 8 >= 895))
        {
            if(-cameraOffsetX >> 8 > 895 && currentLevel == 1)
                cameraOffsetY = -player.y + 28160;
            else
                cameraOffsetY = -player.y + 37632;
        } else
        {
            cameraOffsetY = -player.y + 37632;
        }
        camera.x = scriptCamX = cameraOffsetX;
        camera.y = scriptCamY = cameraOffsetY;
    }

    /**
     * Computes this frame's camera target in cameraOffsetX/Y; renderWorld eases toward it. While
     * the camera is locked, the target moves 1024 (4 units) per frame toward the locked spot and
     * snaps once within that. 24576 (96 units) centers the player in the 192-unit view.
     */
    private static void centerCamera()
    {
        if(cameraLocked)
        {
            if(abs(cameraOffsetX + lockOffsetX) > 1024)
            {
                if(cameraOffsetX < -lockOffsetX)
                    cameraOffsetX += 1024;
                else
                    cameraOffsetX -= 1024;
            } else
            {
                cameraOffsetX = -lockOffsetX;
            }
            if(abs(cameraOffsetY + lockOffsetY) > 1024)
            {
                if(cameraOffsetY < -lockOffsetY)
                    cameraOffsetY += 1024;
                else
                    cameraOffsetY -= 1024;
            } else
            {
                cameraOffsetY = -lockOffsetY;
            }
            if(cameraLooksRight == 1)
            {
                cameraOffsetX = -player.x + 18432;
                return;
            }
            if(cameraLooksLeft == 1)
            {
                cameraOffsetX = -player.x + 30720 + 1536;
                return;
            }
            if(cameraCentered == 1)
                cameraOffsetX = -player.x + 24576;
            return;
        }
        if(inTransition)
            return;
        if(!cameraLocked && cameraTarget != null && focusTimer < 0)
        {
            if(abs(cameraTarget.x - (-cameraOffsetX + 24576)) > 0)
            {
                if(cameraTarget.x < -cameraOffsetX + 24576)
                    cameraOffsetX = -(cameraTarget.x - 24576);
                else
                    cameraOffsetX = -(cameraTarget.x + 24576 - 49152);
            }
            if(abs(cameraTarget.y - (-cameraOffsetY + 28288)) > 0)
            {
                cameraOffsetY = -(cameraTarget.y - 28288);
                return;
            }
        } else
        {
            GameObject focus = player;
            if(cameraLooksRight == 1)
                cameraOffsetX = -focus.x + 9216;
            else
            if(cameraLooksLeft == 1)
                cameraOffsetX = -focus.x + 39936 + 1536;
            else
            if(cameraCentered == 1)
                cameraOffsetX = -focus.x + 24576;
            else
            if(player.anim == 0)
                cameraOffsetX = -focus.x + ((focus.flags & 1) == 0 ? 18432 : 32256);
            else
            if(player.anim == 90)
            {
                if(player.vars[36] == 0)
                {
                    cameraOffsetX = -focus.x + 24576;
                    if(player.isAnimDone())
                        player.vars[36] = 1;
                } else
                {
                    cameraOffsetX = -focus.x + ((focus.flags & 1) == 0 ? 18432 : 32256);
                }
            } else
            if(focus.state == 11)
                cameraOffsetX = -focus.x + ((focus.flags & 1) == 0 ? 18432 : 32256);
            else
            if(focus.state == 6 && focus.anim != 89)
            {
                if(player.vars[36] == 0)
                    player.vars[36] = 1;
                cameraOffsetX = -focus.x + ((focus.flags & 1) == 0 ? 6144 : 44800);
            } else
            if(focus.state == 9)
            {
                player.vars[36] = 1;
                cameraOffsetX = -focus.x + ((focus.flags & 1) == 0 ? 9984 : 40960);
            } else
            {
                if(player.anim != 0 && player.anim != 2)
                    cameraOffsetX = -focus.x + ((focus.flags & 1) == 0 ? 18432 : 32256);
                if(player.anim == 80 || player.anim == 83 || player.anim == 39 || player.anim == 64 || player.anim == 0 || player.anim == 59
                        || player.anim == 62 || player.anim == 82 || player.anim == 81 || player.anim == 52 || player.anim == 86 || player.anim == 87
                        || player.anim == 84 || player.anim == 85 || player.anim == 78)
                    cameraOffsetX = -focus.x + 24576;
            }
            if(player.anim != 9 && player.anim != 10 && player.anim != 11
                    && (focus.bounds[1] < -cameraOffsetY + 14080 || focus.y > -cameraOffsetY + 42240 || player.anim == 16 || player.anim == 12 || player.anim == 15 || player.anim == 13))
            {
                if(currentLevel != 0 && (currentLevel != 1 || -cameraOffsetX >> 8 >= 895))
                {
                    if(-cameraOffsetX >> 8 > 895 && currentLevel == 1)
                        cameraOffsetY = -focus.y + 28160;
                    else
                        cameraOffsetY = -player.y + 37632;
                } else
                {
                    cameraOffsetY = -focus.y + 37632;
                }
            }
            if(currentLevel != 0 && (currentLevel != 1 || -cameraOffsetX >> 8 >= 895))
            {
                if(-cameraOffsetX >> 8 > 895 && currentLevel == 1)
                    cameraOffsetY = -player.y + 28160;
                else
                    cameraOffsetY = -player.y + 37632;
            } else
            {
                cameraOffsetY = -player.y + 37632;
            }
            if(!cameraLocked && player.health <= 0)
                cameraOffsetX = -focus.x + 24576;
            if(panTicks > 0)
            {
                panTicks--;
                if(panDeltaX != 0)
                    cameraOffsetX += panDeltaX / panDivisor;
                if(panDeltaY != 0)
                {
                    cameraOffsetY += panDeltaY / panDivisor;
                    if(-cameraOffsetX >> 8 > 895 && currentLevel == 1)
                    {
                        if(cameraOffsetY < -focus.y + 28160)
                        {
                            cameraOffsetY = -focus.y + 28160;
                            return;
                        }
                    } else
                    if(cameraOffsetY < -focus.y + 37632)
                    {
                        cameraOffsetY = -focus.y + 37632;
                    }
                }
            }
        }
    }

    private static void updateLateObjects()
    {
        for(int i = 0; i < 48; i++)
        {
            GameObject obj;
            if((obj = effectSlots[i]) != null && obj.inRange(1))
                obj.update();
        }

        for(int i = 0; i < objectCount; i++)
        {
            GameObject obj;
            if((((obj = allObjects[i]).flags & 0x40000000) != 0 || obj.inRange(1) || inTransition) && (!GameObject.darkMode || (obj.type != 19211
                    || (!obj.isAnimDone() || obj.state != 0) && (abs(animCounter) % 3 == 0 || obj.state == 3 || obj.state == 2 || obj.state == 0))
                    && !obj.isAnimDone() && abs(animCounter) % 3 == 0
                    && (obj.type != 19224 || obj.state == 0 || obj.state == 7 || abs(animCounter) % 3 == 0)))
                obj.update();
        }

    }

    public static int getTileAttr(int tileX, int tileY)
    {
        if(tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight)
            return -1;
        short gfxId;
        if((gfxId = tileIndexMap[mapTiles[tileX + tileY * mapWidth] & 0xff]) < 0)
            return 0;
        return tileBehavior[gfxId];
    }

    private static void updateScroll(int newX, int newY)
    {
        int tileX = newX >> 4;
        int tileY = newY >> 4;
        int oldTileX = lastCamX >> 4;
        int oldTileY = lastCamY >> 4;
        if(tileX == lastTileX && tileY == lastTileY)
        {
            lastCamX = newX;
            lastCamY = newY;
            return;
        }
        if(lastTileX == -1 && lastTileY == -1 || abs(tileX - oldTileX) >= 13 || abs(tileY - oldTileY) >= 15)
        {
            redrawTiles(tileX, tileY, tileX + 13, tileY + 15);
        } else
        {
            // redraw only the newly exposed column and row strips
            int minX = newX >= lastCamX ? oldTileX : tileX;
            int minY = newY >= lastCamY ? oldTileY : tileY;
            int maxX = tileX + oldTileX - minX;
            int maxY = tileY + oldTileY - minY;
            int colStart;
            int colEnd = (colStart = lastCamX < newX ? minX + 13 : minX) - minX + maxX;
            if(colStart == colEnd)
            {
                if(newX > lastCamX)
                    colStart--;
                else
                if(newX < lastCamX)
                    colEnd++;
            }
            int rowStart = lastCamY <= newY ? maxY : minY;
            redrawTiles(colStart, rowStart, colEnd, rowStart + 15);
            int stripStart = maxX;
            int stripEnd = minX + 13;
            int rowA = lastCamY < newY ? minY + 15 : minY;
            int rowB = lastCamY < newY ? maxY + 15 : maxY;
            if(rowA == rowB)
            {
                if(newY > lastCamY)
                    rowA--;
                else
                if(newY < lastCamY)
                    rowB++;
            }
            redrawTiles(stripStart, rowA, stripEnd, rowB);
        }
        lastTileX = tileX;
        lastTileY = tileY;
        lastCamX = newX;
        lastCamY = newY;
    }

    private static void redrawTiles(int x1, int y1, int x2, int y2)
    {
        int requestedX2 = x2;
        int requestedY2 = y2;
        if(auxMapTiles != null && levelOverlayTiles[currentLevel] != -1)
        {
            if(requestedX2 > auxMapWidth)
                x2 = auxMapWidth;
            if(requestedY2 > auxMapHeight)
                y2 = auxMapHeight;
            if(x1 != x2 && y1 != y2)
            {
                bufferGraphics.setClip(0, 0, 143, 165);
                for(int tx = x1; tx < x2; tx++)
                    for(int ty = y1; ty < y2; ty++)
                    {
                        int pos = tx + ty * auxMapWidth;
                        int px = tx * 11 % 143;
                        int py = ty * 11 % 165;
                        if(GameObject.darkMode && !GameObject.isLit(getTileAttr(tx, ty)))
                        {
                            bufferGraphics.setColor(0);
                            bufferGraphics.fillRect(px, py, 11, 11);
                        } else
                        {
                            drawTile(bufferGraphics, pos, px, py, auxMapTiles, auxMapSize);
                        }
                    }

            }
        }
        int endX = requestedX2;
        int endY = requestedY2;
        if(endX > mapWidth)
            endX = mapWidth;
        if(endY > mapHeight)
            endY = mapHeight;
        if(x1 != endX && y1 != endY)
        {
            bufferGraphics.setClip(0, 0, 143, 165);
            for(int tx = x1; tx < endX; tx++)
                for(int ty = y1; ty < endY; ty++)
                {
                    int pos = tx + ty * mapWidth;
                    int px = tx * 11 % 143;
                    int py = ty * 11 % 165;
                    if(GameObject.darkMode && !GameObject.isLit(getTileAttr(tx, ty)))
                    {
                        bufferGraphics.setColor(0);
                        bufferGraphics.fillRect(px, py, 11, 11);
                    } else
                    {
                        drawTile(bufferGraphics, pos, px, py, mapTiles, mapSize);
                    }
                }

        }
    }

    private static void drawTiledBackground()
    {
        // the back buffer wraps around, so it is drawn in four quadrants
        int offsetX = -((camera.x << 3) + (camera.x << 1) + camera.x >> 4 >> 8) % 143;
        int offsetY = -((camera.y << 3) + (camera.y << 1) + camera.y >> 4 >> 8) % 165;
        int firstX = 143 - offsetX;
        int restX = 143 - firstX;
        int firstY = 165 - offsetY;
        int restY = 165 - firstY;
        drawImageClipped(0, 0, firstX, firstY, -offsetX, -offsetY);
        drawImageClipped(firstX, 0, restX, firstY, firstX, -offsetY);
        drawImageClipped(0, firstY, firstX, restY, -offsetX, firstY);
        drawImageClipped(firstX, firstY, restX, restY, firstX, firstY);
    }

    private static void drawImageClipped(int x, int y, int w, int h, int imageX, int imageY)
    {
        if(x < clipX)
        {
            w = (w - clipX) + x;
            x = clipX;
        }
        if(y < clipY)
        {
            h = (h - clipY) + y;
            y = clipY;
        }
        if(x + w > clipX + clipW)
            w = (clipX + clipW) - x;
        if(y + h > clipY + clipH)
            h = (clipY + clipH) - y;
        if(w > 0 && h > 0)
        {
            currentGraphics.setClip(x, y, w, h);
            currentGraphics.drawImage(bufferImage, imageX, imageY, 20);
        }
    }

    private static void setInputLock(int frames)
    {
        inputLockFrames = frames;
        prevKeys = 0;
        pressedKeys = 0;
        heldKeys = 0;
    }

    public final void keyPressed(int key)
    {
        if(inputLockFrames > 0)
            return;
        heldKeys = mapKeyCode(key);
    }

    public final void keyRepeated(int key)
    {
        if(inputLockFrames > 0)
            return;
        heldKeys = mapKeyCode(key);
    }

    public final void keyReleased(int key)
    {
        int mask = mapKeyCode(key);
        if((prevKeys & mask) != 0)
        {
            heldKeys &= ~mask;
            return;
        }
        // release before the press was seen: clear it after the next frame
        releasedKeys |= mask;
    }

    private static int mapKeyCode(int key)
    {
        switch(key)
        {
        case -62:
            return 8192;
        case -61:
            return 4096;
        case -60:
            return 2048;
        case -59:
            return 1024;
        case -26:
            return 16384;
        case -4:
            return 32768;
        case -1:
            return 65536;
        case 10:
            return 1048576;
        case 11:
            return 2097152;
        case KEY_POUND:
            return 524288;
        case KEY_STAR:
            return 262144;
        case KEY_NUM0:
            return 1;
        case KEY_NUM1:
            return 2;
        case KEY_NUM2:
            return 4;
        case KEY_NUM3:
            return 8;
        case KEY_NUM4:
            return 16;
        case KEY_NUM5:
            return 32;
        case KEY_NUM6:
            return 64;
        case KEY_NUM7:
            return 128;
        case KEY_NUM8:
            return 256;
        case KEY_NUM9:
            return 512;
        default:
            return 0;
        }
    }

    private static void loadStrings(int arrayIndex, byte[] data, byte[] offsets)
    {
        stringData[arrayIndex] = data;
        short count = readShort(offsets, 0);
        stringOffsets[arrayIndex] = new short[count];
        for(int j = 0; j < count; j++)
            stringOffsets[arrayIndex][j] = readShort(offsets, j + 1 << 1);

    }

    private static void unloadStrings(int arrayIndex)
    {
        stringOffsets[arrayIndex] = null;
        stringData[arrayIndex] = null;
        System.gc();
    }

    private static String getString(int arrayIndex, int strIndex)
    {
        if(arrayIndex >= 0 && arrayIndex < 5 && stringData[arrayIndex] != null)
        {
            if(strIndex < 0 || strIndex >= stringOffsets[arrayIndex].length)
                return "";
            int startOffset = strIndex != 0 ? stringOffsets[arrayIndex][strIndex - 1] & 0xffff : 0;
            int strLength = (stringOffsets[arrayIndex][strIndex] & 0xffff) - startOffset - 1;
            if(strLength == 0)
                return "";
            else
                return new String(stringData[arrayIndex], startOffset, strLength);
        } else
        {
            return "";
        }
    }

    private static int writeInt(byte[] data, int pos, int value)
    {
        data[pos++] = (byte)(value & 0xff);
        data[pos++] = (byte)(value >>> 8 & 0xff);
        data[pos++] = (byte)(value >>> 16 & 0xff);
        data[pos++] = (byte)(value >>> 24 & 0xff);
        return pos;
    }

    public static short readShort(byte[] data, int address)
    {
        return (short)((data[address++] & 0xff) | (data[address] & 0xff) << 8);
    }

    public static int readInt(byte[] data, int address)
    {
        return (data[address++] & 0xff) | (data[address++] & 0xff) << 8 | (data[address++] & 0xff) << 16 | (data[address] & 0xff) << 24;
    }

    public static int randomSeed = (int)System.currentTimeMillis();
    public static String versionText = "x.x.x";
    public static String versionKey = "MIDlet-Version";
    public static String recordStoreName = "XIII2";
    public static int screenState;
    public static int lastState;
    public static int resumeState;
    public static int previousState;
    public static String[] loadingDots;
    public static int stateTicks = 0;
    public static int actionDelay = 0;
    public static int pendingAction = 0;
    public static int softKeySide = 0;
    public static int reservedCounter;
    public static boolean paused = false;
    public static volatile boolean painting = false;
    public static SpriteSheet titleSprite;
    public static SpriteSheet hudFont;
    public static SpriteSheet menuFont;
    public static SpriteSheet overlayTiles;
    public static SpriteSheet baseTiles;
    public static SpriteSheet[] levelSprites;
    public static SpriteSheet[] iconSprites;
    public static SpriteSheet menuSprite;
    public static GameObject camera;
    public static GameObject player;
    public static GameObject cameraTarget;
    public static int endingPhase;
    public static int frameDelay;
    public static boolean saveEnabled;
    public static boolean sfxOn;
    public static int paintCount;
    private boolean initialized;
    public static boolean waitForFrame;
    public static boolean mainInitDone;
    public static int redrawFlags;
    public static int[][] menuTable;
    public static int resourceCount;
    public static int resourceCursor;
    public static int[] resourceOffsets;
    public static byte[][] resourceCache;
    public static InputStream resourceStream;
    public static boolean musicOn;
    public static int currentPlayer;
    public static boolean newBadgeEnabled;
    public static Player[] players;
    public static String[] mimeTypes;
    public static int menuTicks;
    public static Graphics currentGraphics;
    public static int loadStep;
    public static int[] stateStack;
    public static int[] stateStackMenu;
    public static int[] stateStackItem;
    public static int stackTop;
    public static int currentMenu;
    public static int selectedItem;
    public static int[] currentMenuItems;
    public static int itemCount;
    public static int selectableCount;
    public static boolean needsReload;
    public static int subPage;
    public static int unlockedLevels;
    public static int maxDifficulty;
    public static int unlockThreshold;
    public static int difficulty;
    public static int currentLevel;
    public static int levelTheme;
    public static int levelCursor;
    public static int levelCursorTheme;
    public static int shotsHit;
    public static int enemiesAlive;
    public static int enemiesDowned;
    public static int bonusTotal;
    public static int bonusEarned;
    public static int bestCombo;
    public static int mistakes;
    public static int[] accuracyByLevel;
    public static int[] bonusPctByLevel;
    public static int[] comboByLevel;
    public static int[] mistakesByLevel;
    public static int[] difficultyByLevel;
    public static int[] scoreByLevel;
    public static byte[] rankByLevel;
    public static int score;
    public static int rank;
    public static int tutorialStep;
    public static int tutorialMessage;
    public static boolean promptDismissed;
    public static boolean loadWaiting;
    public static int introIndex;
    public static int[] levelThemes;
    public static int[] levelOverlayTiles;
    public static int[] spriteLevelMasks;
    public static int[] objectDefs;
    public static boolean[] levelFlags;
    public static boolean clearScreen;
    public static int creditsScroll;
    public static int creditsEnd;
    public static int creditsStart;
    public static String statusText;
    public static boolean newRecord;
    public static byte statsPage;
    private static String messageText;
    private static long messageDuration;
    private static long messageStartTime;
    public static int hudFlags;
    public static int barSize;
    public static int barState;
    public static int focusTimer;
    public static SpriteSheet itemIconSprite;
    public static int healthDrawCount;
    public static GameObject[] backgroundObjs;
    public static int backgroundCount;
    public static GameObject[] effectSlots;
    public static int effectCursor;
    public static GameObject[] allObjects;
    public static int objectCount;
    public static GameObject[] collidables;
    public static int collidableCount;
    public static GameObject[] spareObjects;
    public static GameObject[] doorObjects;
    public static int doorCount;
    public static GameObject[] keyObjects;
    public static int keyCount;
    public static GameObject[] exitObjects;
    public static int exitCount;
    public static boolean objectsRemoved;
    public static byte[] tileBehavior;
    public static byte[][] tileBehaviorSets;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapSize;
    public static int auxMapWidth;
    public static int auxMapHeight;
    public static int auxMapSize;
    public static short[] tileIndexMap;
    public static byte[] mapTiles;
    public static short[] auxTileIndex;
    public static byte[] auxMapTiles;
    public static Image[] tileImages;
    public static Image[] auxTileImages;
    public static int loadedLevel;
    public static int[][] savedObjects;
    public static int savedCount;
    public static int savedLevel;
    public static int savedX;
    public static int savedY;
    public static boolean savedFacing;
    public static int savedEffect;
    public static int[] savedValues;
    public static boolean restoringObjects;
    public static int objectIdCounter;
    public static int removedCount;
    public static int[] removedIds;
    public static int savedRemovedCount;
    public static int[] savedRemovedIds;
    public static int hasPlayerSpawn;
    public static byte[] levelObjectData;
    public static byte[] scriptBytes;
    public static boolean inTransition;
    public static int transitionStage;
    public static int transitionIndex;
    public static int scriptStart;
    public static int scriptEnd;
    public static int scriptPos;
    public static int scriptCounter;
    public static int scriptWait;
    public static boolean scriptSkip;
    public static int scriptCamX;
    public static int scriptCamY;
    public static int scriptGoalX;
    public static int scriptGoalY;
    public static int scriptPanSteps;
    public static int panSpeed;
    public static GameObject[] scriptActors;
    public static int[] scriptVars;
    public static int cameraLooksLeft;
    public static int cameraLooksRight;
    public static int cameraCentered;
    public static boolean cameraLocked;
    public static int lockOffsetX;
    public static int lockOffsetY;
    public static int panDivisor;
    public static int panDeltaX;
    public static int panDeltaY;
    public static int panTicks;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int lastTileY;
    public static int lastTileX;
    public static int lastCamY;
    public static int lastCamX;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static boolean cameraMoved;
    public static int animCounter;
    public static int prevKeys;
    public static int pressedKeys;
    public static int heldKeys;
    public static int releasedKeys;
    public static int inputLockFrames;
    public static byte[][] stringData;
    public static short[][] stringOffsets;

    static
    {
        endingPhase = 0;
        frameDelay = 1;
        saveEnabled = true;
        sfxOn = true;
        paintCount = 0;
        waitForFrame = false;
        mainInitDone = false;
        redrawFlags = -1;
        menuTable = new int[][]{{62, 2, 4, 9, 6, 8, 10, 11, 62, 56}, {5, 6, 8, 7, 10, 55, 56}, {6, 12, 18, 55, 56},
                {29, 31, 6, 8, 32, 33, 11, 55, 56}, {37, 38, 39, 55, 56}, {34, 35, 36, 55, 56}, {40, 42, 41},
                {62, 31, 12, 14, 33, 11, 55, 56}, {43, 45, 44}, {46, 47, 48, 49, 51, 50}, {54, 62, 62},
                {26, 27, 28, 55, 56}};
        musicOn = true;
        currentPlayer = -1;
        newBadgeEnabled = true;
        players = new Player[48];
        mimeTypes = new String[]{"", "audio/x-wav", "audio/midi"};
        loadStep = -1;
        stateStack = new int[8];
        stateStackMenu = new int[8];
        stateStackItem = new int[8];
        stackTop = -1;
        needsReload = false;
        unlockedLevels = 7;
        maxDifficulty = 0;
        unlockThreshold = 21;
        accuracyByLevel = new int[8];
        bonusPctByLevel = new int[8];
        comboByLevel = new int[8];
        mistakesByLevel = new int[8];
        difficultyByLevel = new int[8];
        scoreByLevel = new int[8];
        rankByLevel = new byte[8];
        levelThemes = new int[]{3, 3, 3, 5, 5, 5, 5};
        levelOverlayTiles = new int[]{6, 6, 6, -1, -1, -1, -1};
        spriteLevelMasks = new int[]{130175, 130175, 130175, 130175, 130175, 0, 0, 0, 0, 0, 0, 0, 0, 0, 130175, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 76807, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        objectDefs = new int[]{0, 4918017, 4921344, 0, 0, 0, 0, 0, 0, 266242, 263935, 262655, 262911, 262921, 267519, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 277757, 0, 0, 0, 0, 16894, 4473598,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20249, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 26879, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        levelFlags = null;
        clearScreen = false;
        unlockedLevels = 1;
        unlockThreshold = 1;
        currentLevel = 0;
        levelTheme = levelThemes[currentLevel];
        creditsScroll = 0;
        creditsEnd = 0;
        creditsStart = 0;
        statusText = null;
        statsPage = 1;
        hudFlags = -1;
        barSize = 0;
        barState = 0;
        itemIconSprite = null;
        healthDrawCount = 3;
        tileBehaviorSets = new byte[8][];
        loadedLevel = -1;
        savedLevel = -1;
        savedX = -1;
        savedY = -1;
        savedFacing = false;
        savedEffect = 0;
        savedValues = new int[12];
        removedIds = new int[232];
        savedRemovedIds = new int[232];
        hasPlayerSpawn = 0;
        levelObjectData = null;
        scriptSkip = false;
        panSpeed = 0;
        cameraLooksLeft = 0;
        cameraLooksRight = 0;
        cameraCentered = 0;
        cameraMoved = true;
        animCounter = 0;
        stringData = new byte[5][];
        stringOffsets = new short[5][];
    }
}
