/*
 * Holds the static state and services the game's classes share. These are the event queue, pause
 * and exit, key masks, screen switching with splash animations, a resource index with a binary
 * table decoder, bitmap-font text with recoloured glyph sheets, a settings record, menus, queued
 * sound and a two-fighter match. Instances of the class are the fighters' positioned actors, read
 * by Hero through getX, getY and phase. setTables must run before setScreen. setScreen loads a
 * screen's art and opens a menu or the match; each tick, runMenu or update reads the keys that
 * updateKeyStates copied, and drawMenu or paint draws. playSound only queues a sound, which
 * playPendingSounds plays at frame end.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine: the static state and services the game's classes share
 * (lifecycle, events, keys, screens, resources, drawing, text, sound, menus),
 * and, as objects, the actors of the fight.
 */
public class GameEngine {

    // ---- lifecycle, loop and events

    public static MIDlet midlet;
    /**
     * The MIDlet that exitGame shuts down and that menu item 0x15 posts event 8 to.
     */
    public static GameMidlet gameMidlet;
    /**
     * Gives loadResourceBytes a class to call getResourceAsStream on.
     */
    public static GameEngine instance = new GameEngine();
    /**
     * Its current form is the GameMain whose decoder holds the fonts and the sound list. hud and
     * world are created on first use.
     */
    public static GameState formHolder;
    public static GameMain keyInput;
    public static GameCanvas screen;
    public static KeyCanvas currentTask;
    public static final Object syncLock = new Object();
    /** Frame period in ms that the loop sleeps toward. */
    public static int framePeriod = 50;
    public static DrawBatch surface;
    public static OptionsScreen dataScreen;

    public static boolean repaintWanted;
    public static boolean landscapeShown;
    public static boolean justResumed;
    public static boolean cheatEntered;
    public static boolean localeFound;
    public static boolean resourcesLoaded;
    public static int screenWidth;
    public static int screenHeight;

    private static long timeBase;

    public static GameMain getGameMain() {
        return (GameMain) formHolder.current;
    }

    /**
     * Packs the type into bits 48-63, a into 32-47 and b into 16-31, leaving the low 16 bits zero;
     * type 5 with zeros gives 0x0005000000000000. The queue holds at most 8 events, and further
     * events are dropped without notice. Locking the queue array keeps the count and the slot
     * write together.
     */
    public static void postEvent(short type, short a, short b, GameMidlet target) {
        synchronized (target.eventQueue) {
            if (target.eventCount < 8) {
                target.eventQueue[target.eventCount++] = (long) type << 48 | (long) (a & 0xFFFF) << 32 | (long) (b & 0xFFFF) << 16;
            }
        }
    }

    public static void pauseGame(GameMidlet target) {
        // Only the first pause since pauseStart was reset to -1 records a time, so repeated pauses
        // keep the earliest start.
        if (target.pauseStart == -1L) {
            target.pauseStart = System.currentTimeMillis();
        }
        target.busy = true;
        stopMusic();
        postEvent((short) 5, (short) 0, (short) 0, target);
    }

    public static void exitGame(GameMidlet target) {
        // MIDP order: the MIDlet releases its resources in destroyApp before telling the platform
        // it is gone.
        target.destroyApp(true);
        target.notifyDestroyed();
    }

    /** Event 1: a key went down on the canvas. */
    public static void keyPressed(int keyCode) {
        getGameMain().display.keyPressed(keyCode);
    }

    /** Event 2: a key went up on the canvas. */
    public static void keyReleased(int keyCode) {
        getGameMain().display.keyReleased(keyCode);
    }

    /**
     * The first call fixes the time base and returns 0; later calls return milliseconds since
     * then.
     */
    public static long getElapsedMillis() {
        long now = System.currentTimeMillis();
        if (timeBase == 0L) {
            timeBase = now;
        }
        return now - timeBase;
    }

    /**
     * Only switching off has an effect: vibrate(0) stops any running vibration. Passing true does
     * nothing.
     */
    public static void setVibrateEnabled(boolean on) {
        if (!on) {
            Display.getDisplay(midlet).vibrate(0);
        }
    }

    public static void resetStateTime() {
        stateTime = 0;
    }

    // ---- screen size

    public static void setScreenSize(int[] triple) {
        surface = new DrawBatch(triple);
    }

    public static int[] makeIntTriple(int a, int b, int c) {
        return new int[] { a, b, c };
    }

    public static int[] copyIntArray(int[] source) {
        int[] copy = new int[source.length];
        System.arraycopy(source, 0, copy, 0, source.length);
        return copy;
    }

    public static int[] getScreenSize() {
        return surface.screenSize;
    }

    public static int getFirstInt(int[] values) {
        return values[0];
    }

    public static int getSecondInt(int[] values) {
        return values[1];
    }

    public static boolean isScreenSize(int width, int height) {
        return surface.screenSize[0] == width && surface.screenSize[1] == height;
    }

    /**
     * The new size is written into the shared screen size and the rectangle's width and height (as
     * shorts). The form's visible flag is set, the same flag updateCounters sets to have the frame
     * drawn again.
     */
    public static void resize(int width, int height) {
        surface.screenSize[0] = width;
        surface.screenSize[1] = height;
        surface.rect[2] = (short) width;
        surface.rect[3] = (short) height;
        surface.count = 2;
        formHolder.current.visible = true;
    }

    public static int getCanvasWidth(Canvas canvas) {
        return canvas.getWidth();
    }

    public static int getCanvasHeight(Canvas canvas) {
        return canvas.getHeight();
    }

    // ---- keys

    private static int pressedMask;
    private static int heldMask;
    /** The keys pressed since the last tick, as KeyCanvas's bitmask. */
    private static int keys;

