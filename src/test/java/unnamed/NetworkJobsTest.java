package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.renvovia.Audible;

import server.StandInServer;

/**
 * The app's network jobs against the stand-in servers (stubs/server), on ports 80 and 443 (run as root), with
 * the host names of stubs/hosts. MicroEmulator runs without a window, as its Headless launcher sets it up
 * (J2SE device, in-memory record stores) plus its JSR-75 file system under a temporary folder; the app's
 * Connector calls then go to MicroEmulator's own http/https/file connections.
 */
public class NetworkJobsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static StandInServer server;
    private static File fsRoot;
    private static Audible app;

    @BeforeClass
    public static void start() throws Exception {
        server = Phone.startServers(tmp.getRoot());

        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return NetworkJobsTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        new Common(context).initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        fsRoot = tmp.newFolder("fs");
        new FileSystem().registerImplementation(Collections.singletonMap("fsRoot", fsRoot.getPath()));
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        app = new Audible();
        // what the app's startup sets up before these jobs run: the messages and the player screen
        MessageBundle strings = new MessageBundle();
        strings.loadMessages("240/messages_en.txt", "UTF-8");
        set(null, "strings", strings);
        set(app, "bookView", new AudiblePlayerCanvas(app));
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void signInStoresTheActivationAndRefusesAWrongPassword() throws Exception {
        Results r = new Results();
        ActivationManager account = new ActivationManager(r, r);
        account.login("alice", "wonderland");
        assertEquals(0, r.next());
        assertEquals("40117", account.groupId);
        assertTrue(ActivationManager.getStoredActivation().matches("0x[0-9a-f]{8}"));

        new ActivationManager(r, r).login("alice", "wonderlund"); // the first one's thread may still close its connection
        assertEquals(-1, r.next());
        assertTrue(r.log.toString().contains(Audible.localize("COMMS_ERROR_BAD_ACCOUNT_DETAILS")));
    }

    @Test
    public void librarySyncListsTheUsersTitles() throws Exception {
        Results r = new Results();
        LibraryDownloader loader = new LibraryDownloader(r, r);
        // the addresses the phone's requests go to: the password only over https
        List<URI> asked = new CopyOnWriteArrayList<URI>();
        CookieHandler.setDefault(new CookieHandler() {
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                asked.add(uri);
                return Collections.emptyMap();
            }

            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
        try {
            loader.syncLibrary("alice", "wonderland", 0);
            assertEquals(1, r.next());
        } finally {
            CookieHandler.setDefault(null);
        }
        assertTrue(asked.toString(), asked.contains(URI.create("https://soap.service.example/soap/servlet/rpcrouter")));
        assertFalse(asked.toString(), asked.contains(URI.create("http://soap.service.example/soap/servlet/rpcrouter")));
        assertEquals(4, loader.books.length);
        BookInfo book = loader.books[0];
        assertEquals("BK_SAMP_000101", book.title);
        assertEquals("The Lighthouse Keeper", book.author);
        assertEquals("Mara Quill", book.narrator);
        assertEquals("3/14/08", book.publisher);
        assertEquals(220000, book.durationMillis);
        assertEquals("mp332", book.language);

        loader.syncLibrary("alice", "wonderlund", 0);
        assertEquals(-2, r.next());
    }

    /** A feed address the phone can't open (feed: as some podcast pages give it) is a feed without issues. */
    @Test
    public void feedThatCannotBeOpenedGivesNoIssues() throws Exception {
        Results r = new Results();
        assertNull(new LibraryDownloader(r, r).fetchFeed("feed://www.bookservice.example/feeds/garden", new Subscription()));
    }

    /** Cancel while a cover that the server lacks is fetched: the listener hears of the cancel alone. */
    @Test
    public void cancelledCoverFetchReportsOnlyTheCancel() throws Exception {
        Results r = new Results();
        LibraryDownloader loader = new LibraryDownloader(r, r);
        loader.fetchImage("http://www.bookservice.example/images/cover_000100.png");
        loader.cancel();
        assertEquals(-11, r.next());
        assertNull(r.codes.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void brokenDownloadResumesWithRange() throws Exception {
        String url = "http://cdl.bookwave.example/cgi-bin/aw_assemble_title_dynamic.aa"
                + "?product_id=BK_SAMP_000102&user_id=alice&codec=mp332";
        byte[] whole = get(url);
        // what an interrupted run left behind
        File dir = new File(fsRoot, "c");
        dir.mkdir();
        OutputStream part = new FileOutputStream(new File(dir, "BK_SAMP_000102.aatmp"));
        part.write(whole, 0, 100000);
        part.close();

        Results r = new Results();
        DownloadScreen screen = new DownloadScreen(app);
        Downloader downloader = new Downloader(screen, app, r);
        downloader.setDaemon(true);
        downloader.status = 2;
        downloader.setUrl(url);
        downloader.setTarget("file:///c/BK_SAMP_000102.aa", true);
        downloader.start();
        while (!downloader.waiting) {
            Thread.sleep(10);
        }
        downloader.beginDownload();
        assertEquals(2, r.next());
        assertEquals(whole.length, screen.totalBytes);
        assertArrayEquals(whole, Files.readAllBytes(new File(dir, "BK_SAMP_000102.aa").toPath()));
        assertFalse(new File(dir, "BK_SAMP_000102.aatmp").exists());
    }

    /** Result codes and log lines of a job. */
    private static final class Results implements ProgressListener, Logger {
        private final BlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();
        final StringBuffer log = new StringBuffer();

        public void handleEvent(int code) {
            codes.add(code);
        }

        public void log(String s) {
            log.append(s).append('\n');
        }

        public void clear() {
        }

        int next() throws InterruptedException {
            Integer code = codes.poll(30, TimeUnit.SECONDS);
            assertNotNull("no result", code);
            return code;
        }
    }

    private static byte[] get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void set(Object target, String field, Object value) throws Exception {
        Field f = Audible.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
