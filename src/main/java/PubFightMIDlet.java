/*
 * Connects the platform lifecycle to the canvas. Starting the app shows the canvas and starts its
 * loop, and pausing or destroying the app stops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PubFightMIDlet extends MIDlet {
    public GameCanvas canvas;

    public PubFightMIDlet() {
        canvas = new GameCanvas(this);
    }

    public final void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startLoop();
    }

    public final void pauseApp() {
        canvas.stopLoop();
    }

    public final void destroyApp(boolean unconditional) {
        canvas.stopLoop();
    }

    public final void exitApp() {
        // The cleanup runs here because the platform does not call destroyApp after
        // notifyDestroyed.
        destroyApp(false);
        notifyDestroyed();
    }
}
