package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import com.renvovia.Audible;

import server.StandInServer;

/**
 * The app as the README's start command runs it, without the window: the stand-in servers on ports 80 and 443
 * (run as root), MicroEmulator's Headless launcher with the project's JAD, the JSR-75 card and the record stores
 * under a folder of the test's own. Keys and commands go through the emulator's buttons and soft-key menu, as
 * a click on the phone does.
 */
public final class Phone {

    static {
        // before the first name lookup of the JVM
        if (System.getProperty("jdk.net.hosts.file") == null) {
            System.setProperty("jdk.net.hosts.file", "stubs/hosts");
        }
    }

    public static File home;
    /** the phone's c:/music folder */
    public static File music;
    private static StandInServer server;

    /** The https key made by keytool as the README's start command makes it, the servers, trusted by this JVM. */
    public static StandInServer startServers(File dir) throws Exception {
        File keystore = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-alias",
                "standin", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=soap.service.example", "-ext",
                "SAN=dns:soap.service.example,dns:www.bookservice.example,dns:download.service.example,"
                        + "dns:cdl.bookwave.example").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        server = new StandInServer(new File("stubs/server"), keystore, "standin");
        server.start();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keystore);
        trusted.load(in, "standin".toCharArray());
        in.close();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return server;
    }

    public static void stopServers() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Starts the servers and the MIDlet with a phone folder of its own; jadLines ("welcome: false", ...)
     * replace the JAD's lines of the same names.
     */
    public static void start(File dir, String... jadLines) throws Exception {
        startServers(dir);
        home = new File(dir, "phone");
        music = new File(home, ".microemulator/filesystem/c:/music");
        music.mkdirs();
        System.setProperty("user.home", home.getPath());
        System.setProperty("fileconn.dir.music", "file:///c:/music/");
        String jad = new String(Files.readAllBytes(new File("Audible.jad").toPath()), "UTF-8");
        for (int i = 0; i < jadLines.length; i++) {
            String name = jadLines[i].substring(0, jadLines[i].indexOf(':') + 1);
            jad = jad.replaceAll("(?m)^" + name + ".*$", jadLines[i]);
        }
        File jadFile = new File(dir, "Audible.jad");
        OutputStream out = new FileOutputStream(jadFile);
        out.write(jad.getBytes("UTF-8"));
        out.close();
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jadFile.getPath(), "--impl",
                "org.microemu.cldc.file.FileSystem", "com.renvovia.Audible" });
    }

    /** Picks English on the first start's language chooser. */
    public static void english() throws Exception {
        waitFor(TextCanvas.class);
        press("SELECT");
    }

    /** A first start without the welcome: English, No to the free-listen question; ends on the player. */
    public static void startInEnglish(File dir) throws Exception {
        start(dir, "welcome: false");
        english();
        waitFor(LogScreen2.class);
        command("No");
    }

    /** Logs in through the Log in form from the current screen; ends on the Books list, synced. */
    public static TrackListCanvas login(String user, String password) throws Exception {
        command("Log in");
        LoginForm form = waitFor(LoginForm.class);
        ((TextField) form.get(0)).setString(user);
        ((TextField) form.get(1)).setString(password);
        command("OK");
        waitFor(Alert.class);
        command("OK");
        final TrackListCanvas books = waitFor(TrackListCanvas.class);
        synced(books);
        return books;
    }

    /** waits for the end of a sync into the list: its status lines gone, its own commands back, the loader done */
    public static void synced(final TrackListCanvas list) throws Exception {
        await("the synced list", new Check() {
            public boolean ok() throws Exception {
                return list.items.size() > 0 && !(Boolean) get(list, "m_textMode") && labels().indexOf("Update list") >= 0
                        && !((LibraryDownloader) get(app(), "dataLoader")).jobRunning;
            }
        });
    }

    /**
     * Downloads the title selected in the Books list with the download form as it stands (the disclaimer of
     * a first download answered Yes); ends on the "Download complete" question.
     */
    public static Form download() throws Exception {
        command("Download");
        waitFor(DownloadForm.class);
        command("OK");
        return complete();
    }

    /** Answers the disclaimer of a first download and waits for the "Download complete" question. */
    public static Form complete() throws Exception {
        final Form[] done = new Form[1];
        await("Download complete", new Check() {
            public boolean ok() throws Exception {
                Displayable d = current();
                if (d instanceof LogScreen2) {
                    command("Yes");
                } else if (d instanceof Form && !(d instanceof DownloadForm)) {
                    done[0] = (Form) d;
                }
                return done[0] != null;
            }
        });
        return done[0];
    }

    /** After the app has exited (its Exit command): starts it again on the same records and card. */
    public static void restart() throws Exception {
        for (int i = 0; i < 100 && app() != null; i++) {
            Thread.sleep(100);
        }
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(true);
    }

    /** the running app, null once it has exited */
    public static Audible app() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m instanceof Audible ? (Audible) m : null;
    }

    /** the shown screen, once the screen changes already asked for have been made */
    public static Displayable current() throws InterruptedException {
        if (app() == null) {
            return null;
        }
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        Display display = Display.getDisplay(app());
        display.callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            for (long end = System.currentTimeMillis() + 60000; !ran[0] && app() != null
                    && System.currentTimeMillis() < end;) {
                done.wait(100);
            }
            if (!ran[0] && app() != null) {
                throw new AssertionError("the phone stopped answering: its event thread ran nothing for a minute");
            }
        }
        return display.getCurrent();
    }

    /** the first screen of that type shown within a minute */
    public static <T> T waitFor(final Class<T> type) throws Exception {
        final Displayable[] d = new Displayable[1];
        await("a " + type.getName() + " shown", () -> type.isInstance(d[0] = app() == null ? null : current()));
        return type.cast(d[0]);
    }

    /** Presses and releases a phone key: SOFT1 SOFT2 UP DOWN LEFT RIGHT SELECT 0-9 ASTERISK POUND. */
    public static void press(String name) throws InterruptedException {
        current();
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = button(name);
        input.buttonPressed(button, '\0');
        input.buttonReleased(button, '\0');
        current();
    }

    /** Gives the current screen's command of that label, through its soft key or the soft-key menu. */
    public static void command(String label) throws Exception {
        current();
        for (Enumeration e = DeviceFactory.getDevice().getSoftButtons().elements(); e.hasMoreElements();) {
            SoftButton b = (SoftButton) e.nextElement();
            if (b.getCommand() != null && label.equals(b.getCommand().getLabel())) {
                press(b.getName());
                return;
            }
        }
        String labels = labels();
        press(softKeyOf("Menu"));
        List menu = waitFor(List.class);
        for (int i = 0; i < menu.size(); i++) {
            if (label.equals(menu.getString(i))) {
                menu.setSelectedIndex(i, true);
                press("SELECT");
                return;
            }
        }
        throw new AssertionError("no command " + label + " in " + labels);
    }

    /** the labels of the current screen's commands */
    public static String labels() throws InterruptedException {
        return labels(current());
    }

    /** the labels of that screen's commands */
    public static String labels(Displayable d) {
        StringBuffer s = new StringBuffer();
        Vector commands = commands(d);
        for (int i = 0; i < commands.size(); i++) {
            s.append(i == 0 ? "" : ",").append(((Command) commands.elementAt(i)).getLabel());
        }
        return s.toString();
    }

    static Vector commands(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector) m.invoke(d);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String softKeyOf(String label) {
        for (Enumeration e = DeviceFactory.getDevice().getSoftButtons().elements(); e.hasMoreElements();) {
            SoftButton b = (SoftButton) e.nextElement();
            if (b.getCommand() != null && label.equals(b.getCommand().getLabel())) {
                return b.getName();
            }
        }
        throw new AssertionError("no soft key " + label);
    }

    private static J2SEButton button(String name) {
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getName().equals(name)) {
                return b;
            }
        }
        throw new AssertionError("no key " + name);
    }

    /** a field of the app or one of its objects, private ones too */
    public static Object get(Object target, String field) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }

    /** waits up to a minute for a condition */
    public static void await(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        try {
            while (!check.ok()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("a minute");
                }
                Thread.sleep(100);
            }
        } catch (AssertionError e) {
            throw new AssertionError("waited for " + what + ": " + e.getMessage());
        }
    }

    public interface Check {
        boolean ok() throws Exception;
    }
}
