/*
 * Checks text handling on a start with locale pl, whose setup loads and selects font 5 under
 * syncLock. MString carries an encoding and formats arguments, wrapText returns line ends in
 * characters, and chooseLocale searches the languages of the boot strings. ShortArrayKey compares
 * encoded strings by content.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Strings, languages, the font's layout and MString's formatting. */
public class TextTest {

    @BeforeClass
    public static void start() {
        Phone.start("pl", 240, 320);
        synchronized (GameEngine.syncLock) {
            GameEngine.loadFont(5);
            GameEngine.useFont(5);
        }
    }

    @Test
    public void deviceLocalePicksTheLanguageAndItsCharmap() {
        synchronized (GameEngine.syncLock) {
            MString prompt = GameEngine.loadString(2, 3);
            assertEquals("W\u0142\u0105czy\u0107 d\u017awi\u0119k?", prompt.toString());
            TextDecoder decoder = GameEngine.getTextDecoder();
            assertEquals(1, decoder.currentIndex);
            // The low six bits of encoding pick the charmap in which the character's glyph index
            // is looked up.
            int glyph = decoder.lookupGlyph(prompt.charAt(1), prompt.encoding & 63);
            assertEquals('\u0142', decoder.font.charCodes[glyph]);
        }
        Phone.screen(5);
    }

    @Test
    public void localeFoundOrItsInsertionPoint() {
        String device = System.getProperty("microedition.locale");
        synchronized (GameEngine.syncLock) {
            // The result is the index when the locale is found, and minus the insertion point
            // minus one otherwise. en-GB matches entry 0, de would go before entry 0, fr before
            // entry 1, and zz after entry 1.
            int boot = GameEngine.bootStrings;
            System.setProperty("microedition.locale", "en-GB");
            assertEquals(0, GameEngine.chooseLocale(boot));
            System.setProperty("microedition.locale", "de");
            assertEquals(-1, GameEngine.chooseLocale(boot));
            System.setProperty("microedition.locale", "fr");
            assertEquals(-2, GameEngine.chooseLocale(boot));
            System.setProperty("microedition.locale", "zz");
            assertEquals(-3, GameEngine.chooseLocale(boot));
            // Puts the device locale back, so the other tests of this start still see pl.
            System.setProperty("microedition.locale", device);
        }
    }

    @Test
    public void wrapsAtSpacesAndSplitsATooLongWord() {
        synchronized (GameEngine.syncLock) {
            int width = GameEngine.textWidth(new MString("aaa bbb"));
            // The first value is the line count, followed by each line's end index. Three lines
            // end at 7, 15 and 19, and a word wider than the width is cut at 4 and 8.
            assertArrayEquals(new short[] { 3, 7, 15, 19 }, GameEngine.wrapText(new MString("aaa bbb ccc ddd eee"), width));
            width = GameEngine.textWidth(new MString("abcd"));
            assertArrayEquals(new short[] { 3, 4, 8, 10 }, GameEngine.wrapText(new MString("abcdefghij"), width));
        }
    }

    @Test
    public void formatsArgumentsNumbersAndMixedWidths() {
        // A backslash followed by a digit inserts that argument, and a doubled backslash gives one
        // backslash, so argument 0 can appear twice.
        MString pattern = new MString("\\0 vs \\1, \\\\ \\0!");
        assertEquals("ann vs bob, \\ ann!", pattern.format(new MString[] { new MString("ann"), new MString("bob") }).toString());
        assertEquals("Round 12", new MString("Round \\0").formatWith(12).toString());
        assertEquals("x=-405", new MString(16).append("x=").appendInt(-405).toString());
        MString wide = new MString(8).append("\u0142\u0119");
        // concat and append combine a plain string with one holding ł and ę, in either order,
        // without losing characters.
        assertEquals("ab\u0142\u0119", new MString("ab").concat(wide).toString());
        assertEquals("\u0142\u0119cd", new MString(8).append(wide).append(new MString("cd")).toString());
    }

    @Test
    public void equalKeysFindEachOtherInAHashtable() {
        Hashtable<ShortArrayKey, String> keys = new Hashtable<>();
        // A separately built key with equal contents finds the entry, so ShortArrayKey's equals
        // and hashCode go by contents rather than identity.
        keys.put(GameEngine.encodeString("ann"), "found");
        assertEquals("found", keys.get(new ShortArrayKey(new short[] { 'a', 'n', 'n', 0, 'x' })));
    }
}
