package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 1: Settings -> Language switches the running app to another language, its user data kept. */
public class LanguageChangeTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @AfterClass
    public static void stop() {
        Phone.stopServers();
    }

    @Test
    public void toFrenchThroughSettings() throws Exception {
        Phone.startInEnglish(tmp.getRoot());
        Phone.login("alice", "wonderland");
        Phone.download();
        Phone.command("Yes");
        Phone.waitFor(AudiblePlayerCanvas.class);
        Phone.command("Bookmarks");
        Phone.waitFor(List.class);
        Phone.command("Add bookmark");
        Phone.waitFor(Alert.class);
        Phone.command("OK");
        assertEquals(1, Phone.waitFor(List.class).size());

        Phone.command("Back");
        Phone.waitFor(AudiblePlayerCanvas.class);
        Phone.command("Library");
        Phone.waitFor(TrackListCanvas.class);
        Phone.command("Settings");
        ChoiceDialog settings = Phone.waitFor(ChoiceDialog.class);
        Phone.press("UP");
        assertEquals("Language", settings.getSelection());
        Phone.command("OK");
        Phone.waitFor(TextCanvas.class);
        Phone.press("DOWN");
        Phone.press("SELECT");
        Phone.await("the Books list in French", () -> Phone.current() instanceof TrackListCanvas
                && Phone.labels().contains("Paramètres"));
        assertTrue(Phone.labels(), Phone.labels().contains("Lire"));
        assertEquals("Livres", Phone.get(Phone.current(), "m_title"));
        RecordStore lan = RecordStore.openRecordStore("LAN", false);
        assertEquals("fr", new String(lan.enumerateRecords(null, null, false).nextRecord()));
        lan.closeRecordStore();

        // the bookmark still listed, a new one added beside it (step 1)
        Phone.command("Lire");
        Phone.waitFor(AudiblePlayerCanvas.class);
        assertEquals(Phone.labels(), 1, Phone.labels().split("Navigation", -1).length - 1);
        Phone.command("Signets");
        List bookmarks = Phone.waitFor(List.class);
        assertEquals(1, bookmarks.size());
        Phone.command("Ajouter un signet");
        Phone.await("a second bookmark", () -> bookmarks.size() == 2);
        Phone.waitFor(List.class);

        // the login screen shows the progress and the refusal in French (step 2)
        Phone.command("Retour");
        Phone.waitFor(AudiblePlayerCanvas.class);
        Phone.command("Connexion");
        LoginForm form = Phone.waitFor(LoginForm.class);
        ((TextField) form.get(0)).setString("alice");
        ((TextField) form.get(1)).setString("wrong");
        Phone.command("OK");
        LogScreen log = Phone.waitFor(LogScreen.class);
        Phone.await("the refusal", () -> log.text.toString().contains("mot de passe incorrect"));
        assertTrue(log.text.toString(), log.text.toString().startsWith("Connexion..."));
    }
}
