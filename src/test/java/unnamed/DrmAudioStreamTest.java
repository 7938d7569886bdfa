package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class DrmAudioStreamTest {

    /** Number of the next frame read from the stream. */
    private static int nextFrame(DrmAudioStream s) throws Exception {
        byte[] f = new byte[104];
        assertEquals(104, s.read(f, 0, 104));
        assertEquals((byte) 0xFF, f[0]);
        assertEquals((byte) 0xC0, f[3]);
        return (f[4] & 0xFF) << 8 | (f[5] & 0xFF);
    }

    @Test
    public void givesBackTheFramesPutInAndMovesByChapter() throws Exception {
        byte[] mp3 = AaFiles.frames(300);
        DrmAudioStream s = AaFiles.open(AaFiles.title().write(AaFiles.PLAYER, 0, 7), AaFiles.PLAYER);

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[5000];
        for (int n; (n = s.read(buffer, 0, buffer.length)) > 0;) {
            all.write(buffer, 0, n);
        }
        // 7 s are frames 0..267; the chapters start at frames 0, 76 (2 s) and 191 (5 s)
        assertArrayEquals(Arrays.copyOf(mp3, 268 * 104), all.toByteArray());
        assertEquals(2, s.currentChapter());

        assertEquals(2, s.previousChapter(2));
        assertEquals(1, s.previousChapter(2));
        assertEquals(76, nextFrame(s));
        assertEquals(2, s.nextChapter(1));
        assertEquals(191, nextFrame(s));

        // moves by time go to the frame at or before the place
        s.rewind(2);
        assertEquals(3, s.currentTime());
        assertEquals(115, nextFrame(s));
        s.fastForward(1);
        assertEquals(4, s.currentTime());
        assertEquals(154, nextFrame(s));
    }

    @Test
    public void opensOnlyForItsPlayerUnlessMadeForAll() throws Exception {
        byte[] mine = AaFiles.title().write(AaFiles.PLAYER, 0, 7);
        try {
            AaFiles.open(mine, "0x0badcafe");
            fail("opened another player's title");
        } catch (AudibleException e) {
        }
        try {
            AaFiles.open(mine, "0x000000");
            fail("opened a title without activation");
        } catch (AudibleException e) {
        }
        DrmAudioStream free = AaFiles.open(AaFiles.title().write("0x000000", 0, 7), AaFiles.PLAYER);
        assertEquals(0, nextFrame(free));
    }
}