    /**
     * Digits map to 17-26, '*' to 15 and '#' to 16, and the negative codes -6, -7 and -8 to 13, 14
     * and 9. Other codes go through the canvas's game action. A code the canvas rejects, or one
     * with no listed action, gives 0. For example, '5' (53) gives 17 + 5 = 22.
     */
    public static int keyToAction(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return 17 + keyCode - '0';
        }
        switch (keyCode) {
            case '*': return 15;
            case '#': return 16;
            case -6: return 13;
            case -7: return 14;
            case -8: return 9;
        }
        int action;
        try {
            action = screen.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case Canvas.UP: return 1;
            case Canvas.DOWN: return 2;
            case Canvas.LEFT: return 3;
            case Canvas.RIGHT: return 4;
            case Canvas.FIRE: return 7;
            case Canvas.GAME_A: return 8;
            case Canvas.GAME_B: return 10;
            case Canvas.GAME_C: return 11;
            case Canvas.GAME_D: return 12;
        }
        return 0;
    }

    public static char keyToChar(int action) {
        // Inverse of the digit mapping: 22 gives '5'. Any other action gives character 0.
        return action >= 17 && action <= 26 ? (char) ('0' + action - 17) : 0;
    }

    /**
     * A press stays in pressedMask until the next updateKeyStates, so a tap shorter than a tick is
     * still seen. It stays in heldMask until released.
     */
    public static void addPressMask(int mask) {
        pressedMask |= mask;
        heldMask |= mask;
    }

    public static void addReleaseMask(int mask) {
        // Only the held state is cleared, so a key pressed and released within one tick still
        // counts as pressed for that tick.
        heldMask &= ~mask;
    }

    public static void updateKeyStates() {
        // Takes this tick's presses and starts collecting the next tick's presses. Call it once
        // per tick, before runMenu or update.
        keys = pressedMask;
        pressedMask = 0;
    }

    public static void clearKeys() {
        keys = 0;
        pressedMask = 0;
        heldMask = 0;
    }

    public static void setSlot(int slot, int value, BaseState state) {
        // The value is cut to a short.
        state.slots[slot] = (short) value;
    }

    public static void clearBuffer(BaseState state) {
        for (int i = 0; i < state.buffer.length; i++) {
            state.buffer[i] = 0;
        }
    }

    public static void setPressed(int code, boolean pressed, BaseState state) {
        // Codes outside the slot table are ignored. Otherwise the buffer entry named by the code's
        // slot gets the code when pressed and 0 when released: with slots[3] = 7, pressing code 3
        // sets buffer[7] to 3.
        if (code >= 0 && code < state.slots.length) {
            state.buffer[state.slots[code]] = (short) (pressed ? code : 0);
        }
    }

    public static Settings getGameSettings() {
        // The settings resource is created the first time it is asked for.
        if (formHolder.hud == null) {
            formHolder.hud = new Resource(0);
        }
        return formHolder.hud.subtree;
    }

    // ---- resources

    public static int[] header;
    public static boolean indexLoaded;
    public static InputStream cachedStream;
    public static int cachedFile;
    public static int cachedVersion;
    public static int cachedPosition;

    /**
     * Reads the resource in 1 KB chunks until read returns 0 or less. Any exception gives null,
     * including the NullPointerException from a resource that getResourceAsStream does not find.
     */
    public static byte[] loadResourceBytes(String path) {
        try {
            InputStream in = instance.getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** /hdr: big-endian ints, the design screen triple, then per resource its file, offset, length and version. */
    public static int[] readInts(byte[] bytes) {
        // A trailing 1 to 3 bytes that do not fill an int are ignored.
        int[] values = new int[bytes.length >> 2];
        for (int i = 0; i < values.length; i++) {
            // Joins two big-endian shorts. The low half is masked so its sign does not spill into
            // the high half: bytes 00 01 FF FE give 0x0001FFFE.
            values[i] = (readShortBE(bytes, i << 2) << 16) | (readShortBE(bytes, (i << 2) + 2) & 0xFFFF);
        }
        return values;
    }

    public static void loadIndex() {
        // /hdr is read only once. A missing /hdr makes readInts throw a NullPointerException.
        if (header == null) {
            header = readInts(loadResourceBytes("/hdr"));
        }
        indexLoaded = true;
    }

    public static int[] getResourceInfo(int id) {
        int[] info = new int[4];
        // Each resource has four ints after the three-int screen triple, so id 2 copies header[11]
        // to header[14].
        System.arraycopy(header, 3 + (id << 2), info, 0, 4);
        return info;
    }

    public static OptionsScreen getOptionsScreen() {
        OptionsScreen options = new OptionsScreen();
        // The first three header ints are the design screen triple.
        options.items = makeIntTriple(header[0], header[1], header[2]);
        return options;
    }

    public static byte[] readResource(int id) {
        try {
            // The whole resource, limit bytes long, is read into one array. If the stream ends
            // early, the tail stays zero. An IOException gives null.
            ResourceStream in = new ResourceStream(id);
            byte[] data = new byte[in.limit];
            readBytes(in, data, 0, data.length);
            in.close();
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads until length bytes are in, or the stream ends. */
    public static int readBytes(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        int done = 0;
        while (done < length) {
            int n = in.read(buffer, offset + done, length - done);
            if (n <= 0) {
                // -1 only when nothing was read; otherwise the count read before the stream ended.
                return done == 0 ? -1 : done;
            }
            done += n;
        }
        return done;
    }

    public static long skipBytes(InputStream in, long count) throws IOException {
        long done = 0;
        // skip may return 0 without the stream having ended. A single read then tells the end
        // (read returns -1) from a stall, so the method returns the number of bytes actually
        // passed.
        while (done < count) {
            long n = in.skip(count - done);
            if (n <= 0) {
                if (in.read() < 0) {
                    break;
                }
                n = 1;
            }
            done += n;
        }
        return done;
    }

    public static short readShortBE(byte[] bytes, int offset) {
        return (short) ((bytes[offset] & 0xFF) << 8 | bytes[offset + 1] & 0xFF);
    }

    public static byte[] formatBytes(String format) {
        // The format letters are single ASCII bytes, one table column each.
        return format.getBytes();
    }

    private static String format(int kind) {
        // The format string in column 2 of the resource type's row. Kinds 0 to 4 serve string
        // tables, fonts, frame sets, tile maps and the match table.
        return Resources.nameTable[Resources.indexTable[kind]][2];
    }

    /** Reads a binary table: per letter of the format an int count, then the elements, big-endian. */
    public static Object decodeTable(byte[] format, byte[] data) {
        // One array per format letter. pos is a one-element array so that every readArray call,
        // including nested ones, advances the same cursor.
        Object[] arrays = new Object[format.length];
        int[] pos = new int[1];
        for (int i = 0; i < format.length; i++) {
            arrays[i] = readArray(format[i], data, pos);
        }
        return arrays;
    }

    private static Object readArray(byte type, byte[] data, int[] pos) {
        // Each array starts with a 4-byte count. 'b' gives byte[], 's' short[], 'i' int[], 'l'
        // long[], 'B' byte[][] whose elements are counted byte arrays, and any other letter
        // short[][] built the same way. With format "sb", the bytes 00000002 0001 0002 00000001 7F
        // give {1, 2} and {0x7F}.
        int count = (int) readNumber(data, pos, 4);
        switch (type) {
            case 'b': {
                byte[] a = new byte[count];
                System.arraycopy(data, pos[0], a, 0, count);
                pos[0] += count;
                return a;
            }
            case 's': {
                short[] a = new short[count];
                for (int i = 0; i < count; i++) a[i] = (short) readNumber(data, pos, 2);
                return a;
            }
            case 'i': {
                int[] a = new int[count];
                for (int i = 0; i < count; i++) a[i] = (int) readNumber(data, pos, 4);
                return a;
            }
            case 'l': {
                long[] a = new long[count];
                for (int i = 0; i < count; i++) a[i] = readNumber(data, pos, 8);
                return a;
            }
            case 'B': {
                byte[][] a = new byte[count][];
                for (int i = 0; i < count; i++) a[i] = (byte[]) readArray((byte) 'b', data, pos);
                return a;
            }
            default: {
                short[][] a = new short[count][];
                for (int i = 0; i < count; i++) a[i] = (short[]) readArray((byte) 's', data, pos);
                return a;
            }
        }
    }

    private static long readNumber(byte[] data, int[] pos, int size) {
        // Only the first byte keeps its sign, so values are signed big-endian: FF FE with size 2
        // gives -2. The cursor moves past the value.
        long value = data[pos[0]];
        for (int i = 1; i < size; i++) {
            value = value << 8 | data[pos[0] + i] & 0xFF;
        }
        pos[0] += size;
        return value;
    }

    // ---- static tables

    /** Resource ids of each screen's art: frames, then animation, per layer. */
    public static final short[][] screenArtIds = {
        {}, { 31, 32 }, { 33, 34 }, { 35, 36, 37, 38 }
    };

    /** Menu items (by key) that start hidden. */
    public static final boolean[] hiddenItems = new boolean[0x16];

    /** String id of each menu item (by key). */
    public static final short[] itemStrings = {
        0, 1, 2, 4, 5, 7, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 6, 9, 11, 15, 16
    };

    private static short[][] screenArt;
    public static boolean[] flags;
    private static short[] itemLabels;

    /**
     * The hidden flags are copied, so openMenu's changes to flags leave the caller's array alone.
     * The art and string tables are kept as given.
     */
    public static void setTables(short[][] art, boolean[] hidden, short[] itemText) {
        screenArt = art;
        flags = new boolean[hidden.length];
        System.arraycopy(hidden, 0, flags, 0, hidden.length);
        itemLabels = itemText;
    }

    // ---- screens and their art

    public static int currentScreen;
    /**
     * The tick's time step, added to the animation states and to the match timers.
     */
    public static int frameDelta;
    public static int tickStep;
    public static long lastUpdate;
    public static int stateTime;

    public static TileMap splash3Map;
    public static TileMap splash1Map;
    public static TileMap splash2Map;
    public static TileMap splash3BackMap;
    public static FrameSet splash3Frames;
    public static FrameSet splash1Frames;
    public static FrameSet splash2Frames;
    public static FrameSet splash3BackFrames;
    public static int splash1State;
    public static int splash2State;
    public static int splash3BackState;
    public static int splash3State;

    public static void setScreen(int n) {
        // Once a settings record exists, the language and sound screens are skipped: the saved
        // language is applied and the main menu opens instead.
        if ((n == 4 || n == 5) && saveLoaded) {
            setLanguage(savedLanguage);
            n = 9;
        }
        currentScreen = n;
        stateTime = 0;
        // The previous screen's maps and frames are dropped, so updateCounters and resetCounters
        // skip every layer the new screen does not load.
        splash3Map = splash1Map = splash2Map = splash3BackMap = null;
        splash3Frames = splash1Frames = splash2Frames = splash3BackFrames = null;
        // Screens with no art entry get null. Screens 1 to 3 need their entries.
        short[] art = n < screenArt.length ? screenArt[n] : null;
        switch (n) {
            case 1:
                splash1Frames = loadFrameSet(art[0]);
                splash1Map = loadTileMap(art[1]);
                break;
            case 2:
                splash2Frames = loadFrameSet(art[0]);
                splash2Map = loadTileMap(art[1]);
                break;
            case 3:
                splash3BackFrames = loadFrameSet(art[0]);
                splash3BackMap = loadTileMap(art[1]);
                splash3Frames = loadFrameSet(art[2]);
                splash3Map = loadTileMap(art[3]);
                break;
            case 0xB:
                startMatch();
                break;
            default:
                // Menus 4 to 9 are opened here. Any other screen, such as 0xA, only gets its
                // counters reset.
                if (n >= 4 && n <= 9) {
                    openMenu(n);
                }
                break;
        }
        resetCounters();
    }

    /** Advances the screen's animations; the frame is to be drawn again. */
    public static void updateCounters() {
        formHolder.current.visible = true;
        if (splash1Map != null) splash1State = splash1Map.resolveIndex(splash1State, frameDelta);
        if (splash2Map != null) splash2State = splash2Map.resolveIndex(splash2State, frameDelta);
        if (splash3BackMap != null) splash3BackState = splash3BackMap.resolveIndex(splash3BackState, frameDelta);
        if (splash3Map != null) splash3State = splash3Map.resolveIndex(splash3State, frameDelta);
    }

    public static void resetCounters() {
        // Each animation restarts at the first cell limit of its map.
        if (splash1Map != null) splash1State = splash1Map.findCellLimit(0);
        if (splash2Map != null) splash2State = splash2Map.findCellLimit(0);
        if (splash3BackMap != null) splash3BackState = splash3BackMap.findCellLimit(0);
        if (splash3Map != null) splash3State = splash3Map.findCellLimit(0);
    }

    public static FrameSet loadFrameSet(int id) {
        // The frame set table has five columns: rectangles, frame map, flags (one per frame),
        // palettes and the PNG bytes.
        Object[] t = (Object[]) decodeTable(formatBytes(format(2)), readResource(id));
        FrameSet frames = new FrameSet();
        frames.rects = (long[]) t[0];
        frames.frameMap = (byte[]) t[1];
        frames.flags = (int[]) t[2];
        frames.frameCount = frames.flags.length;
        frames.palettes = (byte[][]) t[3];
        frames.data = (byte[]) t[4];
        // With palettes present, palette 0 is written into the PNG bytes before the first image is
        // made. One image slot is kept per palette; the rest stay null here.
        frames.cached = frames.palettes.length > 0;
        frames.images = new Picture[frames.cached ? frames.palettes.length : 1];
        frames.count = frames.images.length;
        if (frames.cached) {
            writeChunk(frames.data, 0, frames.data.length, frames.palettes[0]);
        }
        frames.images[0] = createImage(frames.data, 0, frames.data.length);
        return frames;
    }

    public static TileMap loadTileMap(int id) {
        // The tile map table has four columns: cells in triples, the end of each sequence, bases,
        // and two parameters for the TileMap constructor.
        Object[] t = (Object[]) decodeTable(formatBytes(format(3)), readResource(id));
        short[] cells = (short[]) t[0];
        short[] ends = (short[]) t[1];
        byte[] lastCells = (byte[]) t[2];
        short[] params = (short[]) t[3];
        TileMap map = new TileMap(ends.length, cells.length / 3, params[0], params[1]);
        System.arraycopy(cells, 0, map.cellIds, 0, cells.length);
        System.arraycopy(ends, 0, map.cellSizes, 0, ends.length);
        if (map.cellBases != null) {
            System.arraycopy(lastCells, 0, map.cellBases, 0, lastCells.length);
        }
        // The map's length is the end of its last sequence.
        map.count = ends[ends.length - 1];
        return map;
    }

    // ---- drawing helpers

    /** The mode of each MIDP transform. */
    public static final int[] modeOfTransform = { 0, 6, 4, 2, 5, 1, 3, 7 };
    /** The MIDP transform of each mode. */
    public static final int[] transformOfMode = { 0, 5, 3, 6, 2, 4, 1, 7 };
    public static int[] sampleBuffer = new int[6];
    public static int[] boundsBuffer = new int[4];
    public static Painter framePainter;

    public static int packState(int base, int cell, int kind) {
        // base sits from bit 16, cell in bits 2 to 15 and kind in bits 0 to 1. Base 3, cell 5 and
        // kind 1 give 0x30015.
        return base << 16 | cell << 2 | kind;
    }

    public static int getRotation(int packed) {
        // The kind bits of a packed state.
        return packed & 3;
    }

    public static Picture createImage(byte[] bytes, int offset, int length) {
        return new Picture(bytes, offset, length);
    }

    /** Replaces the PNG chunk of the same type as chunk (a whole chunk, CRC included). */
    public static void writeChunk(byte[] png, int offset, int length, byte[] chunk) {
        // Skips the 8-byte PNG signature.
        int pos = offset + 8;
        while (pos + 8 <= offset + length) {
            // Each chunk starts with its big-endian data length, then its four type bytes.
            int size = (readShortBE(png, pos) << 16) | (readShortBE(png, pos + 2) & 0xFFFF);
            if (png[pos + 4] == chunk[4] && png[pos + 5] == chunk[5] && png[pos + 6] == chunk[6] && png[pos + 7] == chunk[7]) {
                // The chunk is copied over in place, so the new chunk must be as long as the old
                // one or the chunks after it are overwritten.
                System.arraycopy(chunk, 0, png, pos, chunk.length);
                return;
            }
            // Moves past the length, type, data and CRC fields: 12 bytes plus the data. When no
            // chunk matches, the PNG is left as it was.
            pos += size + 12;
        }
    }

    // ---- text

    public static int bootStrings = 0;
    public static MString landscapeText;
    public static String playerName;
    /** The language's string table. */
    private static int textTable = 1;
    /**
     * -1 until a table is loaded. Only one table is kept decoded, so switching between two tables
     * decodes again each time.
     */
    private static int cachedTable = -1;
    private static byte[][] cachedStrings;
    /**
     * One slot per font id, so ids must be below 8.
     */
    private static Resource[] fonts = new Resource[8];
    /**
     * Recoloured glyph sheets of the current font, keyed by colour; useFont clears them when the
     * font changes.
     */
    private static Hashtable glyphSheets = new Hashtable();
    /**
     * -2 after a font change, which differs from the -1 that useFont then applies, so the new font
     * is always recoloured.
     */
    private static int textColor = -1;
    /** Languages that have their own charmap section (bit per language). */
    private static final int charmapSections = 2;

    public static TextDecoder getTextDecoder() {
        return getGameMain().decoder;
    }

    public static MString loadString(int table, int index) {
        if (table != cachedTable) {
            cachedStrings = (byte[][]) ((Object[]) decodeTable(formatBytes(format(0)), readResource(table)))[0];
            cachedTable = table;
        }
        MString text = new MString();
        // The MString shares the cached byte array rather than holding a copy.
        text.bytes = cachedStrings[index];
        text.length = text.bytes.length;
        text.capacity = text.length;
        // Glyph lookup reads only the low six bits of the encoding, which here are 1.
        text.encoding = 65;
        return text;
    }

    static MString text(int index) {
        return loadString(textTable, index);
    }

    /**
     * String 0 of the table holds sorted two-letter codes three characters apart, and a binary
     * search looks up the first two letters of microedition.locale in lower case. With codes "de
     * en fr" (length 8, three entries) and locale "en_US", the search finds index 1. A code that
     * is absent gives -(insertion point + 1). A missing locale searches for "", which sorts first,
     * so it gives -1.
     */
    public static int chooseLocale(int table) {
        String locale = System.getProperty("microedition.locale");
        String language = locale == null || locale.length() < 2 ? "" : locale.substring(0, 2).toLowerCase();
        String codes = loadString(table, 0).toString();
        int low = 0;
        int high = (codes.length() + 1) / 3 - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int cmp = codes.substring(mid * 3, mid * 3 + 2).compareTo(language);
            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -(low + 1);
    }

    public static void setLanguage(int language) {
        // Language numbers wrap modulo the number of listed languages, and the string table is 1 +
        // language.
        int count = (loadString(bootStrings, 0).length + 1) / 3;
        language %= count;
        TextDecoder decoder = getTextDecoder();
        decoder.currentIndex = (byte) language;
        decoder.charTable = new byte[count];
        for (int i = 0; i < count; i++) {
            decoder.charTable[i] = 1;
        }
        decoder.decodeFlags = charmapSections;
        textTable = 1 + language;
        for (int i = 0; i < fonts.length; i++) {
            if (fonts[i] != null) {
                // Byte 11 set to 0 marks each loaded font so that useFont reloads its charmap for
                // the new language.
                fonts[i].bytes[11] = 0;
            }
        }
        decoder.loadCharmap((byte) (language + 1));
    }

    public static ShortArrayKey encodeString(String s) {
        // The codes end with a 0 terminator. Each char is cut to a short.
        short[] codes = new short[s.length() + 1];
        for (int i = 0; i < s.length(); i++) {
            codes[i] = (short) s.charAt(i);
        }
        ShortArrayKey key = new ShortArrayKey();
        copyShorts(codes, s.length(), key);
        return key;
    }

    public static char[] decodeString(ShortArrayKey key) {
        // Stops at the first 0 code, so a char 0 in the source string cuts the result short.
        char[] chars = new char[shortArrayLength(key.codes)];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) key.codes[i];
        }
        return chars;
    }

    public static void copyShorts(short[] source, int length, ShortArrayKey key) {
        key.codes = new short[length + 1];
        System.arraycopy(source, 0, key.codes, 0, length);
        key.codes[length] = 0;
    }

    public static int shortArrayLength(short[] codes) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == 0) {
                return i;
            }
        }
        return codes.length;
    }

    public static short[] getShortData(ShortArrayKey key) {
        return key.codes;
    }

    /** Binary search of sorted[low..high]; 0 when the key is not there. */
    public static int findIndex(short[] sorted, short key, int low, int high, int length, TextDecoder decoder) {
        // The loop also stops when high reaches past length, so the search never reads beyond the
        // array.
        while (low <= high && high < length) {
            int mid = (low + high) >>> 1;
            if (sorted[mid] < key) {
                low = mid + 1;
            } else if (sorted[mid] > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return 0;
    }

    public static String readAppProperty(String name) {
        // MIDP returns null for a property that is not set.
        return midlet.getAppProperty(name);
    }

    /** Font resource: header bytes, glyph widths, sorted character codes, glyph of each code, glyph sheet PNG. */
    public static void loadFont(int id) {
        // Each font id is decoded only once.
        if (fonts[id] != null) {
            return;
        }
        Object[] t = (Object[]) decodeTable(formatBytes(format(1)), readResource(id));
        Resource font = new Resource(6);
        font.bytes = (byte[]) t[0];
        font.glyphWidths = (byte[]) t[1];
        font.charCodes = (short[]) t[2];
        font.glyphs = (short[]) t[3];
        font.data = t[4];
        // Until setTextColor runs, glyphs are drawn from the sheet as stored in the resource.
        font.payload = createImage((byte[]) t[4], 0, ((byte[]) t[4]).length);
        font.codeIndex = new short[256];
        int count = font.charCodes.length;
        // Codes 0 to 127 are looked up ahead of time in the sorted code list; entries 128 to 255
        // of codeIndex stay 0.
        for (int code = 0; code < 128; code++) {
            font.codeIndex[code] = (short) findIndex(font.charCodes, (short) code, 0, count - 1, count, getTextDecoder());
        }
        fonts[id] = font;
    }

    public static void useFont(int id) {
        TextDecoder decoder = getTextDecoder();
        // Switching fonts drops the cached sheets, because they were recoloured from the old
        // font's PNG.
        if (decoder.font != fonts[id]) {
            decoder.font = fonts[id];
            glyphSheets.clear();
            textColor = -2;
        }
        // Reloads the charmap when setLanguage has marked the font. The font must have been loaded
        // with loadFont, or decoder.font is null here.
        if (decoder.font.bytes[11] == 0 && decoder.charTable != null) {
            decoder.loadCharmap((byte) (decoder.currentIndex + 1));
        }
        setTextColor(-1);
    }

    public static void setTextPainter(Painter painter) {
        getTextDecoder().painter = painter;
    }

    /** Text colour: the glyph sheet with its palette's ink entry set to color. */
    public static void setTextColor(int color) {
        Resource font = getTextDecoder().font;
        // Nothing is done for a font without sheet bytes or when the colour is already applied.
        if (font.data == null || color == textColor) {
            return;
        }
        textColor = color;
        Integer key = new Integer(color);
        Picture sheet = (Picture) glyphSheets.get(key);
        if (sheet == null) {
            byte[] png = (byte[]) font.data;
            // A PLTE chunk with 6 bytes of data, two RGB entries: the first is 0, 0, 0 and the
            // second the requested colour.
            byte[] chunk = { 0, 0, 0, 6, 'P', 'L', 'T', 'E', 0, 0, 0, (byte) (color >> 16), (byte) (color >> 8), (byte) color, 0, 0, 0, 0 };
            // The CRC covers the type and data (10 bytes from offset 4) and is stored big-endian
            // in the last four bytes.
            int crc = crc32(chunk, 4, 10);
            for (int i = 0; i < 4; i++) {
                chunk[14 + i] = (byte) (crc >>> (24 - 8 * i));
            }
            // The palette is written into the font's own PNG bytes. This only works when the
            // font's palette chunk is already 6 bytes long. Each colour's Picture is then cached
            // so the PNG is decoded once per colour.
            writeChunk(png, 0, png.length, chunk);
            sheet = createImage(png, 0, png.length);
            glyphSheets.put(key, sheet);
        }
        font.payload = sheet;
    }

    private static int crc32(byte[] bytes, int offset, int length) {
        // The reflected CRC-32 with polynomial 0xEDB88320 that PNG uses. -(crc & 1) is all ones
        // when the low bit is set, so the polynomial is applied only then.
        int crc = -1;
        for (int i = offset; i < offset + length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
            }
        }
        return ~crc;
    }

    public static int getCellSize() {
        // Byte 0 of the font is its cell height; the text code uses it as the line height and as
        // the height of a glyph row on the sheet.
        return getTextDecoder().font.bytes[0];
    }

    public static int getFontDescent() {
        return getTextDecoder().font.bytes[1];
    }

    private static int glyphWidth(MString text, int i) {
        TextDecoder decoder = getTextDecoder();
        // A character's advance comes from its glyph. Glyph lookup uses the low six bits of the
        // string's encoding.
        return decoder.getCharWidth(decoder.lookupGlyph(text.charAt(i), text.encoding & 63));
    }

    private static int rangeWidth(MString text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += glyphWidth(text, i);
        }
        return width;
    }

    public static int textWidth(MString text) {
        return rangeWidth(text, 0, text.length);
    }

    private static void drawGlyphs(MString text, int start, int end, int x, int y) {
        TextDecoder decoder = getTextDecoder();
        Resource font = decoder.font;
        // Glyph g sits in column g % perRow and row g / perRow of the sheet. With perRow 16, cell
        // width 8 and height 12, glyph 35 is at (24, 24).
        int cellWidth = font.bytes[2];
        int perRow = font.bytes[3];
        int[] pos = decoder.pairBuffer;
        pos[0] = x;
        pos[1] = y;
        for (int i = start; i < end; i++) {
            short glyph = decoder.lookupGlyph(text.charAt(i), text.encoding & 63);
            // A negative glyph is not drawn, but it still advances the pen by its width.
            if (glyph >= 0) {
                decoder.painter.drawSpriteRegion((Picture) font.payload, glyph % perRow * cellWidth, glyph / perRow * font.bytes[0],
                        font.glyphWidths[glyph] & 0xFF, font.bytes[0], 0, pos[0], pos[1], 20);
            }
            decoder.adjustPosition(pos, decoder.getCharWidth(glyph));
        }
    }

    private static int alignX(int x, int width, int anchor) {
        // Bit 1 centres on x and bit 8 right-aligns; anything else leaves x as the left edge.
        // Anchor 17 centres, 36 and 40 have bit 32 for the bottom, and 40 is right-aligned.
        if ((anchor & 1) != 0) return x - width / 2;
        if ((anchor & 8) != 0) return x - width;
        return x;
    }

    private static int alignY(int y, int height, int anchor) {
        // Bit 2 centres on y and bit 32 puts y at the bottom; otherwise y is the top.
        if ((anchor & 2) != 0) return y - height / 2;
        if ((anchor & 32) != 0) return y - height;
        return y;
    }

    public static void drawText(MString text, int x, int y, int anchor) {
        drawGlyphs(text, 0, text.length, alignX(x, textWidth(text), anchor), alignY(y, getCellSize(), anchor));
    }

    /** Breaks text into lines no wider than width: {lineCount, end of line 1, ...}. */
    public static short[] wrapText(MString text, int width) {
        // Fills each line greedily. A line always takes at least one glyph, even one wider than
        // width, so the loop always moves on. With glyph width 1 and width 4, "ab cd" breaks
        // inside "cd", falls back to the space at 2, and gives {2, 2, 5}. An empty text gives {0}.
        short[] ends = new short[text.length + 1];
        int count = 0;
        int start = 0;
        while (start < text.length) {
            int end = start;
            int lineWidth = 0;
            int lastSpace = -1;
            while (end < text.length) {
                int w = glyphWidth(text, end);
                if (lineWidth + w > width && end > start) {
                    break;
                }
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                lineWidth += w;
                end++;
            }
            // A line that stops in the middle of a word ends at its last space, unless that space
            // is the line's first character.
            if (end < text.length && text.charAt(end) != ' ' && lastSpace > start) {
                end = lastSpace;
            }
            ends[++count] = (short) end;
            start = end;
            // Spaces at the break are skipped, so the next line starts at a letter.
            while (start < text.length && text.charAt(start) == ' ') {
                start++;
            }
        }
        ends[0] = (short) count;
        short[] lines = new short[count + 1];
        System.arraycopy(ends, 0, lines, 0, count + 1);
        return lines;
    }

    public static void drawWrappedText(MString text, short[] lines, int first, int count, int x, int y, int anchor) {
        int lineHeight = getCellSize();
        // The whole block of count lines is placed vertically; each line is then placed
        // horizontally on its own.
        y = alignY(y, count * lineHeight, anchor);
        int start = first > 1 ? lines[first - 1] : 0;
        for (int i = first; i < first + count; i++) {
            while (start < lines[i] && text.charAt(start) == ' ') {
                start++;
            }
            drawGlyphs(text, start, lines[i], alignX(x, rangeWidth(text, start, lines[i]), anchor), y);
            y += lineHeight;
            start = lines[i];
        }
    }

    // ---- menus, settings, properties, cheats

    public static boolean bloodShown = true;
    public static boolean redBlood = true;
    public static boolean fatalityOn;
    public static boolean cheatsAllowed;
    /**
     * Used only when cheatsAllowed and cheatsUsed are both set. Entry 0 is the level, 1 and 2 each
     * fighter's health index, 3 the arena, and 4 turns on the fatality text.
     */
    public static int[] cheatValues = new int[5];
    public static boolean cheatsUsed;
    /**
     * Built the first time the main menu (screen 9) opens.
     */
    public static Device device;
    /** Size of the More Games arrows, in pixels. */
    public static int arrowSize = 3;
    /**
     * While false, the cursor bar is hidden and the pause menu highlights nothing.
     */
    public static boolean blinkOn;
    public static boolean oddFrame;

    /**
     * True once a settings record has been read or written; it makes setScreen skip the choice
     * screens.
     */
    private static boolean saveLoaded;
    private static int savedLanguage;
    /** Sound chosen on (settings). */
    private static boolean soundChoice;

    /** Per menu screen (4-9): its title string id, then its item keys. */
    private static final short[][] menus = {
        { 0, 1, 2 }, { 3, 3, 4 }, { 6, 5, 6 }, { 9, 6 }, { 11, 6 }, { 19, 0x10, 0x14, 0x11, 0x12, 0x13, 0x15 }
    };
    /**
     * Keys of the current menu's items that are not hidden, in menu order.
     */
    private static short[] menuItems;
    private static int menuCursor;

    public static void setBoard(int arena, int round) {
        nextArena = arena;
        nextRound = round;
    }

    public static void loadSaveData() {
        // Record 1 holds the language in byte 0 and the sound choice in byte 1. The store is
        // created if missing. Any RMS error, or a record too short to hold both bytes, leaves
        // saveLoaded false so the choice screens appear.
        saveLoaded = false;
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                savedLanguage = data[0];
                soundChoice = data[1] != 0;
                saveLoaded = true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void saveSettings() {
        byte[] data = { getTextDecoder().currentIndex, (byte) (soundChoice ? 1 : 0) };
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // Record 1 is overwritten once it exists; otherwise the first record is added.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            // saveLoaded and savedLanguage change only after a successful write. Errors are
            // ignored.
            saveLoaded = true;
            savedLanguage = data[0];
        } catch (Exception e) {
        }
    }

    private static void openMenu(int n) {
        // The catalogue is read on the first visit to the main menu; the More Games item is hidden
        // when it lists no games.
        if (n == 9 && device == null) {
            device = new Device();
            flags[0x14] = !device.isAvailable();
        }
        menuCursor = 0;
        // Rebuilds the visible items with the cursor at 0, then queues sound 0 for the main menu
        // or 1 for any other menu.
        handleCommand(0);
        playSound(n == 9 ? 0 : 1);
    }

    /** Runs the current menu on this tick's keys. */
    public static void runMenu() {
        int count = menuItems.length;
        // One branch per tick, with the first mask checked first. The cursor wraps: with three
        // items, moving back from 0 gives (0 + 3 - 1) % 3 = 2.
        if ((keys & 0x201) != 0) {
            setMenuCursor((menuCursor + count - 1) % count);
            playSound(5);
        } else if ((keys & 0x8002) != 0) {
            setMenuCursor((menuCursor + 1) % count);
            playSound(5);
        } else if ((keys & 0x1030) != 0) {
            handleCommand(menuItems[menuCursor]);
        } else if ((keys & 0x80040) != 0 && currentScreen >= 6 && currentScreen <= 8) {
            handleCommand(6);
        }
    }

    /** Does the work of the item with the given key; 0 rebuilds the visible items. */
    public static void handleCommand(int key) {
        switch (key) {
            case 0: {
                // Skips the title id in element 0 and any item whose flag is set, keeping menu
                // order. A cursor past the new end goes back to 0.
                short[] all = menus[currentScreen - 4];
                short[] visible = new short[all.length - 1];
                int count = 0;
                for (int i = 1; i < all.length; i++) {
                    if (!flags[all[i]]) {
                        visible[count++] = all[i];
                    }
                }
                menuItems = new short[count];
                System.arraycopy(visible, 0, menuItems, 0, count);
                if (menuCursor >= count) {
                    menuCursor = 0;
                }
                break;
            }
            case 1:
            case 2:
                // Items 1 and 2 pick language 0 or 1. It is saved together with the sound choice
                // on the next screen.
                setLanguage(key - 1);
                setScreen(5);
                break;
            case 3:
            case 4:
                // Item 3 turns sound on and item 4 turns it off. Either way the setting is saved
                // and the main menu opens.
                soundChoice = key == 3;
                saveSettings();
                setScreen(9);
                break;
            case 5:
                // Toggles sound and saves at once. Switching on queues sound 1, and switching off
                // stops the music.
                soundChoice = !soundChoice;
                saveSettings();
                if (soundChoice) {
                    playSound(1);
                } else {
                    stopMusic();
                }
                break;
            case 6:
                // setScreen rebuilds the menu with the cursor at 0, so the cursor has to be moved
                // afterwards to the item that opened the sub-screen.
                setScreen(9);
                setMenuCursor(indexOfKey(pendingItem));
                break;
            case 0x10:
                setScreen(0xB);
                break;
            case 0x14:
                // Opens the More Games screen on the game shown last, which is game 0 the first
                // time.
                device.active = true;
                device.keyMask = 0;
                device.updateSelection(device.selected);
                setScreen(0xA);
                break;
            case 0x11:
            case 0x12:
            case 0x13:
                // Items 0x11 to 0x13 open screens 6 to 8, and the item is remembered so that going
                // back lands on it.
                pendingItem = key;
                setScreen(key - 0x11 + 6);
                break;
            case 0x15:
                postEvent((short) 8, (short) 0, (short) 0, gameMidlet);
                break;
        }
    }

    /** The main menu item that opened the current sub-screen. */
    private static int pendingItem = 0x10;

    public static int indexOfKey(int key) {
        // 0 when the key is not among the visible items.
        for (int i = 0; i < menuItems.length; i++) {
            if (menuItems[i] == key) {
                return i;
            }
        }
        return 0;
    }

    public static void setMenuCursor(int index) {
        menuCursor = index;
    }

    /** Draws the current menu: title, body, items with the blinking cursor, soft key labels. */
    public static void drawMenu() {
        Painter painter = framePainter;
        loadFont(5);
        useFont(5);
        int width = screenWidth;
        int line = getCellSize();
        setTextColor(0xFFCC00);
        // The title is centred one line below the top of the screen.
        drawText(text(menus[currentScreen - 4][0]), width >> 1, line, 17);
        setTextColor(-1);
        if (currentScreen == 7 || currentScreen == 8) {
            // Screen 7 shows string 10; screen 8 shows string 12 filled in with the player name,
            // or an empty name when none is set.
            MString body = currentScreen == 7 ? text(10) : text(12).formatWith(new MString(playerName == null ? "" : playerName));
            if (currentScreen == 8 && cheatsAllowed) {
                // When cheats are allowed, screen 8 also shows string 13 or 27, depending on
                // whether they were used.
                body = body.concat(new MString(" ")).concat(text(cheatsUsed ? 13 : 27));
            }
            short[] lines = wrapText(body, width - 10);
            drawWrappedText(body, lines, 1, lines[0], width >> 1, line * 3, 17);
        }
        // The items are centred vertically, 1.5 lines apart. With height 320, four items and
        // 12-pixel lines, the block is 72 pixels tall and starts at y 124.
        int y = (screenHeight - menuItems.length * line * 3 / 2) >> 1;
        for (int i = 0; i < menuItems.length; i++) {
            MString label = itemText(menuItems[i]);
            if (i == menuCursor) {
                painter.setColor(0x802000);
                // The bar under the cursor blinks with blinkOn; the text colour still marks the
                // selected item.
                if (blinkOn) {
                    painter.fillRectangle(0, y - 2, width, line + 4);
                }
                setTextColor(0xFFFF80);
            }
            drawText(label, width >> 1, y, 17);
            setTextColor(-1);
            y += line * 3 / 2;
        }
        // String 17 is drawn bottom-left. String 18 appears bottom-right only on screens 6 to 8,
        // where runMenu also takes the fourth key mask.
        drawText(text(17), 2, screenHeight - 2, 36);
        if (currentScreen >= 6 && currentScreen <= 8) {
            drawText(text(18), width - 2, screenHeight - 2, 40);
        }
    }

    private static MString itemText(int key) {
        // The sound item shows the current state: string 7 when on, 8 when off.
        if (key == 5) {
            return text(soundChoice ? 7 : 8);
        }
        return text(itemLabels[key]);
    }

    // ---- sound

    public static int activeCount = 4;
    /**
     * -1 when nothing is queued. There is a single slot, so a later playSound in the same frame
     * replaces an earlier one.
     */
    private static int pendingSound = -1;
    private static boolean fading;

    public static TreeNode getPlayerTree() {
        if (formHolder.world == null) {
            new TreeNode(1);
        }
        return formHolder.world;
    }

    public static TreeNode getFirstSlot(TreeNode root) {
        return root.children[0];
    }

    /** The player tree's starting volume: its full scale. */
    public static short getStartVolume(TreeNode node) {
        return node.capacity;
    }

    public static SelectionList getSoundList() {
        TextDecoder decoder = getTextDecoder();
        // The sound list is created on first use. Until then, playPendingSounds and stopMusic do
        // nothing.
        if (decoder.reader == null) {
            decoder.reader = new SelectionList();
        }
        return decoder.reader;
    }

    private static Player player(TreeNode node) {
        return node.firstItem == null ? null : node.firstItem.player;
    }

    public static void setMedia(SoundClip head, TreeNode node) {
        // Any earlier player on the node is closed before it is replaced.
        Player old = player(node);
        if (old != null) {
            old.close();
        }
        node.firstItem = head;
        SoundClip type = head.parent;
        try {
            // If creating or realising the player fails, it is left null, and start, stop and the
            // playback check skip the node.
            head.player = Manager.createPlayer(new ByteArrayInputStream(type.next.data), type.contentType);
            head.player.realize();
        } catch (Exception e) {
            head.player = null;
        }
    }

    public static void startPlayer(TreeNode node) {
        Player p = player(node);
        if (p == null) {
            return;
        }
        try {
            // A player already started is left alone. Otherwise it loops without end (count -1)
            // when the node is open, or plays once. It is rewound and its volume set before it
            // starts.
            if (p.getState() != Player.STARTED) {
                p.setLoopCount(node.open ? -1 : 1);
                p.setMediaTime(0);
                applyVolume();
                p.start();
            }
        } catch (Exception e) {
        }
    }

    public static void stopPlayer(TreeNode node) {
        Player p = player(node);
        if (p != null) {
            try {
                p.stop();
            } catch (Exception e) {
            }
        }
    }

    public static boolean checkPlayback(TreeNode node) {
        Player p = player(node);
        return p != null && p.getState() == Player.STARTED;
    }

    public static void setLooping(boolean loop, TreeNode node) {
        node.open = loop;
    }

    /** The music volume: the tree's weight on its scale of capacity. */
    private static void applyVolume() {
        TreeNode root = getPlayerTree();
        Player p = player(getFirstSlot(root));
        VolumeControl volume = p == null ? null : (VolumeControl) p.getControl("VolumeControl");
        if (volume != null) {
            // The level is the weight as a percentage of capacity: weight 50 of capacity 200 gives
            // 25.
            volume.setLevel(root.weight * 100 / root.capacity);
        }
    }

    /** Queues sound i of SoundTables for the end of this frame. */
    private static void playSound(int i) {
        pendingSound = i;
    }

    /** Plays what update queued, when sound is on and the phone has had a key. */
    public static void playPendingSounds() {
        if (pendingSound < 0 || getTextDecoder().reader == null) {
            return;
        }
        if (soundChoice) {
            SelectionList list = getTextDecoder().reader;
            // Nonzero flag bytes select mode 2, all others mode 1, before the sound's code is
            // selected.
            list.setSoundEnabled(SoundTables.flagBytes[pendingSound] != 0 ? 2 : 1);
            list.selectItem(SoundTables.codeTable[pendingSound]);
        }
        // The queue is cleared even when sound is off, so a sound queued then does not play once
        // sound is turned back on.
        pendingSound = -1;
    }

    private static void stopMusic() {
        // Each link is checked, so pauseGame can call this before the form or the sound list
        // exists.
        if (formHolder != null && formHolder.current != null && getTextDecoder().reader != null) {
            getTextDecoder().reader.releaseSelection();
        }
    }

    /** Fades the music back in on the main menu after a resume. */
    public static void startFade() {
        // The flag stops a second fade from starting until stopRunning clears it.
        if (fading) {
            return;
        }
        fading = true;
        playSound(0);
        new GameThread((byte) 1).start();
    }

    public static void applyFade(byte mode) {
        TreeNode root = getPlayerTree();
        // Eleven steps 100 ms apart, so the calling thread is held for about 1.1 s. Mode 1 raises
        // the weight from 0 to full; any other mode lowers it. With capacity 100, step 3 gives 30
        // in mode 1 and 70 otherwise.
        for (int step = 0; step <= 10; step++) {
            root.weight = (short) (root.capacity * (mode == 1 ? step : 10 - step) / 10);
            applyVolume();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void stopRunning() {
        fading = false;
    }

    // ---- fight (screen 0xB): a plain stand-in for the real game's fight

    public static int maxRounds = 3;
    /**
     * Each motion gets four references to the same tile map 42.
     */
    public static TileMap[][] motionFrames;
    public static short[][] hitBoxes;
    public static short[][] lateHitBoxes;
    public static short[] motionDamage;
    private static int nextArena;
    private static int nextRound;
    private static Random random = new Random();
    /**
     * Background colour of each arena. The arena number has to be 0 to 9.
     */
    private static final int[] arenaColors = {
        0x303050, 0x503030, 0x305030, 0x505030, 0x303030, 0x603060, 0x206060, 0x606020, 0x402010, 0x102040
    };
    /** Height of the floor under the fighters, in pixels. */
    private static final int floor = 40;
    /** Player 0 and the opponent 1; positions and speeds in 1/16 pixel, height above the floor. */
    static Fighter[] fighters;
    static GameEngine[] actors;
    private static Hero[] punches;
    static Hero[] specials;
    /**
     * Vertical and sideways speed of each fighter while it is in the air (status 2).
     */
    private static int[] riseSpeed = new int[2];
    private static int[] airSpeed = new int[2];
    static int[] wins;
    /**
     * Column 0 of the match table. Entry 2 is also the full scale of the health bars in paint.
     */
    private static short[] startHealth;
    /**
     * Time between the opponent's decisions at each level.
     */
    private static short[] thinkTimes;
    private static FrameSet effectFrames;
    /**
     * Filled by Fighter.applyMove. Entries 3 and 4 are the x and height steps, scaled 256 times
     * finer than frameData.
     */
    private static int[] moveVector = new int[5];
    /**
     * Scratch box {top, left, right, bottom} filled by computeHitbox for overlaps.
     */
    private static int[] hitBox = new int[4];
    static int round;
    static int arena;
    /**
     * Opponent level: sets its decision time, its sprite frame and its special motion.
     */
    private static int level;
    /** 0 fighting, 1 round over, 2 match over. */
    static int fightPhase;
    /**
     * Time since the round or match ended; the next step comes after 2500.
     */
    private static int phaseTime;
    private static int thinkTime;
    /**
     * The opponent's keys, in the same bit layout as the player's, fed through control like real
     * keys.
     */
    private static int opponentHeld;
    private static int opponentPressed;
    static boolean fightPaused;
    private static int pauseCursor;
    private static boolean fatality;
    /**
     * A single flash: each call to effect moves it and shows it for 200.
     */
    private static int effectTime;
    private static int effectX;
    private static int effectY;
    private static int bloodTime;
    private static int bloodX;
    private static int bloodY;

    /** The actor's phase, as Hero reads it (5: facing left). */
    public int phase;
    /**
     * Screen pixels. y is the line of the feet: the ground minus the height.
     */
    private int x;
    private int y;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** An event on the actor: a flash where it stands. */
    public void trigger(int event) {
        effect(x, y - 40);
    }

    public static int randomInRange(int low, int high) {
        // low is included and high is not; high must be greater than low for Random.nextInt.
        return low + random.nextInt(high - low);
    }

    private static void startMatch() {
        Object[] table = (Object[]) decodeTable(formatBytes(format(4)), readResource(0xB));
        startHealth = (short[]) table[0];
        thinkTimes = (short[]) table[1];
        hitBoxes = (short[][]) table[3];
        lateHitBoxes = (short[][]) table[4];
        TileMap effect = loadTileMap(42);
        motionFrames = new TileMap[hitBoxes.length][];
        for (int motion = 0; motion < motionFrames.length; motion++) {
            motionFrames[motion] = new TileMap[] { effect, effect, effect, effect };
        }
        effectFrames = loadFrameSet(43);
        // Cheat values apply only when cheats are both allowed and used; otherwise the opponent is
        // level 0 in the arena chosen by setBoard.
        boolean cheats = cheatsAllowed && cheatsUsed;
        arena = cheats ? cheatValues[3] : nextArena;
        level = cheats ? cheatValues[0] : 0;
        fatality = fatalityOn || cheats && cheatValues[4] != 0;
        fighters = new Fighter[2];
        actors = new GameEngine[2];
        punches = new Hero[2];
        specials = new Hero[2];
        for (int i = 0; i < 2; i++) {
            Fighter f = fighters[i] = new Fighter();
            // Each fighter loads its own frame set, so setFrame on one does not change the other.
            // The opponent's frame is 1 + level / 2.
            f.sprites = loadFrameSet(40);
            f.sprites.setFrame(i == 0 ? 0 : 1 + (level >> 1));
            f.timeline = loadTileMap(41);
            f.frameData = new int[8];
            actors[i] = new GameEngine();
            punches[i] = hero(6, i);
            // The player's special is motion 1 and the opponent's 2 + level; both punches are
            // motion 6.
            specials[i] = hero(i == 0 ? 1 : 2 + level, i);
        }
        wins = new int[2];
        // Rounds count from setBoard's round, and both win counts start at zero.
        round = nextRound;
        fightPaused = false;
        startRound();
        playSound(2);
    }

    private static Hero hero(int motion, int owner) {
        Hero hero = new Hero();
        hero.motion = motion;
        hero.sprite = actors[owner];
        hero.owner = owner;
        return hero;
    }

    private static void startRound() {
        for (int i = 0; i < 2; i++) {
            Fighter f = fighters[i];
            // Positions are kept in 1/16 pixel. With width 240 the fighters start at 960 and 2880,
            // which is 60 and 180 pixels.
            f.frameData[0] = (i == 0 ? screenWidth / 4 : screenWidth * 3 / 4) << 4;
            f.frameData[1] = 0;
            f.status = 0;
            f.dying = f.jumping = f.shaking = false;
            // Health comes from entry 0 of the table, or from the cheat's entry for that fighter.
            f.health = startHealth[cheatsAllowed && cheatsUsed ? cheatValues[1 + i] : 0];
            // Back to the standing animation, with any attack in flight cancelled.
            f.timelinePos = f.timeline.findCellLimit(0);
            punches[i].attacking = specials[i].attacking = false;
        }
        fightPhase = 0;
        phaseTime = 0;
    }

    /** One tick of the fight: keys, the opponent's rules, moves, gravity, landings and hits. */
    public static void update() {
        if (fightPaused) {
            // In the pause menu, the first mask switches between the two options and the second
            // chooses. The early return leaves every match timer standing.
            if ((keys & 0x8203) != 0) {
                pauseCursor ^= 1;
            } else if ((keys & 0x1030) != 0) {
                if (pauseCursor == 0) {
                    fightPaused = false;
                } else {
                    setScreen(9);
                }
            }
            return;
        }
        phaseTime += frameDelta;
        effectTime -= frameDelta;
        bloodTime -= frameDelta;
        // After a round or match ends, nothing moves. 2500 later the match goes back to the main
        // menu or starts the next round.
        if (fightPhase != 0) {
            if (phaseTime > 2500) {
                if (fightPhase == 2) {
                    setScreen(9);
                } else {
                    startRound();
                }
            }
            return;
        }
        control(0, heldMask, keys);
        thinkTime += frameDelta;
        // The opponent decides only once every thinkTimes[level].
        if (thinkTime > thinkTimes[level]) {
            thinkTime = 0;
            think();
        }
        control(1, opponentHeld, opponentPressed);
        // A decided press acts for a single tick, while the decided held key lasts until the next
        // decision.
        opponentPressed = 0;
        int ground = screenHeight - floor;
        for (int i = 0; i < 2; i++) {
            Fighter f = fighters[i];
            if (f.status == 2) {
                // In the air, gravity from the fighter's punch hero (shifted down 12 bits) lowers
                // the rise speed each tick. The air speeds then become the fighter's move speeds.
                riseSpeed[i] -= punches[i].getGravity() >> 12;
                f.dx = airSpeed[i];
                f.dy = riseSpeed[i];
            }
            if (f.applyMove(moveVector)) {
                // x stays at least 10 pixels from each edge: between 160 and (width - 10) * 16 in
                // 1/16 pixel.
                f.frameData[0] = Math.max(10 << 4, Math.min((screenWidth - 10) << 4, f.frameData[0] + (moveVector[3] >> 8)));
                f.frameData[1] += moveVector[4] >> 8;
            }
            // Reaching height 0 or below ends the flight and puts the fighter back on the ground.
            if (f.status == 2 && f.frameData[1] <= 0) {
                f.frameData[1] = 0;
                f.status = 0;
            }
            // A fighter still marked jumping or dying gets onTimer(8) once it is on the ground. If
            // it is still jumping afterwards, it leaves the ground again at its dy and dx;
            // otherwise its shaking stops.
            if (f.status != 2 && (f.jumping || f.dying)) {
                f.onTimer(8);
                if (f.jumping) {
                    riseSpeed[i] = f.dy;
                    airSpeed[i] = f.dx;
                    f.status = 2;
                } else {
                    f.shaking = false;
                }
            }
            GameEngine actor = actors[i];
            actor.x = f.frameData[0] >> 4;
            // With a height of 320 in frameData, the actor stands 20 pixels above the ground.
            actor.y = ground - (f.frameData[1] >> 4);
            // Each fighter turns to face the other; phase 5 marks facing left.
            f.facingLeft = actors[1 - i].x < actor.x;
            actor.phase = f.facingLeft ? 5 : 0;
        }
        // The two punches first, then the two specials.
        for (int i = 0; i < 4; i++) {
            fly(i < 2 ? punches[i] : specials[i - 2], ground);
        }
    }

    /** Walk, jump, hit and the special move, for fighter i on its held and pressed keys. */
    private static void control(int i, int held, int pressed) {
        Fighter f = fighters[i];
        // No control while in the air, knocked back or dying.
        if (f.jumping || f.dying || f.status == 2) {
            return;
        }
        // Keys 0x2008 walk toward larger x at 48 (3 pixels a tick), and keys 0x804 walk the other
        // way.
        f.dx = (held & 0x2008) != 0 ? 48 : (held & 0x804) != 0 ? -48 : 0;
        // A jump starts with rise speed 230 and keeps the walking speed sideways. An attack can
        // start in the same tick.
        if ((pressed & 0x201) != 0) {
            riseSpeed[i] = 230;
            airSpeed[i] = f.dx;
            f.status = 2;
            playSound(8);
        }
        // The special comes from key 0x1000, or from 0x10 while 0x8002 is held. A plain 0x10
        // punches.
        if ((pressed & 0x1000) != 0 || (pressed & 0x10) != 0 && (held & 0x8002) != 0) {
            launch(specials[i]);
        } else if ((pressed & 0x10) != 0) {
            launch(punches[i]);
        }
    }

    /** The opponent's plain rules: close in, then hit, jump or step back; now and then the special move. */
    private static void think() {
        int distance = actors[0].x - actors[1].x;
        // 8 is a bit of the 0x2008 walk, which goes toward larger x, so the opponent heads for the
        // player; 12 - toward picks the 4 bit, which walks away.
        int toward = distance > 0 ? 8 : 4;
        int chance = randomInRange(0, 10);
        opponentHeld = 0;
        // With chance 0 to 9: farther than 70 pixels, 7 in 10 approach, 2 in 10 fire the special
        // and 1 in 10 do nothing. Closer, 5 in 10 punch, 2 in 10 jump (bit 1 of 0x201) and 3 in 10
        // step back.
        if (Math.abs(distance) > 70) {
            if (chance < 7) {
                opponentHeld = toward;
            } else if (chance < 9) {
                opponentPressed = 0x1000;
            }
        } else if (chance < 5) {
            opponentPressed = 0x10;
        } else if (chance < 7) {
            opponentPressed = 1;
        } else {
            opponentHeld = 12 - toward;
        }
    }

    private static void launch(Hero hero) {
        // A hero makes one attack at a time; a new launch waits until the last one ends.
        if (hero.attacking) {
            return;
        }
        GameEngine actor = actors[hero.owner];
        boolean punch = hero.motion == 6;
        hero.facing = fighters[hero.owner].facingLeft ? -1 : 1;
        // A punch starts at the fighter's feet; a special starts 30 pixels ahead and 40 pixels up,
        // with an upward speed of 8 pixels (in 1/256 pixel).
        hero.setPosition(actor.x + (punch ? 0 : hero.facing * 30), actor.y - (punch ? 0 : 40));
        hero.position[2] = -8 << 8;
        hero.applyCommand(1);
        // When applyCommand(1) leaves the hero not attacking, action 3 is set before
        // applyCommand(0).
        if (!hero.attacking) {
            hero.setAction(3);
        }
        hero.applyCommand(0);
        if (!punch) {
            playSound(7);
        }
    }

    /** Moves an attack in flight; a hit box over the other fighter's body costs its motion's damage. */
    private static void fly(Hero hero, int ground) {
        if (!hero.attacking) {
            return;
        }
        hero.commandTimer += frameDelta;
        hero.state = hero.currentFrame().resolveIndex(hero.state, frameDelta);
        boolean punch = hero.motion == 6;
        if (!punch) {
            // A special's vertical speed grows by gravity every tick as it moves 8 pixels a tick
            // in its facing direction.
            hero.position[2] += hero.getGravity() >> 8;
            hero.shiftPosition(hero.facing * 8 << 8, hero.position[2]);
        }
        int foe = 1 - hero.owner;
        GameEngine body = actors[foe];
        // An attack hits at most once: target is set on the first hit. The fighter's body is 36
        // pixels wide and 80 pixels tall above the feet.
        if (hero.target == null && hero.computeHitbox(1, hitBox, 0)
                && overlaps(hitBox, body.y - 80, body.x - 18, body.x + 18, body.y)) {
            hero.target = body;
            hit(foe, motionDamage[hero.motion], hero.facing);
            // A special ends when it hits; a punch stays out for its full time.
            if (!punch) {
                hero.setAction(2);
                return;
            }
        }
        // A punch ends after 250. A special ends below the ground or beyond either side of the
        // screen.
        if (punch ? hero.commandTimer > 250 : hero.getY() > ground || (hero.position[0] >> 8) < 0 || (hero.position[0] >> 8) > screenWidth) {
            hero.setAction(2);
        }
    }

    /** Whether box {top, left, right, bottom} overlaps the given rectangle. */
    static boolean overlaps(int[] box, int top, int left, int right, int bottom) {
        // Edges that only touch do not overlap: box {0, 0, 10, 10} against a top of 10 gives
        // false.
        return box[1] < right && left < box[2] && box[0] < bottom && top < box[3];
    }

    private static void hit(int i, int damage, int direction) {
        Fighter f = fighters[i];
        // Health stops at 0, and reaching 0 marks the fighter dying.
        f.health = Math.max(0, f.health - damage);
        f.dying = f.health == 0;
        f.shaking = true;
        // A hit throws the fighter up at 100 and 40 sideways in the attack's direction, and shows
        // blood 60 pixels above its feet for 400.
        f.jumping = true;
        f.jumpCount = 0;
        f.status = 2;
        riseSpeed[i] = 100;
        airSpeed[i] = direction * 40;
        bloodTime = 400;
        bloodX = actors[i].x;
        bloodY = actors[i].y - 60;
        playSound(6);
    }

    /** A fighter that fell at 0 health and came to rest: the round is the other's. */
    public static void loseRound(Fighter loser) {
        // Only the first loss in a round counts, because fightPhase has already changed after it.
        if (fightPhase != 0) {
            return;
        }
        int winner = loser == fighters[0] ? 1 : 0;
        wins[winner]++;
        round++;
        // With maxRounds 3: a second win gives 2 > 1 and ends the match, while 1-1 after two
        // rounds only ends the round. The match also ends once round reaches 3.
        fightPhase = wins[winner] > maxRounds / 2 || round >= maxRounds ? 2 : 1;
        phaseTime = 0;
        playSound(fightPhase == 2 ? 9 : 10);
    }

    private static void effect(int x, int y) {
        effectX = x;
        effectY = y;
        effectTime = 200;
    }

    /** Start of an attack: the fighter strikes. */
    public static void startAttack(Hero hero, int owner) {
        Fighter f = fighters[owner];
        f.timelinePos = f.timeline.findCellLimit(1);
    }

    /** End of an attack: the fighter stands again. */
    public static void endAttack(Hero hero, int owner) {
        Fighter f = fighters[owner];
        f.timelinePos = f.timeline.findCellLimit(0);
    }

    /** A flash at (x, y). */
    public static void flashAt(int x, int y, boolean a, boolean b) {
        effect(x, y - 50);
    }

    /** A spawn point at (x, y). */
    public static void spawnAt(int x, int y) {
        effect(x, y);
    }

    /** The shadow of a move at (x, y). */
    public static void drawShadow(int kind, int x, int y, int flip) {
        // The flash is shifted kind pixels, to the left when flip is 1.
        effect(x + (flip == 1 ? -kind : kind), y);
    }

    public static void paint(Painter painter) {
        int width = screenWidth;
        int ground = screenHeight - floor;
        // The backdrop is the arena colour down to the ground line, with a floor band below it.
        painter.setClipRect(0, 0, width, screenHeight);
        painter.setColor(arenaColors[arena]);
        painter.fillRectangle(0, 0, width, ground);
        painter.setColor(0x605040);
        painter.fillRectangle(0, ground, width, floor);
        for (int i = 0; i < 2; i++) {
            Fighter f = fighters[i];
            // Transform 4 mirrors the fighter when it faces left.
            f.timeline.drawCells(f.timelinePos, f.sprites, actors[i].x, actors[i].y, f.facingLeft ? 4 : 0);
            Hero special = specials[i];
            if (special.attacking) {
                special.currentFrame().drawCells(special.state, effectFrames, (special.position[0] >> 8), special.getY(), 0);
            }
            painter.setColor(0x202020);
            painter.fillRectangle(i == 0 ? 4 : width / 2 + 4, 4, width / 2 - 8, 6);
            painter.setColor(0xE0E000);
            // Each bar is half the width minus 8, filled in proportion to startHealth[2]. With
            // width 240 and health 50 of 100, the bar is 112 pixels and 56 of them are filled.
            painter.fillRectangle(i == 0 ? 4 : width / 2 + 4, 4, (width / 2 - 8) * f.health / startHealth[2], 6);
        }
        if (effectTime > 0) {
            painter.setColor(0xFFFFFF);
            painter.fillRectangle(effectX - 6, effectY - 6, 12, 12);
        }
        if (bloodTime > 0 && bloodShown) {
            painter.setColor(redBlood ? 0xC00000 : 0x00C000);
            for (int k = 0; k < 4; k++) {
                painter.fillRectangle(bloodX + k * 5 - 10, bloodY - k * 3, 4, 4);
            }
        }
        loadFont(5);
        useFont(5);
        setTextColor(-1);
        int line = getCellSize();
        if (fightPhase == 0) {
            // The round is shown counting from 1.
            drawText(text(20).formatWith(round + 1), width >> 1, 14, 17);
        } else {
            // String 21 when the player leads, or when the round just ended with the opponent
            // dying; otherwise string 22.
            drawText(text(wins[0] > wins[1] || fightPhase == 1 && fighters[1].dying ? 21 : 22), width >> 1, 14, 17);
            if (fightPhase == 2 && fatality) {
                setTextColor(0xFF4040);
                drawText(text(23), width >> 1, 14 + line * 2, 17);
            }
        }
        // The pause menu shows string 26 over options 24 and 25; the option under pauseCursor is
        // highlighted while blinkOn is set.
        if (fightPaused) {
            setTextColor(-1);
            drawText(text(26), width >> 1, screenHeight / 3, 17);
            for (int i = 0; i < 2; i++) {
                setTextColor(i == pauseCursor && blinkOn ? 0xFFFF80 : -1);
                drawText(text(24 + i), width >> 1, screenHeight / 2 + i * line * 3 / 2, 17);
            }
        }
    }

    /** The fight's pause menu: resume or quit to the main menu. */
    public static void pauseFight() {
        fightPaused = true;
        pauseCursor = 0;
    }

    /** Drops the keys held when the fight was paused. */
    public static void releaseHeldKeys() {
        heldMask = 0;
        opponentHeld = 0;
    }
}
