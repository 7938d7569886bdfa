package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 16: the help topics, the controls map, About and its 2-8-3 switch of the log on the card. */
public class HelpAboutTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @AfterClass
    public static void stop() {
        Phone.stopServers();
    }

    static void keys(String... keys) throws Exception {
        for (String k : keys) {
            Phone.press(k);
        }
    }

    @Test
    public void helpControlsAboutAndLog() throws Exception {
        Phone.startInEnglish(tmp.getRoot());
        Phone.waitFor(AudiblePlayerCanvas.class);
        Phone.command("Help");
        SelectionForm topics = Phone.waitFor(SelectionForm.class);
        assertEquals("Getting started", topics.getSelectedItem());
        Phone.press("SELECT");
        ReaderCanvas topic = Phone.waitFor(ReaderCanvas.class);
        assertEquals("Getting started", topic.topText);
        assertTrue(topic.bottomText, topic.bottomText.startsWith("Log in with your account"));

        Phone.command("Back");
        Phone.waitFor(SelectionForm.class);
        keys("UP", "UP");
        assertEquals("Controls", topics.getSelectedItem());
        Phone.press("SELECT");
        ControlsMenu controls = Phone.waitFor(ControlsMenu.class);
        keys("RIGHT", "DOWN");
        assertEquals("Play/Pause", ((String[]) Phone.get(controls, "labels"))[controls.selectedIndex]);

        Phone.command("Back");
        Phone.waitFor(SelectionForm.class);
        Phone.press("DOWN");
        Phone.press("SELECT");
        TextCanvas2 about = Phone.waitFor(TextCanvas2.class);
        assertTrue(about.text, about.text.endsWith("Thank you for listening."));
        File log = new File(Phone.music, "audible/audible.log");
        keys("2", "8", "3");
        assertEquals("Logging ON", Phone.get(about, "statusMessage"));
        keys("2", "8", "3");
        assertEquals("Logging OFF", Phone.get(about, "statusMessage"));
        keys("2", "8", "3");
        Phone.command("Back");
        String written = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(written, written.matches("(?s).* Logging enabled\\.\n.* Logging disabled\\.\n"
                + ".* Logging enabled\\.\n.* Command selected Back\n.*"));

        // About shows its text again (step 4)
        Phone.waitFor(SelectionForm.class);
        Phone.press("SELECT");
        assertNull(Phone.get(Phone.waitFor(TextCanvas2.class), "statusMessage"));
    }
}
