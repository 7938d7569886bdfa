package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renvovia.Audible;

/**
 * Jobs 11, 12 and 15: bookmarks (add, edit, play from one, delete after the confirmation), the player's and the
 * lists' preferences saved in SETTINGS_alice, and a downloaded title and an issue deleted after the confirmation.
 */
public class BookmarksPreferencesDeleteTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @AfterClass
    public static void stopServers() {
        Phone.stopServers();
    }

    private static long place(AudiblePlayerCanvas player) throws Exception {
        return ((PlaybackController) Phone.get(player, "controller")).getPositionMillis();
    }

    private static Hashtable settings() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("SETTINGS_alice", false);
        try {
            return RecordStoreHelper.readAll(rs);
        } finally {
            rs.closeRecordStore();
        }
    }

    private static long titlesOnCard() throws Exception {
        return Files.walk(Phone.music.toPath()).filter(p -> p.toString().endsWith(".aa")).count();
    }

    /** the Delete command of the current list; the confirmation must stay on screen until answered */
    private static void delete(String answer) throws Exception {
        Phone.command("Delete");
        Phone.waitFor(Alert.class);
        assertEquals("Yes,No", Phone.labels());
        Phone.command(answer);
    }

    @Test
    public void bookmarksPreferencesAndDelete() throws Exception {
        Phone.startInEnglish(tmp.getRoot());
        TrackListCanvas books = Phone.login("alice", "wonderland");
        Phone.download(); // The Lighthouse Keeper: 70, 85, 65 s
        Phone.command("Yes");
        AudiblePlayerCanvas player = Phone.waitFor(AudiblePlayerCanvas.class);
        Phone.await("a second played", () -> place(player) > 1000);

        // a bookmark with key 0, edited to 40 s, played from, deleted after the confirmation
        Phone.press("0");
        Phone.waitFor(Alert.class);
        Phone.command("OK");
        Phone.command("Bookmarks");
        TrackList marks = Phone.waitFor(TrackList.class);
        assertEquals(1, marks.size());
        Phone.command("Edit bookmark");
        TimeEntryForm edit = Phone.waitFor(TimeEntryForm.class);
        edit.titleField.setString("Keeper");
        edit.minutesField.setString("3");
        edit.secondsField.setString("");
        for (int i = 0; i < 3; i++) {
            Phone.press("DOWN");
        }
        Phone.press("5");
        Phone.press("9");
        assertEquals("3:59 is cut to the title's end, 3:40", "40", edit.secondsField.getString());
        edit.minutesField.setString("0");
        edit.secondsField.setString("");
        Phone.press("4");
        Phone.press("0");
        Phone.command("OK");
        assertEquals("00:00:40 Keeper", marks.getString(0));
        Phone.command("Play");
        Phone.waitFor(AudiblePlayerCanvas.class);
        Phone.await("played from the bookmark", () -> place(player) >= 40000 && place(player) < 45000);
        Phone.command("Bookmarks");
        delete("No");
        assertEquals(1, Phone.waitFor(TrackList.class).size());
        delete("Yes");
        Phone.await("the bookmark deleted", () -> marks.size() == 0);
        Phone.command("Back");

        // player preferences: jump back 5 s, used at once and saved
        Phone.command("Preferences");
        Phone.waitFor(SettingsForm2.class);
        Phone.press("SELECT"); // the jump-back popup: 5 s is the first of six
        Phone.waitFor(List.class);
        for (int i = 0; i < 3; i++) {
            Phone.press("UP");
        }
        Phone.press("SELECT");
        Phone.command("OK");
        Phone.waitFor(AudiblePlayerCanvas.class);
        Phone.await("playing on", () -> ((PlaybackController) Phone.get(player, "controller")).getState() == 1
                && !(Boolean) Phone.get(player, "buffering"));
        long before = place(player);
        Phone.press("1");
        Phone.await("jumped back 5 s", () -> place(player) < before - 3000);
        assertTrue(place(player) > before - 8000);
        assertEquals("5", settings().get("8"));

        // list preferences: the vacation box undone by Cancel; one line for books kept by OK
        Phone.command("Library");
        Phone.command("Settings");
        Phone.command("OK"); // Preferences
        SettingsForm lists = Phone.waitFor(SettingsForm.class);
        for (int i = 0; i < 6; i++) {
            Phone.press("DOWN"); // to the vacation box, the last item
        }
        Phone.press("SELECT");
        assertTrue(lists.isVacationMode());
        Phone.command("Cancel");
        assertFalse(Audible.onVacation);
        Phone.command("OK");
        assertFalse(Phone.waitFor(SettingsForm.class).isVacationMode());
        Phone.press("SELECT"); // the books' popup: 1 line, 2 lines
        Phone.waitFor(List.class);
        Phone.press("UP");
        Phone.press("SELECT");
        Phone.command("OK");
        assertEquals(2, books.layoutStyle);
        Hashtable saved = settings();
        assertEquals("2", saved.get("3"));
        assertEquals("false", saved.get("11"));
        Phone.command("Cancel");

        // a downloaded title: No keeps it, Yes deletes it from the phone and the card
        Phone.press("RIGHT"); // On device
        delete("No");
        assertEquals(1, titlesOnCard());
        delete("Yes");
        Phone.await("the title deleted", () -> titlesOnCard() == 0);
        assertEquals(0, books.findItemByKey("BK_SAMP_000101").startTime);

        // an issue of a subscription
        Phone.press("RIGHT"); // Subscriptions
        Phone.command("Update list");
        Phone.synced((TrackListCanvas) Phone.current());
        Phone.command("Issues");
        Phone.download();
        Phone.command("Yes");
        Phone.waitFor(AudiblePlayerCanvas.class);
        Phone.command("Library");
        TrackListCanvas issues = Phone.waitFor(TrackListCanvas.class);
        Category issue = issues.getSelectedSubItem();
        assertTrue(issue.downloaded);
        delete("No");
        assertTrue(issue.downloaded);
        delete("Yes");
        Phone.await("the issue deleted", () -> !issue.downloaded);
        assertFalse(new File(Phone.home, ".microemulator/filesystem/" + issue.path.substring(8)).exists());
    }
}
