import java.io.InputStream;
import java.util.ArrayList;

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
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();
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
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        common.getRecordStoreManager().init(common);
    }

    /** A new PubFightMIDlet on the booted phone, keeping its record store. */
    public static PubFightMIDlet midlet() {
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        return new PubFightMIDlet();
    }

    /** Paints n frames, as the game loop's repaint does. */
    public static void frames(GameCanvas canvas, int n) {
        Graphics g = Image.createImage(176, 220).getGraphics();
        for (int i = 0; i < n; i++) {
            canvas.paint(g);
        }
    }

    /** Paints frames until the engine reaches the state, at most 2000. */
    public static void until(GameCanvas canvas, int state) {
        for (int i = 0; i < 2000 && canvas.engine.gameState != state; i++) {
            frames(canvas, 1);
        }
    }
}
