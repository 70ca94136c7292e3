/*
 * Drives fights through the headless phone. The class setup brings one shared MIDlet to screen 9,
 * and the tests run in name order on that MIDlet. Tests that enter a fight with play leave it back
 * on screen 9, either through quit or by waiting for the match to end. hitWith places the opponent
 * and presses a key until damage lands, so a test can compare the drop with
 * GameEngine.motionDamage. Fighter state is read and written directly in GameEngine's static
 * arrays.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The fight from the main menu, with the keys, in Program.jad's settings (red blood, fatality on, cheats on). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

    /**
     * These are the key codes passed to keyPressed. Number keys are passed as their char codes
     * instead, as in '5'.
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5;

    @BeforeClass
    public static void start() {
        Phone.start("en", 240, 320);
        Phone.screen(5);
        // From screen 5, DOWN then FIRE reaches screen 9, the same screen that quit returns to.
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.screen(9);
    }

    /**
     * Needs screen 9 showing. FIRE there leads to screen 0xB, where the fight tests run.
     */
    static void play() {
        Phone.screen(9);
        Phone.press(FIRE);
        Phone.screen(0xB);
    }

    /** Puts the opponent gap pixels in front of the player and presses key until the opponent's health drops. */
    static int hitWith(int key, int gap) {
        Fighter opponent = GameEngine.fighters[1];
        for (int tries = 0; tries < 20; tries++) {
            int health = opponent.health;
            synchronized (GameEngine.syncLock) {
                // frameData[0] keeps four fractional bits, so a gap of 30 adds 30 << 4 = 480.
                // Holding syncLock keeps the loop from moving the fighters between the read and
                // the write.
                opponent.frameData[0] = GameEngine.fighters[0].frameData[0] + (gap << 4);
            }
            Phone.press(key);
            // The wait grows with the gap: the special move at gap 100 gets 400 ms to reach the
            // opponent, while FIRE at gap 30 gets 120 ms.
            Phone.sleep(gap * 4);
            // Returns the first drop seen, so it can be matched against one move's damage. It
            // returns 0 after 20 misses.
            if (opponent.health < health) {
                return health - opponent.health;
            }
        }
        return 0;
    }

    @Test
    public void playWalkJumpHitAndSpecialMove() {
        play();
        int[] screen = Phone.paint();
        // Both fighters are drawn as full 40 by 80 blocks of the first two palette colours that
        // ResourcesTest checks. The exact counts also show that the two blocks do not overlap at
        // the start.
        assertEquals(40 * 80, Phone.count(screen, 0xC03030));
        assertEquals(40 * 80, Phone.count(screen, 0x3050D0));
        Fighter player = GameEngine.fighters[0];
        Fighter opponent = GameEngine.fighters[1];
        int x = GameEngine.actors[0].getX();
        // The keys go straight to the canvas instead of through Phone.press, so the walk lasts 300
        // ms and UP stays held until the fighter is airborne.
        GameEngine.screen.keyPressed(RIGHT);
        Phone.sleep(300);
        GameEngine.screen.keyReleased(RIGHT);
        assertTrue("walked right", GameEngine.actors[0].getX() > x);
        GameEngine.screen.keyPressed(UP);
        Phone.waitFor("jumps", player::isAirborne);
        GameEngine.screen.keyReleased(UP);
        Phone.waitFor("lands", () -> !player.isAirborne());

        // The same motion 6 is the one the hit box test below builds its box for.
        assertEquals(GameEngine.motionDamage[6], hitWith(FIRE, 30));
        assertTrue(opponent.shaking && opponent.jumping);
        assertTrue("blood in red", Phone.count(Phone.paint(), 0xC00000) > 0);
        // bloodShown is switched off and back on around a single repaint, before the knock-back
        // ends, so the blood pixels can be compared on the same frame.
        GameEngine.bloodShown = false;
        assertEquals("no blood with Blood=off", 0, Phone.count(Phone.paint(), 0xC00000));
        GameEngine.bloodShown = true;
        Phone.waitFor("knocked back, bounced twice", () -> !opponent.jumping && opponent.jumpCount == 2);

        // Key '5' from 100 pixels must deal the damage of the motion stored in specials[0].
        assertEquals(GameEngine.motionDamage[GameEngine.specials[0].motion], hitWith('5', 100));

        // paused by the phone: the fight's pause menu; resume goes on, quit goes to the main menu
        pause();
        assertTrue(GameEngine.fightPaused);
        Phone.press(FIRE);
        assertFalse(GameEngine.fightPaused);
        quit();
    }

    /**
     * Showing another Displayable sends the MIDlet to paused, and showing the canvas again resumes
     * it. The 100 ms sleep lets the loop run before the next key arrives.
     */
    static void pause() {
        Display display = Display.getDisplay(GameEngine.midlet);
        display.setCurrent(new Form("a call"));
        Phone.waitFor("paused", () -> GameEngine.gameMidlet.paused);
        display.setCurrent(GameEngine.screen);
        Phone.waitFor("resumed", () -> !GameEngine.gameMidlet.paused);
        Phone.sleep(100);
    }

    static void quit() {
        pause();
        // In the pause menu, DOWN then FIRE picks the second entry, and the test waits for screen
        // 9.
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.screen(9);
    }

    @Test
    public void roundsEndAtZeroHealthAndTheMatchWithTheResultAndFatality() {
        play();
        for (int r = 1; r <= 2; r++) {
            // With the opponent at 1 health, hitWith returning 1 shows the health stops at 0, even
            // though the FIRE hit deals 15.
            GameEngine.fighters[1].health = 1;
            assertEquals(1, hitWith(FIRE, 30));
            assertTrue(GameEngine.fighters[1].dying);
            // When fightPhase leaves 0, the round is over, and by then both wins[0] and round
            // equal the loop count r.
            Phone.waitFor("round over", () -> GameEngine.fightPhase != 0);
            assertEquals(r, GameEngine.wins[0]);
            assertEquals(r, GameEngine.round);
            if (r == 1) {
                Phone.waitFor("next round", () -> GameEngine.fightPhase == 0);
                assertEquals(100, GameEngine.fighters[1].health);
            }
        }
        // After the second win the phase is 2, and the test looks for the 0xFF4040 pixels that it
        // takes as the FATALITY offer.
        assertEquals(2, GameEngine.fightPhase);
        assertTrue("FATALITY offered", Phone.count(Phone.paint(), 0xFF4040) > 0);
        // The game returns to screen 9 by itself, which the next test's play needs.
        Phone.screen(9);
    }

    @Test
    public void theOpponentActsAndCheatsChangeTheNextFight() {
        // These cheat codes are typed on screen 9. Their effect shows up in the next fight as
        // arena 7, the opponent using sprite set 2, and the player starting at 150 health.
        for (char c : "878778784387861".toCharArray()) {
            Phone.press(c);
        }
        play();
        assertEquals(7, GameEngine.arena);
        assertEquals("opponent level 3 wears green", 2, GameEngine.fighters[1].sprites.current);
        assertTrue(Phone.count(Phone.paint(), 0x30A030) > 0);
        assertEquals(150, GameEngine.fighters[0].health);
        int x = GameEngine.actors[1].getX();
        // No keys are pressed from here on, so any movement or lost health comes from the
        // opponent's own actions.
        Phone.waitFor("the opponent moves", () -> GameEngine.actors[1].getX() != x);
        Phone.waitFor("and attacks", () -> GameEngine.fighters[0].health < 150);
        quit();
    }

    @Test
    public void hitBoxesFaceTheWayTheMoveGoes() {
        // Reads resource 0xB in the fight format "sssSS" (nameTable row indexTable[4]). Entries 3
        // and 4 are its two short[][] tables.
        Object[] table = (Object[]) GameEngine.decodeTable(GameEngine.formatBytes(Resources.nameTable[Resources.indexTable[4]][2]), GameEngine.readResource(0xB));
        GameEngine.hitBoxes = (short[][]) table[3];
        GameEngine.lateHitBoxes = (short[][]) table[4];
        Hero punch = new Hero();
        punch.motion = 6;
        punch.facing = 1;
        punch.setPosition(100, 200);
        int[] box = new int[4];
        assertTrue(punch.computeHitbox(1, box, 0));
        assertTrue(GameEngine.overlaps(box, 120, 112, 148, 200));
        // Turning to facing -1 mirrors the box, so it now overlaps a rectangle on the other side
        // of x 100.
        punch.facing = -1;
        punch.computeHitbox(1, box, 0);
        assertFalse(GameEngine.overlaps(box, 120, 112, 148, 200));
        assertTrue(GameEngine.overlaps(box, 120, 52, 88, 200));
        punch.moveCommand = 3;
        assertFalse("the held move's box comes late", punch.computeHitbox(1, box, 0));
        // With moveCommand 3, the box appears only once commandTimer has advanced, here to 131.
        punch.commandTimer = 131;
        assertTrue(punch.computeHitbox(1, box, 0));
    }
}
