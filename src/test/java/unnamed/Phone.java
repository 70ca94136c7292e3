/*
 * Runs the game in MicroEmulator's Headless launcher inside the test JVM and drives it through
 * static GameEngine fields. start launches a new MIDlet and waits for it. press and resize act as
 * the user would, while screen and waitFor poll the game's state with an 8 second limit. paint
 * renders one frame into an offscreen image by swapping the surface's Graphics under syncLock, so
 * tests can count pixels of exact colours.
 */
package unnamed;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import static org.junit.Assert.assertTrue;

/** Starts the game in MicroEmulator's headless phone and works its keys, as a user would. */
final class Phone {

    /**
     * The jad whose properties configure the game. A test may point this at another file before
     * calling start, as MenusTest does.
     */
    static String jad = "Program.jad";

    static void start(String language, int width, int height, String... options) {
        System.setProperty("microedition.locale", language);
        // The previous MIDlet is kept so the wait below can tell the new one apart from one left
        // over from an earlier start.
        GameMidlet old = GameEngine.gameMidlet;
        String[] args = { "--usesystemclassloader", "--propertiesjad", jad,
            "--resizableDevice", "" + width, "" + height, "com.ea.sdk.SDKMIDlet" };
        String[] all = new String[options.length + args.length];
        System.arraycopy(options, 0, all, 0, options.length);
        // The caller's options go before the fixed arguments, so flags such as "--rms file" reach
        // Headless ahead of the MIDlet class name.
        System.arraycopy(args, 0, all, options.length, args.length);
        Headless.main(all);
        waitFor("the loop runs", () -> GameEngine.gameMidlet != old && GameEngine.gameMidlet != null && !GameEngine.gameMidlet.initialized);
        sleep(100);
    }

    /**
     * Polls every 10 ms and fails with the given text after 8000 ms. A condition that is already
     * true returns without sleeping.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrows unchecked so the helpers can be called without a throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, a few frames apart. */
    static void press(int keyCode) {
        GameEngine.screen.keyPressed(keyCode);
        sleep(150);
        GameEngine.screen.keyReleased(keyCode);
        sleep(150);
    }

    static void screen(int n) {
        waitFor("screen " + n, () -> GameEngine.currentScreen == n);
        // The extra 150 ms gives the newly reached screen time to settle before the next key.
        sleep(150);
    }

    static void resize(int width, int height) {
        // Changes the emulator's display rectangle in place, then calls sizeChanged to tell the
        // MIDlet, as turning a phone would.
        Rectangle r = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayRectangle();
        r.width = width;
        r.height = height;
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.sizeChanged();
    }

    /** What the game paints now, as RGB pixels of the screen. */
    static int[] paint() {
        int w = GameEngine.surface.screenSize[0];
        int h = GameEngine.surface.screenSize[1];
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        synchronized (GameEngine.syncLock) {
            Graphics old = GameEngine.surface.graphics;
            GameEngine.surface.graphics = g;
            GameEngine.getGameMain().controller.paint(GameEngine.getGameMain().display.renderer);
            // The loop's own Graphics is put back before the lock is released, so its frames still
            // go to the emulated screen.
            GameEngine.surface.graphics = old;
        }
        int[] rgb = new int[w * h];
        // With scanlength w, the pixels come out row by row at index y * w + x, which is what
        // LandscapeTest's bounding box relies on.
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    static int count(int[] rgb, int color) {
        int n = 0;
        for (int p : rgb) {
            // Alpha is masked off, so colours compare as 0xRRGGBB.
            if ((p & 0xFFFFFF) == color) {
                n++;
            }
        }
        return n;
    }
}
