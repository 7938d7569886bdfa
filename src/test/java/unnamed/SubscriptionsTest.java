package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Free listen and subscriptions on one phone: free listen while nobody is logged in, then alice's
 * subscriptions, their issues and schedules. The methods go on from each other's state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SubscriptionsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TrackListCanvas subs;

    @AfterClass
    public static void stop() {
        Phone.stopServers();
    }

    /** Job 14: the channel's programs listed, one downloaded, played and added to the subscriptions. */
    @Test
    public void a_freeListen() throws Exception {
        Phone.start(tmp.getRoot(), "welcome: false");
        Phone.english();
        Phone.waitFor(LogScreen2.class);
        Phone.command("Yes");
        assertEquals("[Free Stories]", Phone.waitFor(EpisodeList.class).lines.toString());
        Phone.command("OK");
        LogScreen2 done = Phone.waitFor(LogScreen2.class);
        Phone.await("the program downloaded", () -> Phone.labels().equals("Yes,No"));
        assertTrue(done.welcomeText, done.welcomeText.startsWith("Downloaded: Free Story: The Brass Key."));
        Phone.command("Yes");
        assertTrue(Phone.waitFor(Alert.class).getString().contains("Free Stories has been added"));
        Phone.command("Yes");
        AudiblePlayerCanvas player = Phone.waitFor(AudiblePlayerCanvas.class);
        assertEquals("Free Story: The Brass Key", player.listeningItem.title);
        Phone.await("playing", () -> Phone.labels().contains("Pause"));
        subs = (TrackListCanvas) Phone.get(Phone.app(), "subscriptionList");
        assertEquals("Free Stories", ((Subscription) subs.items.elementAt(0)).author);
        assertEquals("Free Stories", stored(null)[0].author);
        assertTrue(Phone.labels(subs), Phone.labels(subs).contains("Issues"));
    }

    /** Step 5: Cancel while the program list is made stays on the player. */
    @Test
    public void b_freeListenCancelled() throws Exception {
        Phone.command("Free Listen");
        LogScreen2 fetching = Phone.waitFor(LogScreen2.class);
        Phone.command("Yes");
        Phone.await("the programs fetched", () -> Phone.get(fetching, "logBuffer").toString().contains("Updating"));
        Phone.command("Cancel");
        Object loader = Phone.get(Phone.app(), "dataLoader");
        Phone.await("the fetch to end", () -> !(Boolean) Phone.get(loader, "cancelled"));
        assertTrue(Phone.current() instanceof AudiblePlayerCanvas);
    }

    /** Step 6: Cancel on the login form while nobody is logged in keeps each stored subscription once. */
    @Test
    public void c_loginCancelled() throws Exception {
        Phone.command("Library");
        for (int i = 0; i < 3 && (Integer) Phone.get(Phone.app(), "mode") != 1; i++) {
            Phone.press("RIGHT");
        }
        Phone.command("Update list");
        Phone.waitFor(LoginForm.class);
        Phone.command("Cancel");
        Phone.waitFor(TrackListCanvas.class);
        assertEquals(1, subs.items.size());
        assertEquals(1, stored(null).length);
    }

    /**
     * Job 13: alice's subscriptions, the issues of one, its schedule (the form with the subscription's own
     * ticks, a root d: among its destinations) and an issue downloaded and played; the expired one without
     * Schedule.
     */
    @Test
    public void d_subscriptions() throws Exception {
        Phone.login("alice", "wonderland");
        Phone.press("LEFT");
        assertEquals(subs, Phone.current());
        assertEquals(0, subs.items.size()); // alice's own, none stored yet
        update();
        assertEquals(3, subs.items.size());
        select("Garden Hour");
        assertFalse(Phone.labels().contains("Schedule"));
        select("Morning Brief");
        Phone.command("Issues");
        assertTrue(subs.subMode);
        assertEquals("Morning Brief, June 15", subs.getSelectedSubItem().title);
        Phone.command("Back");
        assertFalse(subs.subMode);

        ScheduleForm form = schedule("Morning Brief");
        assertFalse(form.isAutoDownload() || form.isDownloadNow());
        form.autoDownloadGroup.setSelectedIndex(0, true);
        form.downloadNowGroup.setSelectedIndex(0, true);
        Phone.command("OK");
        Phone.await("the issue downloaded", () -> {
            Displayable d = Phone.current();
            if (d instanceof LogScreen2) {
                Phone.command("Yes");
            }
            return d instanceof Form && !(d instanceof ScheduleForm);
        });
        assertTrue(((StringItem) ((Form) Phone.current()).get(0)).getText().contains("Morning Brief, June 15"));
        Phone.command("Yes");
        AudiblePlayerCanvas player = Phone.waitFor(AudiblePlayerCanvas.class);
        assertEquals("Morning Brief, June 15", player.listeningItem.title);
        Phone.await("playing", () -> Phone.labels().contains("Pause"));

        Phone.command("Library");
        new File(Phone.home, ".microemulator/filesystem/d:").mkdirs();
        form = schedule("Science Weekly");
        assertFalse(form.isAutoDownload() || form.isDownloadNow());
        DownloadTest.pick(form.destinationGroup, "d:/ ("); // a root of another letter offered by its name
        assertEquals("d:/", form.getDestination());
        Phone.command("Cancel");
        form = schedule("Morning Brief");
        assertTrue(form.isAutoDownload());
        assertFalse(form.isDownloadNow());
        Phone.command("Cancel");
    }

    /**
     * Steps 3 and 4: Update list on the Subscriptions tab keeps the schedule and the downloaded issue in the
     * record store, and from the Issues sub-list comes back to the subscriptions' commands.
     */
    @Test
    public void e_updateList() throws Exception {
        Phone.waitFor(TrackListCanvas.class);
        update();
        Subscription morning = Arrays.stream(stored("alice")).filter(s -> s.author.equals("Morning Brief")).findFirst().get();
        assertTrue(morning.autoDownload);
        assertTrue(morning.issues[0].title + " downloaded", morning.issues[0].downloaded);
        select("Morning Brief");
        Phone.command("Issues");
        assertTrue(subs.subMode);
        update();
        assertFalse(subs.subMode);
        assertFalse(Phone.labels(), Phone.labels().contains("Play"));
    }

    /**
     * Download now on a subscription while an issue of another one is coming: its next issue is queued, and the
     * downloaded issue that its feed no longer lists is kept (issue 28).
     */
    @Test
    public void f_downloadNowWhileBusy() throws Exception {
        DownloadTest.slowLink();
        DownloadTest.pause = 1000;
        ScheduleForm form = schedule("Science Weekly");
        form.downloadNowGroup.setSelectedIndex(0, true);
        Phone.command("OK");
        DownloadScreen progress = (DownloadScreen) Phone.get(Phone.app(), "downloadScreen");
        Phone.await("the Science Weekly issue coming",
                () -> progress.activeIssue != null && progress.downloadedBytes > 0);
        Phone.command("Go to");
        Phone.waitFor(TextCanvas.class);
        Phone.press("SELECT"); // Library

        // the morning feed no longer lists the June 15 issue downloaded in d_subscriptions
        Object feed = ((java.util.Map) Phone.get(Phone.get(Phone.class, "server"), "feeds")).get("morning");
        java.lang.reflect.Field issues = feed.getClass().getDeclaredField("issues");
        issues.setAccessible(true);
        issues.set(feed, new String[] { "IS_MORN_080614" });
        form = schedule("Morning Brief");
        form.keepIssuesGroup.setSelectedIndex(1, true);
        form.downloadNowGroup.setSelectedIndex(0, true);
        Phone.command("OK");
        Phone.await("an issue queued", () -> Phone.app().getQueuedDownloads().length == 1);
        assertEquals("Morning Brief, June 14", Phone.app().getQueuedDownloads()[0].section.title);
        Subscription morning = Arrays.stream(stored("alice")).filter(s -> s.author.equals("Morning Brief")).findFirst().get();
        assertTrue("June 15 kept",
                Arrays.stream(morning.issues).anyMatch(c -> c.downloaded && c.title.equals("Morning Brief, June 15")));
        DownloadTest.pause = 0;
    }

    private static Subscription[] stored(String user) throws Exception {
        return ((ContentStore) Phone.get(Phone.app(), "contentStore")).getSubscriptions(user);
    }

    /** Moves the Subscriptions tab's selection to that subscription with the keys. */
    private static void select(String name) throws Exception {
        for (int i = 0; i < 5 && !((Subscription) subs.getSelectedItem()).author.equals(name); i++) {
            Phone.press("DOWN");
        }
        assertEquals(name, ((Subscription) subs.getSelectedItem()).author);
    }

    private static ScheduleForm schedule(String name) throws Exception {
        Phone.waitFor(TrackListCanvas.class);
        select(name);
        Phone.command("Schedule");
        return Phone.waitFor(ScheduleForm.class);
    }

    private static void update() throws Exception {
        Phone.command("Update list");
        Phone.synced(subs);
    }
}
