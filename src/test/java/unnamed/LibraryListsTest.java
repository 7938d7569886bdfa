package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The library lists as alice walks them on one phone: the tabs and layouts, the title details, sort and filter
 * with the commands of the item selected after the refill, and Update list repeated with its status lines.
 */
public class LibraryListsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @AfterClass
    public static void stop() {
        Phone.stopServers();
    }

    @Test
    public void tabsDetailsSortFilterAndSync() throws Exception {
        Phone.startInEnglish(tmp.getRoot());
        final TrackListCanvas books = Phone.login("alice", "wonderland");
        assertEquals("Books", Phone.get(books, "m_title"));

        // job 4: the tabs as the left and right keys move between them, the 1- and 2-line layouts
        Phone.press("LEFT");
        final TrackListCanvas subs = (TrackListCanvas) Phone.current();
        assertEquals("Subscriptions", Phone.get(subs, "m_title"));
        Phone.press("LEFT");
        assertEquals("On device", Phone.get(Phone.current(), "m_title"));
        Phone.press("RIGHT");
        assertSame(subs, Phone.current());
        Phone.press("RIGHT");
        assertSame(books, Phone.current());
        Phone.press("1");
        assertEquals(2, books.layoutStyle);
        Phone.press("2");
        assertEquals(3, books.layoutStyle);

        // job 5: the details of a title not on the phone, description and cover from the stand-in
        Phone.press("DOWN");
        assertEquals("A Short History of Clocks", books.getSelectedItem().author);
        Phone.command("Details");
        ProgramDetailsCanvas details = Phone.waitFor(ProgramDetailsCanvas.class);
        assertTrue(String.join(" ", (String[]) Phone.get(details, "descriptionWords"))
                .startsWith("From water clocks to the railway timetable"));
        BufferedImage cover = ImageIO.read(new File("stubs/server/cover_000103.png"));
        assertEquals(cover.getWidth(), details.coverImage.getWidth());
        assertEquals(cover.getHeight(), details.coverImage.getHeight());
        Phone.command("Back");
        assertSame(books, Phone.current());

        // the subscriptions synced; after a sort the expired one selected has no Schedule (issue 13, step 1)
        Phone.press("LEFT");
        Phone.command("Update list");
        Phone.synced(subs);
        assertEquals(3, subs.items.size());
        assertTrue(Phone.labels().contains("Schedule"));
        Phone.command("Sort by");
        Phone.press("SELECT"); // Title
        assertSame(subs, Phone.current());
        assertEquals("Garden Hour", subs.getSelectedItem().author);
        assertFalse(Phone.labels(), Phone.labels().contains("Schedule"));
        // after Issues and Back a filter that leaves no subscription: an empty list, All brings them back (issue 18)
        Phone.command("Issues");
        Phone.command("Back");
        filter(2); // Heard
        assertEquals(null, subs.getSelectedItem());
        Phone.command("Issues");
        assertFalse(subs.subMode);
        filter(0);
        assertEquals("Garden Hour", subs.getSelectedItem().author);

        // a title on the phone; after a filter Play goes with the title selected
        Phone.press("RIGHT");
        Phone.press("UP");
        Phone.download();
        Phone.command("No");
        assertSame(books, Phone.current());
        Phone.command("Sort by");
        Phone.press("SELECT"); // Author: A Short History of Clocks first
        filter(3); // Archive: the title on the phone alone
        assertEquals("The Lighthouse Keeper", books.getSelectedItem().author);
        assertTrue(Phone.labels(), Phone.labels().contains("Play"));
        filter(2); // Heard: none yet, so Details and FIRE find no title (issue 23)
        Phone.command("Details");
        assertSame(books, Phone.current());
        Phone.press("SELECT");
        assertSame(books, Phone.current());
        filter(0);
        assertEquals("A Short History of Clocks", books.getSelectedItem().author);
        assertFalse(Phone.labels(), Phone.labels().contains("Play"));

        // Update list again and again: each time the status lines show from the first (issue 13, step 2)
        for (int sync = 2; sync <= 4; sync++) {
            Phone.command("Update list");
            boolean seen = false;
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
                String[] lines = books.textBuffer.toString().split("\n");
                int offset = Math.min(books.textScrollOffset, lines.length - 1);
                if (lines[0].length() > 0) {
                    seen = true;
                    assertEquals("sync " + sync, "Connecting...", lines[offset]);
                } else if (seen && !(Boolean) Phone.get(books, "m_textMode")) {
                    break;
                }
                Thread.sleep(1);
            }
            assertTrue("status lines of sync " + sync, seen);
            Phone.synced(books);
        }
    }

    /** Filter, then the entry at that place: 0 All, 1 New, 2 Heard, 3 Archive */
    private static void filter(int entry) throws Exception {
        Phone.command("Filter");
        for (int i = 0; i < entry; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
    }
}
