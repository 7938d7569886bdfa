package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.cldc.file.FileSystem;

public class PlaybackControllerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;

    /** file:///c:/... URLs go to the folder c: in a temporary folder, as in the emulator */
    @Before
    public void fileSystem() throws Exception {
        root = folder.newFolder("c:");
        Map<String, String> config = new HashMap<String, String>();
        config.put("fsRoot", folder.getRoot().getPath());
        new FileSystem().registerImplementation(config);
    }

    private String put(String name, byte[] content) throws Exception {
        Files.write(new File(root, name).toPath(), content);
        return "file:///c:/" + name;
    }

    @Test
    public void locateTellsMissingDamagedAndOtherPlayersFiles() throws Exception {
        PlaybackController c = new PlaybackController(null);
        c.activationCode = AaFiles.PLAYER;
        byte[] whole = AaFiles.title().write(AaFiles.PLAYER, 0, 7);

        assertEquals(-1, c.openTitle("file:///c:/gone.aa", false));

        assertEquals(-2, c.openTitle(put("cut.aa", Arrays.copyOf(whole, 300)), false));
        assertNull(c.errorMessage);

        assertEquals(-2, c.openTitle(put("other.aa", AaFiles.title().write("0x0badcafe", 0, 7)), false));
        assertNotNull(c.errorMessage);
    }

    @Test
    public void locateOpensAPartOfATitleAtItsPlaceInTheTitle() throws Exception {
        PlaybackController c = new PlaybackController(null);
        c.activationCode = AaFiles.PLAYER;
        assertEquals(0, c.openTitle(put("part.aa", AaFiles.title().write(AaFiles.PLAYER, 3, 7)), false));
        assertTrue(c.ready);
        assertEquals(3000, c.segmentStart);
        assertEquals(2, c.currentBook.table.size);
        assertEquals(2, c.getState());
        c.setActive(false);
    }
}
