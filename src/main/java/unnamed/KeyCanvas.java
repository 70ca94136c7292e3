package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A MIDP Canvas that turns key events into bitmasks and forwards them to the
 * game screen. Key input is ignored while the lock counter is positive.
 */
public final class KeyCanvas extends Canvas {

    /**
     * Painter is the renderer that Phone.paint passes to the game screen's paint.
     */
    public KeyCanvas() {
        this.renderer = new Painter();
        // The return value is not used.
        GameEngine.getElapsedMillis();
    }

    public Painter renderer;

    /** Bitmask of keys currently held down. */
    public int heldKeys;

    /** Bitmask of keys that have been pressed. */
    public int pressedKeys;

    /** Bitmask of keys that have been released. */
    public int releasedKeys;

    /** Input lock counter. While positive, setKeyState ignores keys. */
    public int lockCount;



    /** Empty; nothing is drawn here. */
    public final void paint(Graphics graphics) {
    }

    public final void keyPressed(int keyCode) {
        this.setKeyState(GameEngine.keyToAction(keyCode), true);
    }

    public final void keyReleased(int keyCode) {
        this.setKeyState(GameEngine.keyToAction(keyCode), false);
    }

    /** No-op. */
    public final void keyRepeated(int keyCode) {
    }

    /**
     * Processes a key action, updating the held/pressed/released bitmasks and
     * notifying the game screen.
     *
     * @param action the game action code
     * @param pressed true for key-down, false for key-up
     */
    public final void setKeyState(int action, boolean pressed) {
        // The lock is checked before the key is mapped, so key-ups are dropped too. A key pressed
        // before locking and released while locked keeps its bit in heldKeys.
        if (this.lockCount > 0) {
            return;
        }

        int mask = 0;
        // Each mapped action sets exactly one bit. Actions 0, 5, 6 and anything above 26 map to no
        // bit and take the else branch below.
        switch (action) {
            case 1: mask = 1; break;
            case 2: mask = 2; break;
            case 3: mask = 4; break;
            case 4: mask = 8; break;
            case 7: mask = 16; break;
            case 8: mask = 1048576; break;
            case 9: mask = 524288; break;
            case 10: mask = 8388608; break;
            case 11: mask = 2097152; break;
            case 12: mask = 4194304; break;
            case 13: mask = 32; break;
            case 14: mask = 64; break;
            case 15: mask = 262144; break;
            case 16: mask = 131072; break;
            case 17: mask = 128; break;
            case 18: mask = 256; break;
            case 19: mask = 512; break;
            case 20: mask = 1024; break;
            case 21: mask = 2048; break;
            case 22: mask = 4096; break;
            case 23: mask = 8192; break;
            case 24: mask = 16384; break;
            case 25: mask = 32768; break;
            case 26: mask = 65536; break;
            default: break;
        }

        if (mask != 0) {
            GameEngine.getSoundList();
            // Every mapped key is forwarded to the controller of the current GameMain, which must
            // already exist.
            GameScreen screen = GameEngine.getGameMain().controller;
            if (pressed) {
                // Pressed and released bits are only ever set in this class and never cleared
                // here.
                this.pressedKeys |= mask;
                this.heldKeys |= mask;
                screen.keyPressed(mask);
            } else {
                this.releasedKeys |= mask;
                // Only this key's bit is cleared, so other keys stay held.
                this.heldKeys &= ~mask;
                screen.keyReleased(mask);
            }
        } else {
            // An unmapped action goes no further than this check; no bitmask changes.
            if (GameEngine.keyToChar(action) != 0) {
                GameEngine.getSoundList();
            }
        }
    }

    /**
     * Size comes from the engine's stored screen size rather than the Canvas, so it follows
     * Phone.resize.
     */
    public final int getWidth() { return GameEngine.getFirstInt(GameEngine.getScreenSize()); }

    public final int getHeight() { return GameEngine.getSecondInt(GameEngine.getScreenSize()); }
}
