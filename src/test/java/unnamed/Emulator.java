package unnamed;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs one MIDlet in MicroEmulator's Headless runner inside the test JVM and drives it as a phone
 * user would: reads the current screen, presses its soft keys and keys, and reads what it printed.
 */
public final class Emulator {

    /**
     * There is one buffer for the whole JVM: output() and waitFor() see everything printed since
     * the first start, by earlier tests too.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** The stand-ins for the phone's SMS radio, its push registry and the activation server. */
    private static final String[] PHONE = {"--impl", "standin.Phone", "--impl", "standin.PasStandIn",
        "--propertiesjad", "src/main/resources/PASClient.jad", "--rms", "file"};

    private Emulator() {
    }

    /** Starts the MIDlet on the phone stand-ins, as installed: its first launch. */
    public static void startOnPhone(String midlet) throws Exception {
        // A new empty home means no record stores exist yet.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        start(withPhone(midlet));
    }

    /**
     * Launches the MIDlet once in another JVM until it has started, then starts it again here with
     * the record stores that launch kept: the first launch after install differs from the others.
     */
    public static void startOnPhoneAgain(String midlet) throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        // Uses the same JVM, class path and arguments as here, with the new home and this JVM's
        // HTTP proxy port.
        List command = new ArrayList(Arrays.asList(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home,
            "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + System.getProperty("http.proxyPort"),
            "-cp", System.getProperty("java.class.path"), Headless.class.getName()}));
        command.addAll(Arrays.asList(withPhone(midlet)));
        // Standard error joins standard output, so one reader drains both and the child cannot
        // block on a full pipe.
        Process first = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(first.getInputStream()));
        // Reads until the MIDlet reports it is past its first run; end of output (null) before
        // that fails the test.
        for (String line = out.readLine(); line == null || !line.startsWith("isFirstTimeRunning:false");
                line = out.readLine()) {
            if (line == null) {
                fail("the first launch ended before it started");
            }
        }
        // Waited for so the child has ended before this JVM uses the same home.
        first.destroy();
        first.waitFor();
        System.setProperty("user.home", home.getPath());
        start(withPhone(midlet));
    }

    private static String[] withPhone(String midlet) {
        // The MIDlet class goes last, after the fixed arguments.
        String[] args = (String[]) Arrays.copyOf(PHONE, PHONE.length + 1);
        args[PHONE.length] = midlet;
        return args;
    }

    /** Starts Headless with these arguments (the MIDlet class last); everything printed is kept. */
    public static void start(String... args) {
        final PrintStream console = System.out;
        // Each byte is kept and also reaches the console. This is synchronised because MIDlet
        // threads print while tests call output().
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                synchronized (printed) {
                    printed.write(b);
                }
                console.write(b);
            }
        }, true));
        Headless.main(args);
    }

    public static String output() {
        synchronized (printed) {
            // Decoded with the platform's default charset.
            return new String(printed.toByteArray());
        }
    }

    /** Waits up to 20 s for the output to hold text; fails the test if it never does. */
    public static void waitFor(String text) {
        // 200 tries 100 ms apart make 20 s. Text already printed, even by an earlier test, matches
        // at once.
        for (int i = 0; i < 200 && output().indexOf(text) < 0; i++) {
            sleep(100);
        }
        if (output().indexOf(text) < 0) {
            fail("never printed: " + text);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object midlet() {
        return MIDletBridge.getMIDletAccess().midlet;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Waits up to 20 s for a screen whose title (or ticker) is this text, and returns it. */
    public static Displayable screen(String title) {
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            // String.valueOf lets null match a screen with neither title nor ticker, because both
            // sides become "null".
            if (d != null && String.valueOf(title).equals(String.valueOf(titleOf(d)))) {
                return d;
            }
            sleep(100);
        }
        fail("never shown: " + title + ", current: " + titleOf(current()));
        // Never reached, because fail throws.
        return null;
    }

    public static String titleOf(Displayable d) {
        if (d == null) {
            return null;
        }
        // Falls back to the ticker's text when the screen has no title.
        return d.getTitle() != null ? d.getTitle() : d.getTicker() != null ? d.getTicker().getString() : null;
    }

    /** The text of a Form's string items and text fields, one a line. */
    public static String text(Displayable d) {
        StringBuffer b = new StringBuffer();
        Form f = (Form) d;
        for (int i = 0; i < f.size(); i++) {
            // Other kinds of item add no line.
            Item item = f.get(i);
            if (item instanceof StringItem) {
                b.append(((StringItem) item).getText()).append('\n');
            } else if (item instanceof TextField) {
                b.append(((TextField) item).getString()).append('\n');
            }
        }
        return b.toString();
    }

    /** Presses the soft key with this label on the current screen. */
    public static void press(String label) {
        Displayable d = current();
        try {
            // getCommands is not public, hence the reflection.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            Vector commands = (Vector) m.invoke(d);
            for (int i = 0; i < commands.size(); i++) {
                Command c = (Command) commands.elementAt(i);
                // The first command with this label wins.
                if (c.getLabel().equals(label)) {
                    display().commandAction(c, d);
                    return;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        fail("no soft key " + label + " on " + titleOf(d));
    }

    /** The manager's status record n (0-based, as PaActivationManager counts them) as text. */
    public static String statusRecord(int n) throws Exception {
        RecordStore store = RecordStore.openRecordStore("PARECORD", false);
        try {
            // Record IDs start at 1, so status record 8 is ID 9.
            return new String(store.getRecord(n + 1));
        } finally {
            store.closeRecordStore();
        }
    }

    /** Sends a text SMS through the phone's radio stand-in. */
    public static void sendSms(String address, String text) throws Exception {
        MessageConnection connection = (MessageConnection) Connector.open(address);
        TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
        message.setPayloadText(text);
        connection.send(message);
        connection.close();
    }

    /** Calls a public method that takes no arguments. */
    public static Object call(Object target, String method) {
        try {
            // getMethod finds public methods only, inherited ones included.
            return target.getClass().getMethod(method).invoke(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** From the payment list: pay by SMS, accept the terms and start the activation. */
    public static void payBySms() {
        // Each screen is waited for before its key is pressed, so no press lands on the screen
        // before it.
        screen("Choose payment");
        press("OK");
        screen("Before you start");
        press("Next");
        screen("Terms");
        press("OK");
        screen("Please wait");
        press("OK");
    }

    /** Reads a field, private ones too, of an object loaded by the MIDlet's class loader. */
    public static Object field(Object target, String name) {
        // getDeclaredField sees one class only, so each superclass is tried in turn.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }
}
