package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {

    public boolean ready = false;
    public int lastFrameTime;
    public DrawBatch renderer = GameEngine.resources;

    public final void hideNotify() {
        GameEngine.pauseGame(GameEngine.gameMidlet);
        GameEngine.gameMidlet.needsResume = true;
    }

    public final void showNotify() {
        GameEngine.gameMidlet.startGame();
        GameEngine.postEvent((short) 7, (short) 0, (short) 0, GameEngine.gameMidlet);
    }

    public final void sizeChanged(int width, int height) {
        GameEngine.postEvent((short) 12, (short) width, (short) height, GameEngine.gameMidlet);
    }

    public final void keyPressed(int keyCode) {
        GameEngine.postEvent((short) 1, (short) (keyCode >> 16), (short) keyCode, GameEngine.gameMidlet);
    }

    public final void keyReleased(int keyCode) {
        GameEngine.postEvent((short) 2, (short) (keyCode >> 16), (short) keyCode, GameEngine.gameMidlet);
    }

    public final void paint(Graphics graphics) {
        if (this.ready) {
            if (!GameEngine.matchSettings(this.getWidth(), this.getHeight())) {
                GameMidlet midlet = GameEngine.gameMidlet;
                GameEngine.postEvent((short) 12, (short) this.getWidth(), (short) this.getHeight(), midlet);
            }

            Object lock = null;
            synchronized (lock = GameEngine.syncLock) {
                this.renderer.graphics = graphics;
                if (GameEngine.resources.count > 0) {
                    -- GameEngine.resources.count;
                    short[] clearColor = new short[3];
                    clearColor[0] = 0;
                    clearColor[1] = 0;
                    clearColor[2] = 0;
                    short regionX = GameEngine.resources.rect[0];
                    short regionY = GameEngine.resources.rect[1];
                    short regionWidth = GameEngine.resources.rect[2];
                    short regionHeight = GameEngine.resources.rect[3];
                    int oldColor = GameEngine.resources.graphics.getColor();
                    GameEngine.resources.graphics.setColor(clearColor[0], clearColor[1], clearColor[2]);
                    GameEngine.resources.graphics.fillRect(regionX, regionY, regionWidth, regionHeight);
                    GameEngine.resources.graphics.setColor(oldColor & 16777215);
                }

                KeyCanvas dispState = ((GameMain) GameEngine.formHolder.current).display;
                dispState.renderer.surface = GameEngine.resources;
                GameEngine.getMidlet().controller.paint(dispState.renderer);
                GameEngine.formHolder.current.visible = false;
            }

            GameEngine.repaintWanted = false;
            if (GameEngine.gameMidlet.rendered) {
                GameEngine.repaintWanted = true;
                GameEngine.formHolder.current.visible = true;
                GameEngine.gameMidlet.rendered = false;
            }
        }
    }
}
