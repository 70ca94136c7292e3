/*
 * Builds the game at construction: it registers this instance with the engine under several slot
 * numbers and clears its buffer, then marks the shared settings ready and creates the text
 * decoder, the display and the screen controller.
 */
package unnamed;

public final class GameMain extends GameCanvasBase {
   public KeyCanvas display;
   public GameScreen controller;
   public TextDecoder decoder;
   public long lastTick;
   public boolean started;
   public long elapsed;

   public GameMain() {
      GameEngine.setSlot(9, 0, this);
      GameEngine.setSlot(7, 0, this);
      GameEngine.setSlot(13, 0, this);
      GameEngine.setSlot(14, 0, this);
      GameEngine.setSlot(10, 0, this);
      GameEngine.clearBuffer(this);

      // Unset slots default to their own index.
      for(short slot = 0; slot < slots.length; ++slot) {
         if(slots[slot] == 0) {
            slots[slot] = slot;
         }
      }

      RecordNode settings = GameEngine.getGameSettings().settings;
      if(!settings.ready) {
         settings.ready = true;
      }

      this.decoder = new TextDecoder();
      this.display = new KeyCanvas();
      // The display has to exist before the controller, because the controller receives it;
      // resources load only after both are built.
      this.controller = new GameScreen(this.display);
      this.controller.loadResources();
   }
}
