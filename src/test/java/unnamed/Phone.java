package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

import stubs.RadarServer;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode in this JVM, against the server stand-in on
 * loopback, and presses its keys as a user does. Each start is a fresh app: the app's statics are
 * set back to what they were before the first start, as on a phone's new VM.
 */
final class Phone {
    static final int OK = -7, MENU = -6, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final List<String> messages = new CopyOnWriteArrayList<String>();
    static RadarServer server;
    private static File jad;
    private static Map<Field, Object> initial;

    private Phone() {}

    /** Starts the stand-in from its data file and the app with the JAD's properties plus extra ones. */
    static void start(boolean freshStore, String... extraProperties) throws Exception {
        if (server == null) {
            server = RadarServer.start(0, "stubs/data.txt");
        }
        Map<String, String> properties = new LinkedHashMap<String, String>();
        properties.put("MIDlet-Version", "1.0");
        properties.put("Wirmi-Default", "http://127.0.0.1:" + server.port());
        properties.put("PartnerId", "1");
        properties.put("UserAgent", "MicroEmulator");
        properties.put("Radar-Verify", "0");
        for (String extra : extraProperties) {
            properties.put(extra.substring(0, extra.indexOf(':')), extra.substring(extra.indexOf(':') + 1).trim());
        }
        if (jad == null) {
            jad = File.createTempFile("radar", ".jad");
            jad.deleteOnExit();
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
            for (Map.Entry<String, String> e : properties.entrySet()) {
                out.write(e.getKey() + ": " + e.getValue() + "\n");
            }
        }
        if (initial == null) {
            initial = snapshotStatics();
            Message.addListener((level, title, text, t) -> messages.add(text));
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "net.bridatro.midp.Radar"});
        } else {
            exit();
            restoreStatics();
            Common common = (Common) MIDletBridge.getMicroEmulator();
            if (freshStore) {
                ((MemoryRecordStoreManager) common.getRecordStoreManager()).deleteStores();
            }
            common.initMIDlet(true);
        }
        messages.clear();
    }

    /** A fresh stand-in and a fresh app on its login form. */
    static void startAtLogin() throws Exception {
        stopServer();
        start(true);
        await(() -> top() instanceof LoginScreen, "the login form");
    }

    /** Logs in from the login form as a user does and waits for the first view. */
    static void login(String user, String password) {
        LoginScreen form = await(() -> top() instanceof LoginScreen ? (LoginScreen) top() : null, "the login form");
        field(form, 0).setText(user);
        field(form, 1).setText(password);
        key(OK);
        await(() -> !(top() instanceof LoginScreen) && !(top() instanceof ToggleRowPanel), "the view after login");
        // the tips come in the same frame as the view
        sleep(300);
    }

    /** Closes the getting-started tips that follow a login, as a user does with OK. */
    static void skipTips() {
        while (top() instanceof PromptForm && top().title != null) {
            ListView tip = top();
            key(OK);
            await(() -> top() != tip, "the next tip");
        }
    }

    static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** destroyApp(true), as the emulator does when the user exits the app. */
    static void exit() throws Exception {
        if (MIDletBridge.getMIDletAccess() != null && MIDletBridge.getCurrentMIDlet() instanceof net.bridatro.midp.Radar) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
    }

    /** Presses and releases a key on the canvas, then lets the app's loop take it. */
    static void key(int keyCode) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton button = (J2SEButton) o;
            if (button.getKeyCode() == keyCode) {
                input.buttonPressed(button, '\0');
                input.buttonReleased(button, '\0');
                sleep(300);
                return;
            }
        }
        throw new IllegalArgumentException("no key " + keyCode);
    }

    static void keys(int... keyCodes) {
        for (int k : keyCodes) {
            key(k);
        }
    }

    static ListView top() {
        return GameScreenCanvas.screenStack == null ? null : GameScreenCanvas.peekScreen();
    }

    /** The texts a user sees on a widget and everything in it, one a line. */
    static String texts(Widget w) {
        StringBuilder out = new StringBuilder();
        collect(w, out);
        return out.toString();
    }

    static String screen() {
        return texts(top());
    }

    private static void collect(Widget w, StringBuilder out) {
        if (w instanceof WrappedText) {
            out.append(((WrappedText) w).getText()).append('\n');
        } else if (w instanceof TextInputField) {
            out.append(((TextInputField) w).getText()).append('\n');
        } else if (w instanceof ImageButton && ((ImageButton) w).text != null) {
            out.append(((ImageButton) w).text).append('\n');
        }
        if (w instanceof ContainerWidget) {
            Vector children = ((ContainerWidget) w).children;
            for (int i = 0; i < children.size(); ++i) {
                collect((Widget) children.elementAt(i), out);
            }
        }
    }

    /** The n-th text field on a screen, in the order a user meets them. */
    static TextInputField field(Widget w, int n) {
        List<TextInputField> found = new ArrayList<TextInputField>();
        fields(w, found);
        return found.get(n);
    }

    private static void fields(Widget w, List<TextInputField> found) {
        if (w instanceof TextInputField) {
            found.add((TextInputField) w);
        } else if (w instanceof ContainerWidget) {
            Vector children = ((ContainerWidget) w).children;
            for (int i = 0; i < children.size(); ++i) {
                fields((Widget) children.elementAt(i), found);
            }
        }
    }

    /**
     * Moves the focus down (up once stuck at the end) to the innermost part that shows the text, or
     * to the row of the entry with that title or by that person.
     */
    static void focus(String text) {
        int direction = DOWN, stuck = 0;
        for (int i = 0; i < 60; ++i) {
            Widget w = top().getDeepSelected();
            ItemData row = w instanceof MessageItem ? ((MessageItem) w).item : null;
            if (w != null && (texts(w).contains(text) || row != null && (text.equals(row.title) || row.label.contains(text)))) {
                return;
            }
            key(direction);
            stuck = top().getDeepSelected() == w ? stuck + 1 : 0;
            direction = stuck > 2 ? UP : direction;
        }
        throw new AssertionError("no focusable " + text + " on\n" + screen());
    }

    /** Opens the Options menu and picks the entry with the given text (and sub-entry, if any). */
    static void menu(String... path) {
        for (String entry : path) {
            if (!(top() instanceof ChoiceScreen)) {
                key(MENU);
                await(() -> top() instanceof ChoiceScreen, "the menu");
            }
            focus(entry);
            ListView menu = top();
            key(OK);
            await(() -> top() != menu, "the menu to close");
        }
    }

    /** OK on the screen on top brings up the alert with the text, and OK closes the alert, back to that screen. */
    static void refused(String alert) {
        ListView form = top();
        key(OK);
        await(() -> screen().contains(alert), alert);
        key(OK);
        await(() -> top() == form, "the screen under the alert");
    }

    static <T> T await(Supplier<T> condition, String what) {
        long end = System.currentTimeMillis() + 15000;
        RuntimeException last = null;
        while (System.currentTimeMillis() < end) {
            try {
                T value = condition.get();
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
            } catch (RuntimeException e) {
                // the app's loop may be rebuilding what the condition reads (a picture, a row): look again
                last = e;
            }
            sleep(50);
        }
        throw new AssertionError("waited in vain for " + what + "; screen " + top() + ":\n" + screen(), last);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static List<Class<?>> appClasses() throws Exception {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (String pkg : new String[] {"unnamed", "net/bridatro/midp"}) {
            File dir = new File("target/classes/" + pkg);
            for (String name : dir.list()) {
                if (name.endsWith(".class")) {
                    classes.add(Class.forName(pkg.replace('/', '.') + "." + name.substring(0, name.length() - 6)));
                }
            }
        }
        return classes;
    }

    private static Map<Field, Object> snapshotStatics() throws Exception {
        Map<Field, Object> values = new LinkedHashMap<Field, Object>();
        for (Class<?> c : appClasses()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    values.put(f, f.get(null));
                }
            }
        }
        return values;
    }

    private static void restoreStatics() throws Exception {
        for (Map.Entry<Field, Object> e : initial.entrySet()) {
            Object value = e.getValue();
            e.getKey().set(null, value instanceof Hashtable ? new Hashtable() : value);
        }
    }

    /** Moves the focus down to the first focusable part of the given kind. */
    static void focus(Class<? extends Widget> kind) {
        for (int i = 0; i < 40 && !kind.isInstance(top().getSelected()); ++i) {
            key(DOWN);
        }
        if (!kind.isInstance(top().getSelected())) {
            throw new AssertionError("no focusable " + kind.getSimpleName() + " on\n" + screen());
        }
    }

    /** What a phone does when a call comes in: hideNotify on the current screen, then pauseApp. */
    static void pause() {
        Displayable shown = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        onEventThread(() -> callNotify(shown, "hideNotify"));
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    /** startApp again, then showNotify on the screen current then. */
    static void resume() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
        onEventThread(() -> callNotify(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent(), "showNotify"));
    }

    /** Swaps the screen's width and height and tells the current screen, as a phone turned on its side. */
    static void rotate() {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle r = display.getDisplayRectangle(), p = display.getDisplayPaintable();
        display.setDisplayRectangle(new Rectangle(0, 0, r.height, r.width));
        display.setDisplayPaintable(new Rectangle(p.x, p.y, r.height, r.width - (r.height - p.height)));
        onEventThread(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged());
    }

    /** Puts text into the full-screen editor (a TextBox) and fires its command with the given label. */
    static void editor(String text, String command) throws Exception {
        TextBox box = await(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof TextBox
            ? (TextBox) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() : null, "the editor");
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(box)) {
            if (((Command) c).getLabel().equals(command)) {
                onEventThread(() -> {
                    box.setString(text);
                    MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, box);
                });
                return;
            }
        }
        throw new AssertionError("no command " + command);
    }

    /** A copy of what the screen shows, taken on the event thread between two paints. */
    static BufferedImage screenshot() {
        BufferedImage[] copy = new BufferedImage[1];
        onEventThread(() -> {
            BufferedImage shown = (BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice()
                .getDeviceDisplay()).getDisplayImage()).getImage();
            copy[0] = new BufferedImage(shown.getColorModel(), shown.copyData(null), false, null);
        });
        return copy[0];
    }

    private static void callNotify(Displayable d, String name) {
        try {
            Method m = Displayable.class.getDeclaredMethod(name, Display.class);
            m.setAccessible(true);
            m.invoke(d, MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs r on the app's event thread and waits until it has run. */
    private static void onEventThread(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(() -> {
            r.run();
            done.countDown();
        });
        try {
            if (!done.await(15, TimeUnit.SECONDS)) {
                throw new AssertionError("the event thread is stuck");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
