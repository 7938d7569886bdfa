package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Graphics;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Downloads from the lists: a whole title to the memory card, a part to the phone, one cancelled; an issue to a root d:. */
public class DownloadTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** ms the slow link waits after each 4 KB of a download's answer */
    static volatile int pause;

    @AfterClass
    public static void stop() {
        Phone.stopServers();
    }

    @Test
    public void downloadWholePartAndCancel() throws Exception {
        slowLink();
        File card = new File(tmp.getRoot(), "phone/.microemulator/filesystem/e:");
        card.mkdirs();
        Phone.startInEnglish(tmp.getRoot());
        TrackListCanvas books = Phone.login("alice", "wonderland");

        // The Lighthouse Keeper, whole, to the memory card, into the folder the start-up import reads
        Phone.command("Download");
        saveTo("Memory card");
        Phone.command("OK");
        Phone.complete();
        Phone.command("No");
        assertEquals(books, Phone.waitFor(TrackListCanvas.class));
        assertTrue("Play, not Download, on the title just downloaded: " + Phone.labels(),
                Phone.labels().startsWith("Play,"));
        BookInfo keeper = books.getSelectedItem();
        assertTrue(new File(card, "music/audible/BK_SAMP_000101.aa").isFile());
        assertEquals("file:///e:/music/audible/BK_SAMP_000101.aa", keeper.genre);
        assertEquals(220, keeper.startTime / 1000);
        Phone.command("Details");
        assertTrue(drawn(Phone.waitFor(ProgramDetailsCanvas.class)::paint).contains("Memory card"));
        Phone.command("Back");

        // Night Train to Esk (9:20): its first five minutes to the phone memory
        Phone.waitFor(TrackListCanvas.class);
        for (int i = 0; i < 3; i++) {
            Phone.press("DOWN");
        }
        BookInfo train = books.getSelectedItem();
        assertEquals("BK_SAMP_000104", train.title);
        Phone.download();
        Phone.command("No");
        assertTrue(new File(Phone.music, "audible/BK_SAMP_000104.aa").isFile());
        assertEquals(300, train.startTime / 1000);

        // Tides of Brass, cancelled on a slow link
        Phone.press("UP");
        BookInfo tides = books.getSelectedItem();
        pause = 1000;
        Phone.command("Download");
        Phone.waitFor(DownloadForm.class);
        Phone.command("OK");
        final DownloadScreen progress = Phone.waitFor(DownloadScreen.class);
        Phone.await("Tides coming", () -> progress.activeDownload == tides && progress.downloadedBytes > 0);
        confirm("Cancel");
        Phone.waitFor(TrackListCanvas.class);
        Phone.await("the partial file deleted", () -> !new File(Phone.music, "audible/BK_SAMP_000102.aatmp").exists());
        assertFalse(new File(Phone.music, "audible/BK_SAMP_000102.aa").exists());
        pause = 0;
        assertEquals(0, tides.startTime);

        // On device: the two titles downloaded
        Phone.press("RIGHT");
        TrackListCanvas onDevice = Phone.waitFor(TrackListCanvas.class);
        assertTrue(onDevice != books);
        assertEquals(2, onDevice.items.size());
        assertTrue(onDevice.items.contains(keeper) && onDevice.items.contains(train));

        // Subscriptions: No after an issue's download goes back to the issues, with Play on it
        Phone.press("RIGHT");
        final TrackListCanvas subscriptions = Phone.waitFor(TrackListCanvas.class);
        Phone.command("Update list");
        Phone.synced(subscriptions);
        Phone.press("SELECT");
        Phone.await("the issues", () -> subscriptions.subMode);
        // to a root of another letter, d:, offered by its name
        File d = new File(card.getParentFile(), "d:");
        d.mkdirs();
        Category issue = subscriptions.getSelectedSubItem();
        // its first half already there from a download cut off: the rest is asked for and appended
        File half = new File(d, "music/audible/" + issue.productId + ".aatmp");
        half.getParentFile().mkdirs();
        Files.copy(new java.net.URL(issue.url).openStream(), half.toPath());
        byte[] whole = Files.readAllBytes(half.toPath());
        Files.write(half.toPath(), Arrays.copyOf(whole, whole.length / 2));
        Phone.command("Download");
        saveTo("d:/ (");
        Phone.command("OK");
        Phone.complete();
        Phone.command("No");
        assertEquals(subscriptions, Phone.waitFor(TrackListCanvas.class));
        assertTrue(Phone.labels().startsWith("Play,"));
        assertTrue(Arrays.equals(whole, Files.readAllBytes(new File(d, "music/audible/" + issue.productId + ".aa").toPath())));

        // the next issue, left half done at Exit: after a new start it goes on into the phone's folder (issue 28)
        Phone.press("DOWN");
        pause = 1000;
        Phone.command("Download");
        saveTo("Phone memory");
        Phone.command("OK");
        final DownloadScreen next = Phone.waitFor(DownloadScreen.class);
        Phone.await("the issue coming", () -> next.activeIssue != null && next.downloadedBytes > 0);
        Phone.command("Go to");
        Phone.waitFor(TextCanvas.class);
        Phone.press("SELECT"); // Library
        Phone.waitFor(TrackListCanvas.class);
        Phone.command("Exit");
        Phone.restart();
        Phone.await("the issue going on", () -> Phone.app() != null && Phone.get(Phone.app(), "downloadScreen") != null
                && ((DownloadScreen) Phone.get(Phone.app(), "downloadScreen")).activeIssue != null);
        Category resumed = ((DownloadScreen) Phone.get(Phone.app(), "downloadScreen")).activeIssue;
        assertEquals("file:///c:/music/audible/IS_MORN_080614.aa", resumed.path);
        pause = 0;
    }

    /** Picks the download form's destination that starts so. */
    static void saveTo(String start) throws Exception {
        pick((ChoiceGroup) Phone.get(Phone.waitFor(DownloadForm.class), "destinationGroup"), start);
    }

    /** Picks the destination of the list that starts so. */
    static void pick(ChoiceGroup to, String start) {
        int i = to.size() - 1;
        while (i >= 0 && !to.getString(i).startsWith(start)) {
            i--;
        }
        assertTrue(start + " in the destinations", i >= 0);
        to.setSelectedIndex(i, true);
    }

    /** Gives the command and Yes on the confirmation it opens. */
    static void confirm(String command) throws Exception {
        Phone.command(command);
        Phone.waitFor(Alert.class);
        Phone.command("Yes");
    }

    /** the strings the canvas draws */
    static String drawn(java.util.function.Consumer<Graphics> canvas) {
        final StringBuilder s = new StringBuilder();
        Graphics g = new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                s.append(java.util.Objects.requireNonNull(text)).append('\n'); // as MIDP's drawString: null throws
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public int getClipWidth() {
                return 240;
            }

            public int getClipHeight() {
                return 320;
            }

            public void setColor(int rgb) {
            }

            javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();

            public void setFont(javax.microedition.lcdui.Font font) {
                this.font = font;
            }

            public javax.microedition.lcdui.Font getFont() {
                return font;
            }

            public void drawRect(int x, int y, int w, int h) {
            }

            public void setClip(int x, int y, int w, int h) {
            }

            public void drawImage(javax.microedition.lcdui.Image img, int x, int y, int anchor) {
            }
        };
        canvas.accept(g);
        return s.toString();
    }

    /** An http proxy for the download host that passes each 4 KB of the answer on after `pause` ms. */
    static void slowLink() throws IOException {
        final ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final List<Proxy> viaProxy = Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()));
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return uri.getHost().startsWith("cdl.") ? viaProxy : Collections.singletonList(Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress at, IOException e) {
            }
        });
        Thread accept = new Thread(() -> {
            try {
                for (;;) {
                    Socket app = proxy.accept();
                    Socket server = new Socket(InetAddress.getLoopbackAddress(), 80);
                    pipe(app, server, false);
                    pipe(server, app, true);
                }
            } catch (IOException e) {
                // the test JVM ends
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private static void pipe(final Socket from, final Socket to, final boolean slow) {
        Thread t = new Thread(() -> {
            byte[] b = new byte[4096];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                for (int n; (n = in.read(b)) > 0;) {
                    out.write(b, 0, n);
                    Thread.sleep(slow ? pause : 0);
                }
                to.shutdownOutput();
            } catch (Exception e) {
                // closed by the other side
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
