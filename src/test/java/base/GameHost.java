package base;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game's MIDlet in MicroEmulator inside the test's JVM, headless, as the emulator's own
 * headless mode does; each start loads the game's classes anew, as a new run of the host would.
 * The record stores live as long as the JVM, like a device's.
 */
public class GameHost {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private static RecordStoreManager records;

    public final MIDlet midlet;
    public final Object canvas;
    private final NoUiDisplayComponent display = new NoUiDisplayComponent();

    public GameHost() throws Exception {
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        List<String> params = new ArrayList<String>();
        String[] args = { "--rms", "memory", "--appclasspath", "target/classes", "base.gameMIDlet" };
        for (String a : args) params.add(a);
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (records == null) records = emulator.getRecordStoreManager();
        emulator.setRecordStoreManager(records);
        emulator.initMIDlet(false);
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("loadConfig to run", new Check() { public boolean ok() throws Exception { return get("MainCanvas", "texts") != null && (Boolean) get("MainCanvas", "running"); } });
        canvas = access().getDisplayAccess().getCurrent();
    }

    public interface Check { boolean ok() throws Exception; }

    public static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    public MIDletAccess access() { return MIDletBridge.getMIDletAccess(midlet); }

    public void key(int code) throws Exception {
        DisplayAccess display = access().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        frames(2);
    }

    /** Waits for n frames of the game loop, each a repaint of the canvas. */
    public void frames(int n) throws Exception {
        Thread.sleep(n * 110L);
    }

    public BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    public int rgb(int x, int y) { return screen().getRGB(x, y) & 0xffffff; }

    public Class<?> type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass("base." + name);
    }

    /** A static field of one of the game's classes. */
    public Object get(String className, String field) throws Exception { return field(type(className), field).get(null); }

    public void set(String className, String field, Object value) throws Exception { field(type(className), field).set(null, value); }

    /** A field of one of the game's objects. */
    public static Object get(Object target, String field) throws Exception { return field(target.getClass(), field).get(target); }

    public static void set(Object target, String field, Object value) throws Exception { field(target.getClass(), field).set(target, value); }

    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        throw new NoSuchFieldException(name);
    }
}
