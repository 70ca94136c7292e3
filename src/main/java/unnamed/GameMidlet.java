/*
 * Runs the game: a MIDlet whose single thread drains a queue of packed input and lifecycle events,
 * then advances the current game state and repaints at a fixed frame period. Callbacks from
 * GameCanvas and the MIDlet lifecycle enter through GameEngine.postEvent, and the thread handles
 * them under GameEngine.syncLock, the lock GameCanvas.paint also takes. Event 5 stops the state
 * and freezes its timers; event 6 shifts those timers by the time spent paused. While paused, the
 * loop only polls every 100 ms for the canvas to be shown again.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {

   /**
    * System time at which the game clock was frozen, or -1 when it is not frozen; startGame folds
    * the frozen interval into startTime.
    */
   public long pauseStart;
   private long startTime;
   /**
    * Eight-slot FIFO of packed events; slot 0 is the oldest and eventCount counts the live slots.
    */
   public long[] eventQueue;
   public int eventCount;
   /**
    * True until the game thread starts; startGame builds the engine objects and thread only while
    * it is set.
    */
   public boolean initialized;
   public volatile boolean paused;
   public volatile boolean busy;
   public boolean quitRequested;
   private long lastInputTime;
   public volatile boolean destroyed;
   public boolean rendered;   // forces a full repaint after resuming
   public boolean needsResume; // set by hideNotify, cleared after re-show
   public Thread thread;

   public GameMidlet() {
      super();
      this.pauseStart = -1L;
      this.startTime = System.currentTimeMillis();
      this.eventQueue = new long[8];
      this.lastInputTime = System.currentTimeMillis();
      this.initialized = true;
      GameEngine.gameMidlet = this;
   }

   @Override
   public void startApp() {
      this.startGame();
   }

   public final void startGame() {
      // Shifts startTime by the frozen interval so the run time carries on where it stopped:
      // frozen at 5000, restarted at 8000, a start of 1000 becomes 4000, and the clock reads 4000
      // on both sides of the gap.
      if (this.pauseStart != -1L) {
         this.startTime += System.currentTimeMillis() - this.pauseStart;
         this.pauseStart = -1L;
      }

      // On the first call this creates the shared state, a 240 by 320 screen description, the
      // input state and the canvas, then shows the canvas and starts the loop thread.
      if (this.thread == null && this.initialized) {
         this.thread = new Thread(this);
         GameEngine.formHolder = new GameState();
         GameEngine.setScreenSize(GameEngine.makeIntTriple(240, 320, 24));
         GameEngine.keyInput = new GameMain();
         GameEngine.screen = new GameCanvas();
         GameEngine.repaintWanted = true;
         Display.getDisplay(this).setCurrent(GameEngine.screen);
         this.thread.start();
      } else if (this.busy || this.paused) {
         GameEngine.postEvent((short) 6, (short) 0, (short) 0, this);
      }
   }

   @Override
   public void pauseApp() {
      GameEngine.pauseGame(this);
   }

   @Override
   public void destroyApp(boolean unconditional) {
      // Only marks the MIDlet destroyed; the loop exits at its next check of the flag.
      if (!this.destroyed) {
         this.destroyed = true;
      }
   }

   public void run() {
      // The first resize replaces the 240 by 320 default with the canvas's real size.
      GameEngine.screen.ready = true;
      GameEngine.resize(GameEngine.getCanvasWidth(GameEngine.screen), GameEngine.getCanvasHeight(GameEngine.screen));
      this.initialized = false;

      while (!this.destroyed) {
         long thisLoopStart = System.currentTimeMillis();
         synchronized (GameEngine.syncLock) {
            while (this.eventCount > 0) {
               short type;
               int eventDataInt;
               short eventDataShortLower;
               short eventDataShortUpper;
               synchronized (this.eventQueue) {
                  // An event word holds the type in bits 48 to 63 and two 16-bit values in bits 32
                  // to 47 and 16 to 31; read together as one int, the two values rebuild a key
                  // code from its halves, e.g. 0xFFFF and 0xFFFA give -6.
                  type = (short) (this.eventQueue[0] >>> 48);
                  eventDataInt = (int) ((this.eventQueue[0] & 0xFFFFFFFF0000L) >>> 16);
                  eventDataShortLower = (short) ((this.eventQueue[0] & 0xFFFF00000000L) >>> 32);
                  eventDataShortUpper = (short) ((this.eventQueue[0] & 0xFFFF0000L) >>> 16);
                  // Removes the head by shifting every later slot down one place; with a single
                  // event, the count simply drops to zero.
                  if (this.eventCount > 1) {
                     for (int slot = 0; slot < 7; slot++) {
                        this.eventQueue[slot] = this.eventQueue[slot + 1];
                     }
                  }

                  --this.eventCount;
               }

               switch (type) {
                  case 1:
                     GameEngine.keyPressed(eventDataInt);
                     break;
                  case 2:
                     GameEngine.keyReleased(eventDataInt);
                     break;
                  case 3:
                     // Event 3 clears a key's pressed state unless it is the key held in
                     // keyInput.keyCode.
                     if (GameEngine.keyInput.keyCode != eventDataInt) {
                        GameEngine.setPressed(eventDataInt, false, GameEngine.keyInput);
                     }
                     break;
                  case 4:
                     GameEngine.setPressed(eventDataInt, true, GameEngine.keyInput);
                     break;
                  case 5:
                     // Event 5 pauses: a running state is stopped and each entry of its buffer is
                     // replayed through setPressed, then the pause moment is saved in times[1].
                     this.busy = false;
                     this.paused = true;
                     BaseState state = GameEngine.formHolder.current;
                     if (state.running) {
                        state.running = false;
                        state.visible = true;

                        for (int pidx = 0; pidx < state.buffer.length; pidx++) {
                           GameEngine.setPressed(state.buffer[pidx], true, state);
                        }
                     }

                     state = GameEngine.formHolder.current;
                     if (!state.paused) {
                        state.paused = true;
                        state.times[1] = System.currentTimeMillis();
                        GameMain gameMain = (GameMain) state;
                        // started records that stop() was called; the resume branch clears it
                        // again.
                        if (!gameMain.started) {
                           gameMain.controller.stop();
                           gameMain.started = true;
                        }
                     }
                     break;
                  case 6:
                     // Event 6 resumes; lastInputTime starts the two-second forced-repaint window.
                     // Nothing else happens unless the game is paused.
                     this.lastInputTime = System.currentTimeMillis();
                     if (this.paused) {
                        state = GameEngine.formHolder.current;
                        if (!state.running) {
                           state.running = true;
                           state.visible = true;
                        }

                        state = GameEngine.formHolder.current;
                        if (state.paused) {
                           state.paused = false;
                           // times[0] accumulates the paused milliseconds; times[1] is cleared
                           // once the interval has been added.
                           state.times[0] += System.currentTimeMillis() - state.times[1];
                           state.times[1] = 0L;
                           GameMain gameMain = (GameMain) state;
                           if (gameMain.started) {
                              // Moves the tick base past the pause so controller.update is not
                              // handed the whole gap: last update at 10000 with lastTick 9950, a
                              // resume at 15000 gives 14950.
                              gameMain.lastTick += System.currentTimeMillis() - gameMain.elapsed;
                              KeyCanvas displayState = GameEngine.getGameMain().display;
                              // Zeroing the key masks and the lock counter stops keys held before
                              // the pause from registering afterwards.
                              displayState.lockCount = 0;
                              displayState.heldKeys = 0;
                              displayState.pressedKeys = 0;
                              displayState.releasedKeys = 0;
                              gameMain.started = false;
                              gameMain.controller.pause();
                           }

                           // The canvas may have changed size while hidden, so the engine is
                           // resized only when the size differs.
                           int newWidth = GameEngine.getCanvasWidth(GameEngine.screen);
                           int newHeight = GameEngine.getCanvasHeight(GameEngine.screen);
                           if (!GameEngine.isScreenSize(newWidth, newHeight)) {
                              GameEngine.resize(newWidth, newHeight);
                           }
                        }

                        GameEngine.getPlayerTree();
                        GameEngine.setVibrateEnabled(this.quitRequested);

                        try {
                           Thread.sleep(1L);
                        } catch (InterruptedException ex) {
                        }

                        // rendered makes the next paint keep requesting repaints.
                        this.paused = false;
                        this.rendered = true;
                     }
                     break;
                  case 7:
                     GameEngine.repaintWanted = true;
                     GameEngine.formHolder.current.visible = true;
                     break;
                  case 8:
                     // Event 8 marks the current state dirty and exits the game.
                     if (!GameEngine.formHolder.current.dirtyFlag) {
                        GameEngine.formHolder.current.dirtyFlag = true;
                     }

                     GameEngine.exitGame(GameEngine.gameMidlet);
                     break;
                  case 12:
                     // Event 12 carries the width in the first 16-bit value and the height in the
                     // second.
                     GameEngine.resize(eventDataShortLower, eventDataShortUpper);
                     break;
                  default:
                     // Unknown types are dropped and the next event is taken.
                     continue;
               }
            }
         }

         if (this.paused) {
            // While paused, the loop waits for the canvas to reappear after hideNotify, then calls
            // startGame, which queues event 6.
            if (this.needsResume && GameEngine.screen.isShown()) {
               this.needsResume = false;
               this.startGame();
            }

            try {
               Thread.sleep(100L);
            } catch (Exception ex) {
            }
            continue;
         }

         synchronized (GameEngine.syncLock) {
            GameCanvas canvas = GameEngine.screen;
            int runTime;
            // The run time excludes earlier pauses through the shifted startTime, and stays frozen
            // at the pause moment while pauseStart is set.
            if (this.pauseStart == -1L) {
               runTime = (int) (System.currentTimeMillis() - this.startTime);
            } else {
               runTime = (int) (this.pauseStart - this.startTime);
            }

            int delta = runTime - canvas.lastFrameTime;
            BaseState current = GameEngine.formHolder.current;
            int animationState = current.animationState;
            int animationTimer = current.animationTimer;
            // the animation timer cycles from -350 up to 150 ms while animating
            if (animationState != 0) {
               // Integer.MAX_VALUE marks a timer that has not started, so it begins at -350; past
               // 150 it wraps to 0, not to -350: 140 plus a 20 ms frame gives 160, which resets to
               // 0.
               if (animationTimer == Integer.MAX_VALUE) {
                  animationTimer = -350;
               } else if ((animationTimer += delta) > 150) {
                  animationTimer = 0;
               }
            }

            current.animationTimer = animationTimer;
            GameMain gameMain = (GameMain) current;
            KeyCanvas displayState = gameMain.display;
            long now;
            gameMain.elapsed = now = System.currentTimeMillis();
            // The controller receives the milliseconds since lastTick; tickPending records that an
            // update ran.
            gameMain.controller.update(now - gameMain.lastTick);
            gameMain.tickPending = true;
            // lockCount counts down once per frame and stops at zero.
            if (displayState.lockCount > 0) {
               displayState.lockCount--;
            }

            // The pressed and released masks are cleared after the update, so each edge reaches
            // one update only.
            displayState.pressedKeys = 0;
            displayState.releasedKeys = 0;
            canvas.lastFrameTime = runTime;
            GameEngine.repaintWanted = true;
         }

         if (this.destroyed) {
            break;
         }

         // lastInputTime is set only at construction and by event 6, so every frame repaints for
         // two seconds after start or a resume.
         if (thisLoopStart - lastInputTime < 2000L) {
            GameEngine.repaintWanted = true;
            GameEngine.formHolder.current.visible = true;
         }

         if (GameEngine.repaintWanted && GameEngine.formHolder.current.visible) {
            GameEngine.screen.repaint();
            try {
               // serviceRepaints waits for paint to run before the frame sleeps; any exception
               // from it is ignored.
               GameEngine.screen.serviceRepaints();
            } catch (Exception ex) {
            }
         }

         // Sleeps for the rest of the frame period, but at least 1 ms: with a 50 ms period, 35 ms
         // of work leaves 15 ms and 60 ms leaves 1 ms.
         long sleepMs = GameEngine.framePeriod - (int) (System.currentTimeMillis() - thisLoopStart);

         try {
            if (sleepMs < 1L) {
               sleepMs = 1L;
            }

            Thread.sleep(sleepMs);
         } catch (InterruptedException ex) {
         }
      }
   }
}
