package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renvovia.Audible;

/**
 * The download scheduler: auto-refresh of the titles on the phone, a queued download and vacation mode. The
 * test gives the scheduler's ticks itself instead of the app's 15-second Timer.
 */
public class SchedulerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static DownloadScheduler scheduler;
    private static DownloadScreen downloads;

    @AfterClass
    public static void stop() {
        Phone.stopServers();
    }

    @Test
    public void autoRefreshQueueAndVacation() throws Exception {
        Phone.startInEnglish(tmp.getRoot());
        TrackListCanvas books = Phone.login("alice", "wonderland");
        final Audible app = Phone.app();
        scheduler = (DownloadScheduler) Phone.get(app, "downloadScheduler");
        scheduler.cancel();
        downloads = (DownloadScreen) Phone.get(app, "downloadScreen");
        final AudiblePlayerCanvas player = (AudiblePlayerCanvas) Phone.get(app, "bookView");

        // Tides of Brass downloaded and playing
        Phone.press("DOWN");
        Phone.press("DOWN");
        BookInfo tides = books.getSelectedItem();
        Phone.download();
        Phone.command("Yes");
        Phone.waitFor(AudiblePlayerCanvas.class);
        Phone.await("playing", () -> player.getSectionPosition() > 0);
        Phone.command("Library");
        assertSame(books, Phone.waitFor(TrackListCanvas.class));

        // auto-refresh on a title not on the phone: left out, the scheduler goes on
        Phone.press("DOWN");
        autoRefresh(true);
        tick();
        assertNull(downloads.activeDownload);

        // the title in the player, played into: its refresh is fetched as .aatmp2
        Phone.press("UP");
        autoRefresh(true);
        tick();
        assertSame(tides, downloads.activeDownload);
        final File refreshed = new File(Phone.music, "audible/BK_SAMP_000102.aatmp2");
        Phone.await("the refresh", () -> refreshed.isFile() && downloads.activeDownload == null);
        // swapped in as a played title's Yes does: its details read again (the last 15 s)
        assertTrue(app.refreshContent(tides, false));
        assertFalse(refreshed.exists());
        assertEquals(15, tides.startTime / 1000);
        // the same hour's refresh does not run again
        tick();
        assertNull(downloads.activeDownload);

        // deleted: its auto-refresh is off
        DownloadTest.confirm("Delete");
        Phone.waitFor(TrackListCanvas.class);
        assertFalse(new File(Phone.music, "audible/BK_SAMP_000102.aa").exists());
        assertFalse(autoRefresh(false).isAutoRefresh());

        // A Short History of Clocks queued for later: held in vacation mode, then downloaded
        Phone.press("UP");
        BookInfo clocks = books.getSelectedItem();
        Audible.onVacation = true;
        Phone.command("Download");
        Phone.waitFor(DownloadForm.class).setWhen(1);
        Phone.command("OK");
        Phone.waitFor(DownloadScreen.class);
        assertEquals(1, app.getQueuedDownloads().length);
        tick();
        assertEquals(1, app.getQueuedDownloads().length);
        assertNull(downloads.activeDownload);
        Audible.onVacation = false;
        tick();
        assertSame(clocks, downloads.activeDownload);
        assertEquals(0, app.getQueuedDownloads().length);
        Phone.complete();
        assertTrue(new File(Phone.music, "audible/BK_SAMP_000103.aa").isFile());
    }

    /** one run of the scheduler, as its Timer gives it */
    private static void tick() throws Exception {
        Phone.await("the downloader waiting", () -> !Phone.app().isReady());
        scheduler.run();
    }

    /**
     * Settings, Auto-refresh options of the selected title: on at this hour (on) or left as it is; back to the
     * list. Returns the options form.
     */
    private static BitrateCalculator autoRefresh(boolean on) throws Exception {
        Phone.command("Settings");
        ChoiceDialog settings = Phone.waitFor(ChoiceDialog.class);
        Phone.press("DOWN");
        assertEquals("Auto-refresh options", settings.getSelection());
        Phone.command("OK");
        BitrateCalculator options = Phone.waitFor(BitrateCalculator.class);
        if (on) {
            options.setAutoRefresh(true);
            options.setRefreshHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        }
        Phone.command(on ? "OK" : "Cancel");
        Phone.waitFor(ChoiceDialog.class);
        Phone.command("Cancel");
        Phone.waitFor(TrackListCanvas.class);
        return options;
    }
}
