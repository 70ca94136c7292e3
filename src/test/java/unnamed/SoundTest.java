/*
 * Follows the sounds through the menus with sound turned on. playing checks that the first slot of
 * the player tree holds a started Player whose clip data equals a given resource. The resources
 * come from SoundTables.codeTable. The tree's weight rises back to 255 after a resume, which the
 * test treats as the fade-in.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** Music and effects through the MMAPI players, with sound chosen on. */
public class SoundTest {

    static TreeNode node() {
        return GameEngine.getFirstSlot(GameEngine.getPlayerTree());
    }

    static boolean playing(int resource) {
        SoundClip clip = node().firstItem;
        return clip != null && clip.player != null && clip.player.getState() == Player.STARTED
            && java.util.Arrays.equals(clip.parent.next.data, GameEngine.readResource(resource));
    }

    @Test
    public void menusPlayMusicAndEffectsPauseStopsAndResumeFadesIn() {
        Phone.start("en", 240, 320);
        Phone.screen(5);
        // FIRE answers the sound question with on here, whereas UP and the left soft key in
        // MenusTest turn it off.
        Phone.press(-5);
        Phone.screen(9);
        Phone.waitFor("main menu music", () -> playing(SoundTables.codeTable[0]));
        // open is set for the looping music, and cleared once the one-shot effect takes the slot.
        assertTrue("music loops", node().open);
        Phone.press(-2);
        Phone.waitFor("menu move effect", () -> playing(SoundTables.codeTable[5]) && !node().open);

        Display display = Display.getDisplay(GameEngine.midlet);
        display.setCurrent(new Form("a call"));
        Phone.waitFor("paused", () -> GameEngine.gameMidlet.paused);
        // Pausing stops the player only back to PREFETCHED, so it stays loaded for the resume.
        assertEquals(Player.PREFETCHED, node().firstItem.player.getState());
        display.setCurrent(GameEngine.screen);
        TreeNode tree = GameEngine.getPlayerTree();
        Phone.waitFor("fading in", () -> tree.weight < 255 && playing(SoundTables.codeTable[0]));
        int low = tree.weight;
        Phone.waitFor("faded in", () -> tree.weight == 255);
        assertTrue(low < 255);

        SelectionList list = GameEngine.getSoundList();
        // Items 16, 15, 16 show that a different item loads another clip, while returning to 16
        // gives back its earlier clip object.
        list.selectItem(16);
        SoundClip music = node().firstItem;
        list.selectItem(15);
        assertNotSame(music, node().firstItem);
        list.selectItem(16);
        assertSame("the loaded clip is reused", music, node().firstItem);
    }
}
