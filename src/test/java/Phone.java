import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** MicroEmulator in-process, headless: the phone that creates the MIDlet, as its launcher would. */
public class Phone implements EmulatorContext {
    /**
     * The headless display component, so tests run without a window.
     */
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();
    /**
     * One emulator for the whole test run; boot creates it only once.
     */
    private static Common common;

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public InputStream getResourceAsStream(String name) {
        return Phone.class.getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        return false;
    }

    /** Boots the emulator once, with an empty record store. */
    public static synchronized void boot() {
        if (common == null) {
            common = new Common(new Phone());
            common.initParams(new ArrayList(), new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        // The record store manager is replaced on every boot, so each boot starts with an empty
        // store.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        common.getRecordStoreManager().init(common);
    }

    /** A new PubFightMIDlet on the booted phone, keeping its record store. */
    public static PubFightMIDlet midlet() {
        // Each MIDlet gets its own context, bound to this thread before its constructor runs.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        return new PubFightMIDlet();
    }

    /** Paints n frames, as the game loop's repaint does. */
    public static void frames(GameCanvas canvas, int n) {
        // A 176 by 220 image as the screen; each paint call moves the game on by one frame.
        Graphics g = Image.createImage(176, 220).getGraphics();
        for (int i = 0; i < n; i++) {
            canvas.paint(g);
        }
    }

    /** A new PubFightMIDlet on a phone with an empty record store, at its main menu. */
    public static GameCanvas menu() {
        boot();
        GameCanvas canvas = midlet().canvas;
        until(canvas, 2);
        return canvas;
    }

    /** The menu item at the cursor chosen, and the story skipped with 5, up to the given state. */
    public static void select(GameCanvas canvas, int state) {
        // The key goes straight to the canvas, then frames run until the story screen (state 3).
        canvas.keyPressed(Canvas.KEY_NUM5);
        until(canvas, 3);
        // Each 5 skips a story line until the story is over.
        while (canvas.engine.gameState == 3) {
            press(canvas, Canvas.KEY_NUM5, 1);
        }
        until(canvas, state);
    }

    /** Arcade mode from a new phone, up to the first wave's fight (state 5). */
    public static GameCanvas fight() {
        GameCanvas canvas = menu();
        select(canvas, 5);
        return canvas;
    }

    /** From a fight, the decade's last wave cleared, up to the bonus round's serving (state 6). */
    public static void bonus(GameCanvas canvas) {
        // No enemies left on wave 2 with waveOver set ends the decade's last wave.
        canvas.engine.enemyCount = 0;
        canvas.engine.wave = 2;
        canvas.engine.waveOver = true;
        until(canvas, 3);
        select(canvas, 6);
    }

    /** Takes every enemy of the wave off the floor. */
    public static void park(PubBrawlCanvas engine) {
        for (int i = 0; i < engine.enemyState.length; i++) {
            // State 4 keeps an enemy off the floor; place sets state 0 to bring it back.
            engine.enemyState[i] = 4;
        }
    }

    /** Puts enemy i of the wave at x, walking in direction at speed. */
    public static void place(PubBrawlCanvas engine, int i, int type, int x, int direction, int speed) {
        engine.enemyType[i] = type;
        engine.enemyX[i] = x;
        engine.enemyDirection[i] = direction;
        engine.enemySpeed[i] = speed;
        engine.enemyState[i] = 0;
    }

    /** Presses a key, then paints n frames. */
    public static void press(GameCanvas canvas, int keyCode, int n) {
        canvas.keyPressed(keyCode);
        frames(canvas, n);
    }

    /** Paints frames until the engine reaches the state, at most 2000. */
    public static void until(GameCanvas canvas, int state) {
        // The 2000-frame cap ends the wait on a state never reached, and the caller's checks then
        // fail.
        for (int i = 0; i < 2000 && canvas.engine.gameState != state; i++) {
            frames(canvas, 1);
        }
    }
}
