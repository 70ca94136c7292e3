/*
 * Full-screen canvas that turns platform callbacks into events posted to the game midlet's queue
 * and draws the game in paint under GameEngine.syncLock, the lock the game loop also holds while
 * handling events and updating. Key, resize and show callbacks post an event type code with two
 * 16-bit values. Hiding pauses the game and flags it for resumption. paint does nothing until the
 * game thread sets ready; it then clears the screen once for each pending count, lets the
 * controller paint, and adjusts the repaint flags.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {

    public boolean ready = false;
    public int lastFrameTime;
    public DrawBatch surface = GameEngine.surface;

    /**
     * needsResume lets the paused game loop restart the game once the canvas is shown again.
     */
    public final void hideNotify() {
        GameEngine.pauseGame(GameEngine.gameMidlet);
        GameEngine.gameMidlet.needsResume = true;
    }

    public final void showNotify() {
        GameEngine.gameMidlet.startGame();
        // Event 7 makes the loop request a repaint on its next pass.
        GameEngine.postEvent((short) 7, (short) 0, (short) 0, GameEngine.gameMidlet);
    }

    public final void sizeChanged(int width, int height) {
        GameEngine.postEvent((short) 12, (short) width, (short) height, GameEngine.gameMidlet);
    }

    public final void keyPressed(int keyCode) {
        // The key code is split into its upper and lower 16 bits so it fits the two short values
        // of an event.
        GameEngine.postEvent((short) 1, (short) (keyCode >> 16), (short) keyCode, GameEngine.gameMidlet);
    }

    public final void keyReleased(int keyCode) {
        GameEngine.postEvent((short) 2, (short) (keyCode >> 16), (short) keyCode, GameEngine.gameMidlet);
    }

    public final void paint(Graphics graphics) {
        if (this.ready) {
            if (!GameEngine.isScreenSize(this.getWidth(), this.getHeight())) {
                GameEngine.postEvent((short) 12, (short) this.getWidth(), (short) this.getHeight(), GameEngine.gameMidlet);
            }

            synchronized (GameEngine.syncLock) {
                this.surface.graphics = graphics;
                if (GameEngine.surface.count > 0) {
                    // Each pending clear fills the stored rectangle with black once; the previous
                    // colour is then restored without its top byte.
                    -- GameEngine.surface.count;
                    short[] rect = GameEngine.surface.rect;
                    int oldColor = GameEngine.surface.graphics.getColor();
                    GameEngine.surface.graphics.setColor(0);
                    GameEngine.surface.graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
                    GameEngine.surface.graphics.setColor(oldColor & 16777215);
                }

                KeyCanvas dispState = GameEngine.getGameMain().display;
                dispState.renderer.surface = GameEngine.surface;
                GameEngine.getGameMain().controller.paint(dispState.renderer);
                // Hiding the state after painting makes the loop skip repaints until something
                // makes it visible again.
                GameEngine.formHolder.current.visible = false;
            }

            GameEngine.repaintWanted = false;
            // rendered, set when the game resumes, keeps one more repaint requested and shows the
            // current state again.
            if (GameEngine.gameMidlet.rendered) {
                GameEngine.repaintWanted = true;
                GameEngine.formHolder.current.visible = true;
                GameEngine.gameMidlet.rendered = false;
            }
        }
    }
}
