/*
 * Checks the loaded tables, resource reading, the splash screens and drawing helpers on one shared
 * start, which the setup catches on screen 1 so the splashes can be timed. Resources are read
 * through ResourceStream. A palette-swapped frame set is drawn, TileMap animation states are
 * advanced in each mode, and orientations are composed through LookupTable next to the MIDP Sprite
 * transform numbers. The stream test holds syncLock while it works with GameEngine's resource
 * state.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Data files, resource reading, the splash screens and the drawing rules. */
public class ResourcesTest {

    /**
     * The time screen 1 was first seen, which is when the first splash starts.
     */
    static long splashStart;

    @BeforeClass
    public static void start() {
        Phone.start("en", 240, 320);
        Phone.waitFor("screen 1", () -> GameEngine.currentScreen == 1);
        splashStart = System.currentTimeMillis();
    }

    @Test
    public void startupLoadsHeaderOptionsAndTheFightTable() {
        assertTrue(GameEngine.resourcesLoaded);
        assertArrayEquals(new int[] { 240, 320, 24 }, GameEngine.dataScreen.items);
        // Entry 6 of motionDamage is the 15 that FightTest's FIRE hit must deal.
        assertArrayEquals(new short[] { 10, 15, 20, 12, 18, 25, 8 }, GameEngine.motionDamage);
    }

    @Test
    public void splashScreensFollowTheirTimersAndDrawTheirCells() {
        // splash1State keeps its animation time in the upper 16 bits, so only those bits are
        // compared.
        int state = GameEngine.splash1State;
        assertEquals(160 * 60, Phone.count(Phone.paint(), 0xC02020));
        Phone.waitFor("animation advances", () -> GameEngine.splash1State >>> 16 != state >>> 16);
        Phone.screen(2);
        // The first splash lasts more than 2.8 s, and the second, timed from its own start, more
        // than 1.8 s.
        assertTrue(System.currentTimeMillis() - splashStart > 2800);
        assertEquals(200 * 80, Phone.count(Phone.paint(), 0x2040C0));
        long second = System.currentTimeMillis();
        Phone.screen(3);
        assertTrue(System.currentTimeMillis() - second > 1800);
        int[] screen = Phone.paint();
        assertEquals(180 * 50, Phone.count(screen, 0xE0C040));
        // The two colours fill all 240 * 320 = 76800 pixels: 9000 in the block and 67800 in the
        // background.
        assertEquals(240 * 320 - 180 * 50, Phone.count(screen, 0x203020));
        Phone.screen(5);
    }

    @Test
    public void resourceStreamReturnsThePackedBytesAndReusesItsStream() throws Exception {
        synchronized (GameEngine.syncLock) {
            byte[] pack = GameEngine.loadResourceBytes("/df0_1");
            int[] first = GameEngine.getResourceInfo(1);
            int[] second = GameEngine.getResourceInfo(2);
            // Index 1 of getResourceInfo is an offset into the pack and index 2 a length, so
            // resource 2 starts exactly where resource 1 ends.
            assertEquals(first[1] + first[2], second[1]);
            ResourceStream in = new ResourceStream(1);
            assertArrayEquals(slice(pack, first), readAll(in));
            in.close();
            // Closing the stream leaves the pack stream in cachedStream, and the next
            // ResourceStream takes it.
            InputStream kept = GameEngine.cachedStream;
            assertNotNull(kept);
            in = new ResourceStream(2);
            assertNull("the kept stream is taken", GameEngine.cachedStream);
            assertArrayEquals(slice(pack, second), readAll(in));
            // reset goes back to the start of this resource, not to the start of the pack.
            in.reset();
            assertArrayEquals(slice(pack, second), readAll(in));
            in.close();
        }
    }

    static byte[] slice(byte[] pack, int[] info) {
        byte[] b = new byte[info[2]];
        System.arraycopy(pack, info[1], b, 0, info[2]);
        return b;
    }

