package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 9 and 10: play and pause, the player keys and the NAVIGATION chooser, next/previous title, a title
 * heard to its end played again from the list, and the titles' places kept over Exit and a new start.
 */
public class PlayerKeysResumeTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static AudiblePlayerCanvas player;

    @AfterClass
    public static void stopServers() {
        Phone.stopServers();
    }

    private static PlaybackController controller() throws Exception {
        return (PlaybackController) Phone.get(player, "controller");
    }

    private static long place() throws Exception {
        return controller().getPositionMillis();
    }

    private static int section() throws Exception {
        return (Integer) Phone.get(player, "sectionIndex");
    }

    private static String playing() throws Exception {
        return player.book == null ? null : player.book.title;
    }

    /** the player takes keys again: no title opening, no sound loading */
    private static void ready() throws Exception {
        Phone.await("the player ready",
                () -> !(Boolean) Phone.get(player, "buffering") && !(Boolean) Phone.get(player, "opening"));
    }

    /** the soft key of play/pause */
    private static void softKey(String label) throws Exception {
        Phone.await("the soft key " + label, () -> Phone.labels().contains("," + label + ","));
    }

    @Test
    public void keysChooserAndPlacesOverARestart() throws Exception {
        Phone.startInEnglish(tmp.getRoot());
        Phone.login("alice", "wonderland");
        Phone.download(); // The Lighthouse Keeper, BK_SAMP_000101: 70, 85, 65 s
        Phone.command("No");
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.download(); // Tides of Brass, BK_SAMP_000102: 95, 110 s
        Phone.command("Yes");
        player = Phone.waitFor(AudiblePlayerCanvas.class);
        assertEquals("BK_SAMP_000102", playing());
        Phone.await("two seconds played", () -> controller().getState() == 1 && place() > 2000);
        softKey("Pause");

        // jump back (30 s) to the start: the sound and the soft key go on as they were
        Phone.press("1");
        Phone.await("jumped back", () -> place() < 1500);
        softKey("Pause");
        Phone.await("playing on", () -> controller().getState() == 1 && place() > 500);
        // the place keeps up with the time played over the engine's next buffer (about 20 s each)
        long from = place(), at = System.currentTimeMillis();
        Phone.await("a buffer further", () -> place() > from + 22000);
        assertEquals(System.currentTimeMillis() - at, place() - from, 700);

        int volume = controller().getVolumeLevel();
        Phone.press("8");
        Phone.await("softer", () -> controller().getVolumeLevel() < volume);
        Phone.press("2");
        Phone.await("louder", () -> controller().getVolumeLevel() == volume);

        ready();
        Phone.press("9");
        Phone.await("the next section", () -> section() == 2);
        ready();
        Phone.press("7");
        Phone.await("the section before", () -> section() == 1);

        ready();
        Phone.command("Navigation");
        ChoiceDialog chooser = Phone.waitFor(ChoiceDialog.class);
        assertEquals(8, chooser.getLineCount());
        for (int i = 0; i < 5; i++) {
            Phone.press("DOWN");
        }
        assertEquals("Next section", chooser.getSelection());
        Phone.command("OK");
        Phone.waitFor(AudiblePlayerCanvas.class);
        Phone.await("the next section from the chooser", () -> section() == 2);

        // the sound reaches the end (the engine's call): heard to its end; Play on the list starts it again
        ready();
        Object opened = Phone.get(player, "bookInfo");
        player.onPlaybackFinished(); // opens the title again on a thread of its own
        Phone.await("heard to the end", () -> player.book.isDownloaded && controller().getState() != 1
                && Phone.get(player, "bookInfo") != opened);
        ready();
        Phone.command("Library");
        Phone.command("Play");
        Phone.waitFor(AudiblePlayerCanvas.class);
        Phone.await("played again", () -> controller().getState() == 1);

        ready();
        Phone.press("POUND"); // Night Train to Esk is not on the phone
        Phone.await("the next title", () -> "BK_SAMP_000101".equals(playing()));
        ready();
        Phone.press("ASTERISK");
        Phone.await("the title before", () -> "BK_SAMP_000102".equals(playing()));
        ready();
        Phone.press("POUND");
        Phone.await("the next title", () -> "BK_SAMP_000101".equals(playing()));
        ready();
        Phone.press("5");
        Phone.await("The Lighthouse Keeper played", () -> place() > 2000);
        // the titles left with # and * leave no update thread behind (issue 28)
        Phone.await("one update thread", () -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("$UpdateThread")).count() == 1);

        // Tides of Brass from the list: the place in The Lighthouse Keeper is kept
        Phone.command("Library");
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.command("Play");
        Phone.waitFor(AudiblePlayerCanvas.class);
        Phone.await("Tides of Brass played", () -> "BK_SAMP_000102".equals(playing()) && place() > 1000);
        Phone.press("5");
        softKey("Play");
        long paused = place();
        Phone.command("Exit");

        Phone.restart();
        player = Phone.waitFor(AudiblePlayerCanvas.class);
        Phone.await("the last title back, opened", () -> "BK_SAMP_000102".equals(playing())
                && Phone.get(player, "bookInfo") != null);
        ready();
        assertEquals(paused, place(), 1500);
        TrackListCanvas books = (TrackListCanvas) Phone.get(Phone.app(), "booksList");
        assertTrue(books.findItemByKey("BK_SAMP_000101").position > 1000);
        Phone.press("5");
        softKey("Pause");
        Phone.await("resumed", () -> place() > paused + 1000);
        Phone.press("5");
        softKey("Play");
        ready();
        Phone.press("POUND");
        Phone.await("the title after the restored one", () -> "BK_SAMP_000101".equals(playing()));
        // the place of the title left with # is kept over Exit and a new start (issue 23)
        long left = books.findItemByKey("BK_SAMP_000102").position;
        ready();
        Phone.command("Exit");
        Phone.restart();
        Phone.waitFor(AudiblePlayerCanvas.class);
        books = (TrackListCanvas) Phone.get(Phone.app(), "booksList");
        assertEquals(left, books.findItemByKey("BK_SAMP_000102").position);
    }
}
