/*
 * Browses the More Games catalogue on a 128 by 160 phone and checks Device's state, selected,
 * menuType and row fields after the keys. opened collects the last word of each message
 * MicroEmulator shows, which the test takes to be the URL given to platformRequest. opens confirms
 * a choice and waits for that URL to appear.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The More Games catalogue of Program.jad, browsed with the keys on a small phone. */
public class MoreGamesTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Vector's methods are synchronized, so the listener can add entries while waitFor reads them.
     */
    static final Vector<String> opened = new Vector<>();

    static void presses(int... keys) {
        for (int key : keys) {
            Phone.press(key);
        }
    }

    static void opens(String url) {
        Device device = GameEngine.device;
        // FIRE moves to state 1, the left soft key confirms, and the right soft key leaves. After
        // the last open the device is back in state 3.
        Phone.press(FIRE);
        assertEquals(1, device.state);
        Phone.press(LEFT_SOFT);
        Phone.waitFor("platformRequest " + url, () -> opened.contains(url));
        Phone.press(RIGHT_SOFT);
    }

    @Test
    public void browseChooseListAndBack() {
        // Keeps only the text after the last space of each message.
        Message.addListener((level, title, text, e) -> opened.add(text.substring(text.lastIndexOf(' ') + 1)));
        Phone.start("en", 128, 160);
        Phone.screen(5);
        presses(DOWN, FIRE);
        Phone.screen(9);
        presses(DOWN, FIRE);
        Phone.screen(0xA);
        Device device = GameEngine.device;
        int[] screen = Phone.paint();
        // The exact count checks that one 64 by 48 block of that colour is drawn on this small
        // screen.
        assertEquals(64 * 48, Phone.count(screen, 0x40A040));
        assertTrue(Phone.count(screen, 0x004D8F) > 0 && Phone.count(screen, 0xC00000) > 0);

        // RIGHT and '6' move the selection the same way, ending at selected 2 in state 3. One more
        // RIGHT wraps back to 0, and LEFT, '4' bring it to 1.
        presses(RIGHT, '6');
        assertEquals(2, device.selected);
        assertEquals(3, device.state);
        presses(RIGHT);
        assertEquals(0, device.selected);
        presses(LEFT, '4');
        assertEquals(1, device.selected);

        // no second option: not available
        presses(UP);
        assertEquals(1, device.menuType);
        presses(FIRE);
        assertEquals(2, device.state);
        presses(RIGHT_SOFT, UP);
        assertEquals(0, device.state);
        opens("http://games.example/blocks");
        presses(LEFT, DOWN);
        opens("http://games.example/program2/demo");

        // list mode: rows scroll, a row without a buy URI is not available
        presses(RIGHT, RIGHT);
        assertEquals(3, device.state);
        assertTrue(device.visibleRows < device.rowCount);
        // UP puts the cursor on row 5 and scrolls, so firstRow shows the last visibleRows rows.
        presses(UP);
        assertEquals(5, device.cursorRow);
        assertEquals(device.rowCount - device.visibleRows, device.firstRow);
        presses(FIRE);
        assertEquals(2, device.state);
        presses(RIGHT_SOFT, DOWN);
        assertEquals(0, device.firstRow);
        opens("http://games.example/pack/fighters");
        assertEquals(3, device.state);

        presses(RIGHT_SOFT);
        Phone.screen(9);
        // Back on screen 9, FIRE on the same entry opens the catalogue again.
        presses(FIRE);
        Phone.screen(0xA);
    }
}
