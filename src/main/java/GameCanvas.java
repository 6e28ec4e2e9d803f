/*
 * Drives a game engine from a full-screen canvas. A background thread requests a repaint about
 * every 70 ms, and paint hands the Graphics to the engine to draw. Key presses become engine
 * calls, and in the bonus round the attack keys serve drinks instead. The loop keeps running only
 * while its thread is the one stored in loopThread, so replacing or clearing that field ends it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
    public final PubBrawlCanvas engine;
    public final PubFightMIDlet midlet;
    /**
     * Volatile so the loop thread sees a change made by startLoop or stopLoop on another thread.
     */
    public volatile Thread loopThread = null;  // null = stopped

    public GameCanvas(PubFightMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // Assigned after setFullScreenMode, so the callbacks below check engine for null.
        engine = new PubBrawlCanvas(this);
    }

    // ---- Game loop: call canvas.repaint() every ~70ms ----
    public final synchronized void startLoop() {
        loopThread = new Thread(this);
        loopThread.start();
    }

    public final synchronized void stopLoop() {
        // The record is saved before the loop is told to end.
        engine.saveRecord();
        loopThread = null;
    }

    public final void run() {
        Thread me = Thread.currentThread();
        try {
            // A second startLoop replaces the field, and the older thread then exits here. Because
            // stopLoop does not notify, the thread stops after its current wait, within about 70
            // ms.
            while (me == loopThread) {
                long start = System.currentTimeMillis();
                repaint();
                long elapsed = System.currentTimeMillis() - start;
                // If the repaint request took 20 ms, it waits 50 ms; at 70 ms or more it goes
                // straight to the next repaint.
                long sleep = 70 - elapsed;
                if (sleep > 0) {
                    // wait needs this object's monitor, the same one that startLoop and stopLoop
                    // lock.
                    synchronized (this) {
                        wait(sleep);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    // ---- MIDP callbacks ----

    public final void showNotify() {
        if (engine != null) {
            engine.scoreUpdate = true;
        }
    }

    public final void hideNotify() {
        if (engine != null) {
            pauseGame();
        }
    }

    // ---- Input ----
    public final void keyPressed(int keyCode) {
        // Keys are ignored while the engine is loading.
        if (engine.loading) return;

        // While instructions are shown, any key acts as select.
        if (engine.showingInstructions) {
            engine.selectPressed();
            return;
        }

        switch (keyCode) {
            case Canvas.KEY_NUM2:
                engine.upPressed();
                return;
            case Canvas.KEY_NUM8:
                engine.downPressed();
                return;
            case Canvas.KEY_NUM5:
                engine.selectPressed();
                return;
            case Canvas.KEY_NUM4:
                // The left keys (4 and 1) pass -1 and the right keys (6 and 3) pass 1. Keys 4 and
                // 6 pass a second argument of 1, and keys 1 and 3 pass 0.
                if (engine.bonusRound) {
                    engine.serveDrink(-1, 1);
                } else {
                    engine.attack(-1, 1);
                }
                return;
            case Canvas.KEY_NUM6:
                if (engine.bonusRound) {
                    engine.serveDrink(1, 1);
                } else {
                    engine.attack(1, 1);
                }
                return;
            case Canvas.KEY_NUM1:
                if (engine.bonusRound) {
                    engine.serveDrink(-1, 0);
                } else {
                    engine.attack(-1, 0);
                }
                return;
            case Canvas.KEY_NUM3:
                if (engine.bonusRound) {
                    engine.serveDrink(1, 0);
                } else {
                    engine.attack(1, 0);
                }
                return;
            case Canvas.KEY_POUND:
                pauseGame();
                return;
            default:
                break;
        }

        // Keys not matched above fall back to the device's game-action mapping.
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                engine.upPressed();
                break;
            case Canvas.DOWN:
                engine.downPressed();
                break;
            case Canvas.FIRE:
                engine.selectPressed();
                break;
        }
    }

    public final void pauseGame() {
        // Only states 3 to 6 can be paused, so pausing again in state 9 keeps the saved
        // previousState.
        if (engine.gameState == 5 || engine.gameState == 6
                || engine.gameState == 3 || engine.gameState == 4) {
            engine.previousState = engine.gameState;
            engine.gameState = 9;
            engine.menuSelection = 0;
        }
    }

    // ---- Render ----
    public final void paint(Graphics g) {
        engine.showGamePlay(g);
    }
}
