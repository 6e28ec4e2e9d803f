import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
    public final PubBrawlCanvas engine;
    public final PubFightMIDlet midlet;
    public volatile Thread loopThread = null;  // null = stopped

    public GameCanvas(PubFightMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        engine = new PubBrawlCanvas(this);
    }

    // ---- Game loop: call canvas.repaint() every ~70ms ----
    public final synchronized void startLoop() {
        loopThread = new Thread(this);
        loopThread.start();
    }

    public final synchronized void stopLoop() {
        engine.saveRecord();
        loopThread = null;
    }

    public final void run() {
        Thread me = Thread.currentThread();
        try {
            while (me == loopThread) {
                long start = System.currentTimeMillis();
                repaint();
                long elapsed = System.currentTimeMillis() - start;
                long sleep = 70 - elapsed;
                if (sleep > 0) {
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
            engine.hudDirty = true;
        }
    }

    public final void hideNotify() {
        if (engine != null) {
            pauseGame();
        }
    }

    // ---- Input ----
    public final void keyPressed(int keyCode) {
        if (engine.messageActive) return;

        if (engine.storyDone) {
            engine.onSelect();
            return;
        }

        switch (keyCode) {
            case Canvas.KEY_NUM2:
                engine.menuUp();
                return;
            case Canvas.KEY_NUM8:
                engine.menuDown();
                return;
            case Canvas.KEY_NUM5:
                engine.onSelect();
                return;
            case Canvas.KEY_NUM4:
                if (engine.bonusRound) {
                    engine.spawnProjectile(-1, 1);
                } else {
                    engine.throwPunch(-1, 1);
                }
                return;
            case Canvas.KEY_NUM6:
                if (engine.bonusRound) {
                    engine.spawnProjectile(1, 1);
                } else {
                    engine.throwPunch(1, 1);
                }
                return;
            case Canvas.KEY_NUM1:
                if (engine.bonusRound) {
                    engine.spawnProjectile(-1, 0);
                } else {
                    engine.throwPunch(-1, 0);
                }
                return;
            case Canvas.KEY_NUM3:
                if (engine.bonusRound) {
                    engine.spawnProjectile(1, 0);
                } else {
                    engine.throwPunch(1, 0);
                }
                return;
            case Canvas.KEY_POUND:
                pauseGame();
                return;
            default:
                break;
        }

        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                engine.menuUp();
                break;
            case Canvas.DOWN:
                engine.menuDown();
                break;
            case Canvas.FIRE:
                engine.onSelect();
                break;
        }
    }

    public final void pauseGame() {
        if (engine.state == 5 || engine.state == 6
                || engine.state == 3 || engine.state == 4
                || engine.state == 3) {
            engine.previousState = engine.state;
            engine.state = 9;
            engine.menuIndex = 0;
        }
    }

    // ---- Render ----
    public final void paint(Graphics g) {
        engine.renderFrame(g);
    }
}
