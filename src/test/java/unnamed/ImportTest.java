package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renvovia.Audible;

import server.AaWriter;

/** The .aa files the start finds in the card roots' music/audible folders, with no records of them. */
public class ImportTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @AfterClass
    public static void stop() {
        Phone.stopServers();
    }

    @Test
    public void titlesOnTheCardAreListedAtStart() throws Exception {
        File roots = new File(tmp.getRoot(), "phone/.microemulator/filesystem");
        File phone = new File(roots, "c:/music/audible");
        File card = new File(roots, "e:/music/audible");
        phone.mkdirs();
        card.mkdirs();
        byte[] mp3 = Files.readAllBytes(new File("stubs/sample.mp3").toPath());
        AaWriter book = new AaWriter(mp3, new int[] { 3, 4 });
        book.title = "A Short History of Clocks";
        book.productId = "BK_SAMP_000103";
        book.author = null; // a header with no author
        Files.write(new File(card, "BK_SAMP_000103.aa").toPath(), book.write("0x000000", 0, 7));
        AaWriter issue = new AaWriter(mp3, new int[] { 5 });
        issue.title = "Morning Brief, June 14";
        issue.productId = "IS_MORN_080614";
        issue.parentId = "morning";
        Files.write(new File(phone, "IS_MORN_080614.aa").toPath(), issue.write("0x000000", 0, 5));
        Files.write(new File(phone, "BK_BROKEN.aa").toPath(), "not an audio file".getBytes());
        Files.write(new File(phone, "BK_SAMP_000101.txt").toPath(), book.write("0x000000", 0, 7));

        Phone.startInEnglish(tmp.getRoot());
        Phone.command("Library");

        // On device: the book from the card and the issue from the phone; the broken and the .txt file left out
        final TrackListCanvas onDevice = Phone.waitFor(TrackListCanvas.class);
        assertEquals(2, onDevice.items.size());
        BookInfo clocks = onDevice.findItemByKey("BK_SAMP_000103");
        assertEquals("A Short History of Clocks", clocks.author);
        assertEquals("file:///e:/music/audible/BK_SAMP_000103.aa", clocks.genre);
        assertEquals(7, clocks.startTime / 1000);
        assertNotNull(onDevice.findItemByKey("IS_MORN_080614"));
        assertTrue(Phone.labels().startsWith("Play,"));
        // Books: the book only
        Phone.press("LEFT");
        Phone.await("the Books list", () -> Phone.current() != onDevice);
        TrackListCanvas books = (TrackListCanvas) Phone.current();
        assertEquals(1, books.items.size());
        assertSame(clocks, books.getItems()[0]);
        // its row with its length, though it has no author (issue 28)
        assertTrue(DownloadTest.drawn(books::paint).contains(Audible.formatShortTime(7)));

        // Cancel on the login form, twice: On device lists its two titles once (issue 20, step 3)
        for (int i = 0; i < 2; i++) {
            Phone.command("Update list");
            Phone.waitFor(LoginForm.class);
            Phone.command("Cancel");
            Phone.waitFor(TrackListCanvas.class);
        }
        assertEquals(2, onDevice.items.size());

        // signed in, with alice's subscriptions: the issue played from On device, then the book, keeps
        // the issue out of the books library (issue 19, step 2)
        Phone.login("alice", "wonderland");
        Phone.press("LEFT");
        Phone.command("Update list");
        Phone.synced((TrackListCanvas) Phone.current());
        Phone.press("LEFT");
        play(onDevice, "IS_MORN_080614");
        play(onDevice, "BK_SAMP_000103");
        // the player draws its place lines for a book with no author (issue 28)
        AudiblePlayerCanvas player = (AudiblePlayerCanvas) Phone.get(Phone.app(), "bookView");
        Phone.await("the place lines drawn", () -> DownloadTest.drawn(player::paint).contains("On device: "));
        ContentStore store = (ContentStore) Phone.get(Phone.app(), "contentStore");
        for (BookInfo b : store.getLibraryContent("alice")) {
            assertFalse(b.title.startsWith("IS_"));
        }
        // but with its subscription, the file with it, for the start to open it again
        assertTrue(Arrays.stream(store.getSubscriptions("alice")).flatMap(s -> Arrays.stream(s.issues)).anyMatch(
                c -> c.downloaded && c.path.equals("file:///c:/music/audible/IS_MORN_080614.aa")));

        // the book deleted from On device is off the phone in Books too (issue 19, step 1)
        DownloadTest.confirm("Delete");
        Phone.waitFor(TrackListCanvas.class);
        assertFalse(new File(card, "BK_SAMP_000103.aa").exists());
        assertEquals(0, books.findItemByKey("BK_SAMP_000103").startTime);
    }

    /** Plays the title of that key from the list and goes back to the list */
    private static void play(TrackListCanvas list, String key) throws Exception {
        for (int i = 0; i < 3 && !list.getSelectedItem().title.equals(key); i++) {
            Phone.press("DOWN");
        }
        Phone.command("Play");
        Phone.waitFor(AudiblePlayerCanvas.class);
        Phone.command("Library");
        Phone.waitFor(TrackListCanvas.class);
    }
}
