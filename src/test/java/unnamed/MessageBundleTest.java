package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/** The message and help files in the jar, read through MessageBundle as the app reads them. */
public class MessageBundleTest {

    /** the codes Audible.applyLanguageChoice maps the chooser to */
    private static final String[] LANGS = {"en", "fr", "de", "it", "es", "zh", "zs", "zt"};
    private static final String[] RES = {"176", "240"};

    private static MessageBundle load(String path) {
        MessageBundle bundle = new MessageBundle();
        bundle.loadMessages(path, "UTF-8");
        return bundle;
    }

    /** every "KEY" literal the app code passes to getString, localize or getMessage */
    private static Set<String> keysAskedByCode() throws IOException {
        Pattern call = Pattern.compile("\\b(?:getString|localize|getMessage)\\(\\s*\"([A-Za-z0-9_]+)\"\\s*\\)");
        Set<String> keys = new TreeSet<String>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher m = call.matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
                while (m.find()) {
                    keys.add(m.group(1));
                }
            }
        }
        return keys;
    }

    @Test
    public void everyMessageFileHoldsEveryKeyTheCodeAsksFor() throws IOException {
        Set<String> keys = keysAskedByCode();
        assertTrue("keys found in the code: " + keys.size(), keys.size() > 100);
        for (String res : RES) {
            for (String lang : LANGS) {
                String path = res + "/messages_" + lang + ".txt";
                MessageBundle bundle = load(path);
                for (String key : keys) {
                    assertFalse(path + " lacks " + key, bundle.getMessage(key).isEmpty());
                }
            }
        }
    }

    private static int count(String text, String marker) {
        int n = 0;
        for (int i = text.indexOf(marker); i != -1; i = text.indexOf(marker, i + marker.length())) {
            n++;
        }
        return n;
    }

    /** The screens cut or fill these values at fixed markers; a missing marker throws or shows raw text. */
    @Test
    public void valuesKeepTheMarkersTheCodeCutsAndFills() {
        String[][] markers = {
            {"PLAY_PAUSE", "/", "1"},                               // command label = text after "/"
            {"GENCOMM_UPDATING_LIBRARY", "\\", "1"},                // two status lines
            {"ON_DEVICE", "%S", "2"},                               // label line, then "pos of length"
            {"SECTION", "%d", "2"},
            {"SCHEDULE_NEXT_ISSUE", "%S", "3"},
            {"GENCOMM_PROGRESS_DOWNLOAD_DOWNLOADING", "%$1$ 0.0f%$2$cB", "2"},
            {"GENCOMM_PROGRESS_DOWNLOAD_REMAINING", "%$4$S", "1"},
            {"GENCOMM_PROGRESS_DOWNLOAD_SPEED", "%$3$ 0.1fKB/s", "1"},
            {"GENCOMM_DOWNLOAD_BOOK_ERROR_FORMAT_STRING", "%S", "1"},
        };
        for (String res : RES) {
            for (String lang : LANGS) {
                MessageBundle bundle = load(res + "/messages_" + lang + ".txt");
                for (String[] m : markers) {
                    assertEquals(res + "/" + lang + " " + m[0] + " \"" + m[1] + "\"",
                            Integer.parseInt(m[2]), count(bundle.getMessage(m[0]), m[1]));
                }
                // ScheduleForm fills the first %S, drops the next "%S " and fills the last %S
                String next = bundle.getMessage("SCHEDULE_NEXT_ISSUE");
                assertEquals(lang, 1, count(next.substring(next.indexOf("%S") + 2), "%S "));
                // with no total size the line is cut after the first "KB", which must be the one filled in
                String downloading = bundle.getMessage("GENCOMM_PROGRESS_DOWNLOAD_DOWNLOADING");
                assertFalse(lang, downloading.substring(0, downloading.indexOf("%$1$")).contains("KB"));
            }
        }
    }

    /** loadHelpTopics puts topic "n" at line n-1 and showPage shows help item "n" for line n. */
    @Test
    public void helpTopicsAreNumberedFromOneAndEachHasAPage() {
        for (String lang : LANGS) {
            MessageBundle topics = load("help_topics_" + lang + ".txt");
            MessageBundle items = load("help_items_" + lang + ".txt");
            assertFalse(lang, topics.messages.isEmpty());
            assertEquals(lang, topics.messages.size(), items.messages.size());
            for (int n = 1; n <= topics.messages.size(); n++) {
                assertFalse(lang + " topic " + n, topics.getMessage("" + n).isEmpty());
                assertFalse(lang + " page " + n, items.getMessage("" + n).isEmpty());
            }
        }
    }
}