    /**
     * available is the whole remaining resource, read in one call, after which read must report -1
     * for end of stream.
     */
    static byte[] readAll(ResourceStream in) throws Exception {
        byte[] b = new byte[in.available()];
        assertEquals(b.length, in.read(b));
        assertEquals(-1, in.read());
        return b;
    }

    @Test
    public void paletteSwapChangesTheColourDrawn() {
        // Frame set 40 draws one image in three palettes chosen by setFrame. These are the same
        // colours FightTest counts for the player, the opponent and the green opponent.
        FrameSet frames = GameEngine.loadFrameSet(40);
        assertEquals(0xC03030, pixel(frames));
        frames.setFrame(1);
        assertEquals(0x3050D0, pixel(frames));
        frames.setFrame(2);
        assertEquals(0x30A030, pixel(frames));
    }

    static int pixel(FrameSet frames) {
        Image image = Image.createImage(10, 10);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's corner sits at 0,0 and the
        // sample is taken at 5,5.
        image.getGraphics().drawImage(((ImageSprite) frames.getImage().image).image, 0, 0, 20);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 5, 5, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static TileMap map(int mode) {
        // Cell ends at 500 and 1000 with a total of 1000. Modes 1, 0 and 2 are the loop, clamp and
        // ping-pong cases below.
        TileMap map = new TileMap(2, 2, mode, 0);
        map.cellSizes[0] = 500;
        map.cellSizes[1] = 1000;
        map.count = 1000;
        return map;
    }

    @Test
    public void animationStatesLoopClampAndPingPong() {
        TileMap loop = map(1);
        // A state keeps time above bit 16 and the cell in bits 2 to 15. Time 600 falls in cell 1,
        // and looping on by 500 gives 1100 - 1000 = 100, in cell 0.
        int p = loop.resolveIndex(loop.findCellLimit(0), 600);
        assertEquals(600, p >>> 16);
        assertEquals(1, (p & 0xFFFC) >>> 2);
        p = loop.resolveIndex(p, 500);
        assertEquals(100, p >>> 16);
        assertEquals(0, (p & 0xFFFC) >>> 2);

        TileMap clamp = map(0);
        p = clamp.resolveIndex(clamp.findCellLimit(0), 1200);
        assertEquals(0, GameEngine.getRotation(p));
        // Once past the end, clamp mode stops changing: another 300 returns p unchanged.
        assertEquals(p, clamp.resolveIndex(p, 300));

        TileMap pingPong = map(2);
        p = pingPong.resolveIndex(pingPong.findCellLimit(0), 1100);
        // Past the end, ping-pong reports rotation 2, and 700 more brings the stored time to 400
        // in cell 0.
        assertEquals(2, GameEngine.getRotation(p));
        p = pingPong.resolveIndex(p, 700);
        assertEquals(400, p >>> 16);
        assertEquals(0, (p & 0xFFFC) >>> 2);
    }

    @Test
    public void orientationsComposeAsMidpTransforms() {
        // modeOfTransform maps a MIDP Sprite transform number to a LookupTable orientation, and
        // transformOfMode maps it back. The numbers used are 5 TRANS_ROT90, 2 TRANS_MIRROR, 3
        // TRANS_ROT180, 7 TRANS_MIRROR_ROT90 and 4 TRANS_MIRROR_ROT270.
        int rot90 = GameEngine.modeOfTransform[5];
        int mirror = GameEngine.modeOfTransform[2];
        assertEquals(3, GameEngine.transformOfMode[LookupTable.values[rot90 + rot90 * 8]]);
        assertEquals(0, LookupTable.values[mirror + mirror * 8]);
        assertEquals(7, GameEngine.transformOfMode[LookupTable.values[mirror + rot90 * 8]]);
        assertEquals(4, GameEngine.transformOfMode[LookupTable.values[rot90 + mirror * 8]]);
        for (int t = 0; t < 8; t++) {
            assertEquals(t, GameEngine.modeOfTransform[GameEngine.transformOfMode[t]]);
        }
        // Composition does not commute: mirror then rotate differs from rotate then mirror.
        assertNotEquals(LookupTable.values[mirror + rot90 * 8], LookupTable.values[rot90 + mirror * 8]);
    }
}
