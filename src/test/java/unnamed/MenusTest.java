/*
 * Works the menus across two starts that use a file record store in a new home directory. The
 * first start finds no saved settings, and the second reads what the first one saved. saved reads
 * record 1 of the "settings" store, a two-byte array that the test compares after the sound answer
 * and again after the toggle on screen 6. The jad without a catalogue changes which entries screen
 * 9 offers.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The menus as a user works them, from a first start with an unknown language to a second start. */
public class MenusTest {

    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static byte[] saved() throws Exception {
        // Opened with createIfNecessary false, so this throws if the game never created the store.
        RecordStore store = RecordStore.openRecordStore("settings", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void firstStartAsksLanguageAndSoundThenTheMenuAndKeysWorkIt() throws Exception {
        Phone.jad = "src/test/resources/NoCatalogue.jad";
        // A new temporary user.home gives the file record store an empty place, so settings from
        // an earlier run cannot reach this test.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        // Locale xx matches no language, so screen 4 asks for one. DOWN, FIRE picks index 1, the
        // same index TextTest gets for locale pl.
        Phone.start("xx", 240, 320, "--rms", "file");
        Phone.screen(4);
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.screen(5);
        synchronized (GameEngine.syncLock) {
            assertEquals("W\u0142\u0105czy\u0107 d\u017awi\u0119k?", GameEngine.loadString(2, 3).toString());
        }
        // UP then the left soft key answers the sound question with off. The second saved byte
        // holds that 0, and the toggle on screen 6 later turns it to 1.
        Phone.press(UP);
        Phone.press(LEFT_SOFT);
        Phone.screen(9);
        assertArrayEquals(new byte[] { 1, 0 }, saved());

        // no catalogue: More Games is hidden and skipped; 8 and 2 move, the cursor wraps
        assertTrue(GameEngine.flags[0x14]);
        assertEquals(0, GameEngine.indexOfKey(0x10));
        Phone.press(DOWN);
        Phone.press('8');
        Phone.press('5');
        Phone.screen(7);
        assertTrue(Phone.count(Phone.paint(), 0xFFFFFF) > 500);
        assertNull("sound off: no player made", GameEngine.getFirstSlot(GameEngine.getPlayerTree()).firstItem);
        Phone.press(RIGHT_SOFT);
        Phone.screen(9);
        Phone.press('2');
        Phone.press(FIRE);
        Phone.screen(6);
        Phone.press(FIRE);
        assertArrayEquals("sound toggled and saved", new byte[] { 1, 1 }, saved());
        Phone.press(RIGHT_SOFT);
        Phone.screen(9);
        Phone.press(UP);
        Phone.press(UP);
        Phone.press(UP);
        Phone.press(FIRE);
        Phone.screen(8);
        assertTrue(Phone.count(Phone.paint(), 0xFFFFFF) > 500);
        Phone.press(RIGHT_SOFT);
        Phone.screen(9);
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitFor("Exit ends the MIDlet", () -> GameEngine.gameMidlet.destroyed);

        // the next start goes from the title straight to the main menu, with the saved choices
        Phone.start("xx", 240, 320, "--rms", "file");
        Phone.screen(3);
        Phone.screen(9);
        // The language index and both bytes come back from the file store, without any new choice
        // being made.
        assertEquals(1, GameEngine.getTextDecoder().currentIndex);
        assertArrayEquals(new byte[] { 1, 1 }, saved());

        // cheat codes typed with the number keys
        for (char c : "87842".toCharArray()) {
            Phone.press(c);
        }
        assertEquals(2, GameEngine.cheatValues[0]);
        assertTrue(GameEngine.cheatsUsed);
        for (char c : "87849".toCharArray()) {
            Phone.press(c);
        }
        assertEquals("a digit out of range is refused", 2, GameEngine.cheatValues[0]);
        for (char c : "8792".toCharArray()) {
            Phone.press(c);
        }
        assertEquals(1, GameEngine.cheatValues[4]);
        assertFalse("the menu was rebuilt", GameEngine.cheatEntered);
    }
}
