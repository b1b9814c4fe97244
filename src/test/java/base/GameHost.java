package base;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts the game's MIDlet in MicroEmulator inside the test's JVM, headless, as the emulator's own
 * headless mode does; each start loads the game's classes anew, as a new run of the host would.
 * The record stores live as long as the JVM, like a device's.
 */
public class GameHost {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private static final MemoryRecordStoreManager records = new MemoryRecordStoreManager();

    private static final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private static volatile BufferedImage lastFrame;
    private static volatile int framesPainted;
    static {
        display.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                BufferedImage painted = (BufferedImage) ((J2SEMutableImage) image).getImage();
                BufferedImage copy = new BufferedImage(painted.getWidth(), painted.getHeight(), BufferedImage.TYPE_INT_RGB);
                copy.getGraphics().drawImage(painted, 0, 0, null);
                lastFrame = copy;
                framesPainted++;
            }
        });
    }
    private static Common emulator;
    /** The MIDlets that told the host they have ended. */
    public static final List<MIDlet> endedMIDlets = new ArrayList<MIDlet>();

    public final MIDlet midlet;
    public final Object canvas;

    /** One emulator serves the whole test run; each start loads the game anew in it. */
    public GameHost() throws Exception {
        if (emulator == null) {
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
            emulator = new Common(context) {
                public void notifyDestroyed(MIDletContext ended) {
                    endedMIDlets.add(ended.getMIDlet());
                    super.notifyDestroyed(ended);
                }

                /** No launcher here: the ended MIDlet's context and threads are only done away with. */
                protected void startLauncher(MIDletContext ended) {
                    if (ended != null) destroyMIDletContext(ended);
                }
            };
            List<String> params = new ArrayList<String>();
            for (String a : new String[] { "--appclasspath", "target/classes", "base.gameMIDlet" }) params.add(a);
            emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            emulator.setRecordStoreManager(records);
        }
        emulator.initMIDlet(false);
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("loadConfig to run", new Check() { public boolean ok() throws Exception { return get("MainCanvas", "texts") != null && (Boolean) get("MainCanvas", "running"); } });
        canvas = access().getDisplayAccess().getCurrent();
        waitFor("the first page", new Check() { public boolean ok() throws Exception { return !(Boolean) get(get(canvas, "map"), "stateChanged"); } });
    }

    /** Starts the game on a device whose record stores are all deleted. */
    public static GameHost fresh() throws Exception {
        records.deleteStores();
        return new GameHost();
    }

    /** The host destroys the MIDlet, as when its window is closed. */
    public void stop() throws Exception {
        if (!endedMIDlets.contains(midlet)) access().destroyApp(true);
    }

    /** The game's saved record, record 1 of store sun20. */
    public static byte[] record() throws Exception {
        RecordStore store = records.openRecordStore("sun20", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** Writes a saved record as the game lays it out: options, node, play state, bonus, two map
     *  markers, score, ten names and scores, visited nodes; numbers low byte first. */
    public static void saveRecord(int[] options, int node, int bonus, long score, String[] names, long[] scores, int[] visited) throws Exception {
        byte[] data = new byte[172];
        int at = 0;
        for (int o : options) data[at++] = (byte) o;
        data[at++] = (byte) node;
        data[at++] = 1;
        data[at++] = (byte) bonus;
        data[at++] = 100;
        data[at++] = 100;
        at = number(data, at, score);
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 8; j++) data[at++] = (byte) (j < names[i].length() ? names[i].charAt(j) : ' ');
            at = number(data, at, scores[i]);
        }
        for (int n : visited) data[at + n] = 1;
        records.deleteStores();
        RecordStore store = records.openRecordStore("sun20", true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    private static int number(byte[] data, int at, long value) {
        for (int i = 0; i < 4; i++) data[at++] = (byte) (value >> (8 * i));
        return at;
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

    /** Waits for the host to paint n more frames (at most five seconds): what was sent before is handled by then. */
    public void frames(int n) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        int target = framesPainted + n;
        while (framesPainted < target && System.currentTimeMillis() < end) Thread.sleep(10);
    }

    /** The last frame the host finished painting. */
    public BufferedImage screen() {
        return lastFrame;
    }

    public int rgb(int x, int y) { return screen().getRGB(x, y) & 0xffffff; }

    /** What the data-file reader shows: 0 a menu page, 1 a level, 3 the map. */
    public int mapKind() throws Exception { return ((Number) get("engine.MapScreen", "kind")).intValue(); }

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
