package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStoreFullException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;

public class ContentStoreTest {

    @BeforeClass
    public static void memoryRecordStores() {
        Emulator.install();
    }

    @Test
    public void libraryRecordComesBackWithItsTitlesPositionsAndFlags() {
        BookInfo book = new BookInfo();
        book.title = "BK_0001";
        book.author = "The Long Road";
        book.narrator = "A. Writer";
        book.publisher = "01-05-2008";
        book.durationMillis = 7200000L;
        book.startTime = 600000L;
        book.endTime = 300000L;
        book.position = 123456L;
        book.fileSize = 60000L;
        book.genre = "file:///c:/music/audible/BK_0001.aa";
        book.language = "mp332";
        book.trackCount = 6;
        book.currentTrack = 2;
        book.isPurchased = true;
        book.isDownloaded = true;
        book.isSample = false;
        new ContentStore(null).saveLibraryContent(new BookInfo[] { book }, "alice");

        BookInfo[] loaded = new ContentStore(null).getLibraryContent("alice");
        assertEquals(1, loaded.length);
        BookInfo back = loaded[0];
        assertEquals("BK_0001", back.title);
        assertEquals("The Long Road", back.author);
        assertEquals("A. Writer", back.narrator);
        assertEquals("01-05-2008", back.publisher);
        assertEquals(7200000L, back.durationMillis);
        assertEquals(600000L, back.startTime);
        assertEquals(300000L, back.endTime);
        assertEquals(123456L, back.position);
        assertEquals(60000L, back.fileSize);
        assertEquals(book.genre, back.genre);
        assertEquals("mp332", back.language);
        assertEquals(6, back.trackCount);
        assertEquals(2, back.currentTrack);
        assertTrue(back.isPurchased);
        assertTrue(back.isDownloaded);
        assertFalse(back.isSample);
    }

    @Test
    public void subscriptionRecordComesBackWithItsIssues() {
        Subscription sub = new Subscription();
        sub.author = "Morning News";
        sub.title = "SUB_01";
        sub.feedUrl = "http://download.service.example/rss/news.xml";
        sub.publisher = "Fri, 12 Dec 2008";
        sub.lastCheckTime = 1229000000000L;
        sub.maxIssues = 3;
        sub.enabled = true;
        sub.autoDownload = true;
        Category issue = new Category();
        issue.key = "news-42";
        issue.title = "Issue 42";
        issue.description = "The news";
        issue.releaseDate = "Thu, 11 Dec 2008";
        issue.productId = "NEWS_42";
        issue.path = "file:///c:/music/audible/NEWS_42.aa";
        issue.duration = 95;
        issue.downloaded = true;
        sub.issues = new Category[] { issue };
        new ContentStore(null).saveSubscriptions(new Subscription[] { sub }, "alice");

        Subscription[] loaded = new ContentStore(null).getSubscriptions("alice");
        assertEquals(1, loaded.length);
        Subscription back = loaded[0];
        assertEquals("Morning News", back.author);
        assertEquals(sub.feedUrl, back.feedUrl);
        assertEquals(1229000000000L, back.lastCheckTime);
        assertEquals(3, back.maxIssues);
        assertTrue(back.enabled);
        assertTrue(back.autoDownload);
        assertEquals(1, back.issues.length);
        Category i = back.issues[0];
        assertEquals("news-42", i.key);
        assertEquals("Issue 42", i.title);
        assertEquals("NEWS_42", i.productId);
        assertEquals(issue.path, i.path);
        assertEquals(95, i.duration);
        assertEquals("00:01:35", i.durationText);
        assertTrue(i.downloaded);
        assertFalse(i.played);
    }

    /** the settings of a first start, before a language is chosen, saved as the app's saveSettings saves them */
    @Test
    public void settingsWithoutLanguageAreSavedAndComeBack() {
        TrackInfo settings = new TrackInfo();
        settings.title = "aud_free";
        settings.height = 15;
        new SettingsStore().saveSettings(settings);
        SettingsStore.setLanguage(settings.language);
        SettingsStore.setLastUser(settings.title);
        TrackInfo back = new SettingsStore().loadSettings();
        assertEquals(15, back.height);
        assertNull(back.language);
        assertNull(SettingsStore.getLanguage());
    }

    /** a phone whose storage is full, so that the bookmarks' record store can't be opened, lists no bookmarks */
    @Test
    public void bookmarksOfAFullStorageAreNone() {
        MicroEmulator phone = MIDletBridge.getMicroEmulator();
        RecordStoreManager full = (RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { RecordStoreManager.class }, (p, m, a) -> {
                    throw new RecordStoreFullException();
                });
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MicroEmulator.class },
                (p, m, a) -> m.getName().equals("getRecordStoreManager") ? full : m.invoke(phone, a)));
        try {
            assertEquals(0, ContentStore.readBookmarks("alice").length);
        } finally {
            MIDletBridge.setMicroEmulator(phone);
        }
    }

    @Test
    public void librarySortsByAuthorTitleAndPurchaseDateAndFiltersWhatIsOnDevice() {
        BookInfo a = book("Zoe Park", "Apples", "3/14/08", 0L);
        BookInfo b = book("Adam Bell", "Zebras", "11/2/07", 5000L);
        BookInfo c = book("Mara Quill", "Moths", "1/20/08", 0L);
        assertEquals(b, ContentStore.sortLibraryContent(new BookInfo[] { a, b, c }, 5)[0]);
        assertEquals(a, ContentStore.sortLibraryContent(new BookInfo[] { b, c, a }, 6)[0]);
        BookInfo[] newest = ContentStore.sortLibraryContent(new BookInfo[] { b, c, a }, 8);
        assertEquals(a, newest[0]);
        assertEquals(b, newest[2]);
        BookInfo[] onDevice = ContentStore.filterLibraryContent(new BookInfo[] { a, b, c }, 4);
        assertEquals(1, onDevice.length);
        assertEquals(b, onDevice[0]);
    }

    private static BookInfo book(String author, String title, String purchased, long playable) {
        BookInfo book = new BookInfo();
        book.narrator = author;
        book.author = title;
        book.publisher = purchased;
        book.startTime = playable;
        return book;
    }
}
