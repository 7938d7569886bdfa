package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * One phone from its first start: the language chooser, the welcome and the disclaimer before the first
 * download, Go to, exit and restart, and the activation file on the card read at a start. The methods go on
 * from each other's state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndRestartTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** the title, its shown position and the activation code at the last exit */
    private static String title;
    private static long position;
    private static String aliceActivation;

    @AfterClass
    public static void stop() {
        Phone.stopServers();
    }

    @Test
    public void a_welcomeThenDisclaimerBeforeTheFirstDownload() throws Exception {
        Phone.start(tmp.getRoot(), "welcome: true");
        TextCanvas chooser = Phone.waitFor(TextCanvas.class);
        assertEquals("[English, Français, Deutsch, Italiano, Español]", chooser.lines.toString());
        Phone.press("SELECT");
        LogScreen2 welcome = Phone.waitFor(LogScreen2.class);
        assertEquals("Welcome", welcome.title);
        assertTrue(welcome.welcomeText, welcome.welcomeText.startsWith("Welcome to AudibleAir"));
        Phone.press("SELECT");
        Phone.await("the free-listen question", () -> welcome.welcomeText.startsWith("Listen to free programs"));
        assertEquals("No,Yes", sorted(Phone.labels()));
        Phone.command("No");
        Phone.waitFor(AudiblePlayerCanvas.class);

        Phone.login("alice", "wonderland");
        Phone.command("Download");
        Phone.waitFor(DownloadForm.class);
        Phone.command("OK");
        LogScreen2 disclaimer = Phone.waitFor(LogScreen2.class);
        assertEquals("Disclaimer", disclaimer.title);
        Phone.command("No");
        Phone.waitFor(DownloadForm.class);
        Thread.sleep(1000);
        assertEquals(0, files(Phone.music));

        Phone.command("OK");
        Phone.waitFor(LogScreen2.class);
        Phone.command("Yes");
        Phone.await("the download complete", () -> Phone.current() instanceof Form
                && !(Phone.current() instanceof DownloadForm));
        Form done = (Form) Phone.current();
        assertTrue(((StringItem) done.get(0)).getText().startsWith("Download complete"));
        assertTrue(new File(Phone.music, "audible/BK_SAMP_000101.aa").length() > 0);
        // the disclaimer comes only before the first download
        assertFalse((Boolean) Phone.get(Phone.app(), "confirmNeeded"));
        Phone.command("Yes");
        AudiblePlayerCanvas player = Phone.waitFor(AudiblePlayerCanvas.class);
        Phone.await("playing", () -> (Long) Phone.get(player, "position") > 2000);
    }

    @Test
    public void b_goToLeadsToItsScreens() throws Exception {
        Phone.command("Library");
        TrackListCanvas books = Phone.waitFor(TrackListCanvas.class);
        ChoiceDialog goTo = goTo();
        assertEquals("[My Library, Audible Player, Downloads]", goTo.lines.toString());
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("SELECT");
        Phone.waitFor(DownloadScreen.class);

        goTo();
        Phone.press("SELECT");
        assertSame(books, Phone.waitFor(TrackListCanvas.class));

        goTo();
        Phone.press("DOWN");
        Phone.press("SELECT");
        Phone.waitFor(AudiblePlayerCanvas.class);
    }

    @Test
    public void c_exitThenRestartRestoresUserTitleAndPosition() throws Exception {
        AudiblePlayerCanvas player = Phone.waitFor(AudiblePlayerCanvas.class);
        Phone.command("Pause");
        Phone.await("paused", () -> Phone.labels().contains("Play"));
        title = player.book.title;
        position = (Long) Phone.get(player, "position");
        aliceActivation = ActivationManager.getStoredActivation();

        exitAndRestart();
        AudiblePlayerCanvas again = Phone.waitFor(AudiblePlayerCanvas.class);
        assertNotNull(again.book);
        assertEquals(title, again.book.title);
        Phone.await("the position of the exit", () -> (Long) Phone.get(again, "position") / 1000 == position / 1000);
        assertEquals("alice", user());
        assertTrue(Phone.labels().contains("Play"));
    }

    @Test
    public void d_activationFileOnTheCard() throws Exception {
        String[] lines = new Scanner(new URL("http://www.bookservice.example/player/activate?user=bob&password=builder")
                .openStream(), "UTF-8").useDelimiter("\\A").next().split("\n");
        assertEquals("OK", lines[0]);
        StringBuilder block = new StringBuilder();
        for (int i = 1; i <= 8; i++) {
            block.append(lines[i]).append("\r\n");
        }
        String bobActivation = lines[1].substring(0, 10);
        File dat = new File(Phone.music, "audible/bob.dat");

        // a damaged file (the last line's check digits): refused, deleted, the user and activation kept
        write(dat, block.toString().replace(lines[8], lines[8].substring(0, 62) + "00000000"));
        exitAndRestart();
        AudiblePlayerCanvas kept = Phone.waitFor(AudiblePlayerCanvas.class);
        assertFalse(dat.exists());
        assertEquals("alice", user());
        assertEquals(aliceActivation, ActivationManager.getStoredActivation());
        assertEquals(title, kept.book.title);
        Phone.command("Library");
        Phone.press("LEFT");
        Phone.command("Update list");
        Phone.synced((TrackListCanvas) Phone.current());

        write(dat, block.toString());
        exitAndRestart();
        AudiblePlayerCanvas player = Phone.waitFor(AudiblePlayerCanvas.class);
        assertFalse(dat.exists());
        assertEquals("bob", user());
        assertEquals(bobActivation, ActivationManager.getStoredActivation());
        assertEquals("bob", new String(RecordStoreHelper.readRecord("LASTUSER"), "UTF-8"));
        assertEquals("bob", Phone.get(Phone.get(player, "controller"), "accountName"));
        assertNull(player.book);
        assertEquals(0, ((TrackListCanvas) Phone.get(Phone.app(), "subscriptionList")).items.size()); // not alice's
    }

    private static ChoiceDialog goTo() throws Exception {
        Phone.command("Go to");
        return Phone.waitFor(ChoiceDialog.class);
    }

    private static void exitAndRestart() throws Exception {
        Phone.command("Exit");
        Phone.await("the exit", () -> Phone.app() == null);
        Phone.restart();
    }

    private static String user() throws Exception {
        return (String) Phone.get(Phone.get(Phone.app(), "userSettings"), "title");
    }

    private static int files(File dir) {
        int n = 0;
        for (File f : dir.listFiles()) {
            n += f.isDirectory() ? files(f) : 1;
        }
        return n;
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("US-ASCII"));
        out.close();
    }

    private static String sorted(String labels) {
        String[] s = labels.split(",");
        Arrays.sort(s);
        return String.join(",", s);
    }
}
