package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.InputConnection;

/** Small MP3 audio and .aa files for the playback tests. */
final class AaFiles {

    static final String PLAYER = "0x1234abcd";

    /** n MP3 frames (FF F3 40 C0 sync, 104 bytes); bytes 4 and 5 hold the frame's number */
    static byte[] frames(int n) {
        byte[] mp3 = new byte[n * 104];
        for (int i = 0; i < n; i++) {
            int at = i * 104;
            mp3[at] = (byte) 0xFF;
            mp3[at + 1] = (byte) 0xF3;
            mp3[at + 2] = (byte) 0x40;
            mp3[at + 3] = (byte) 0xC0;
            mp3[at + 4] = (byte) (i >> 8);
            mp3[at + 5] = (byte) i;
            for (int j = 6; j < 104; j++) {
                mp3[at + j] = (byte) (i + j);
            }
        }
        return mp3;
    }

    /** A title of 2 + 3 + 2 seconds over 300 frames. */
    static server.AaWriter title() {
        server.AaWriter w = new server.AaWriter(frames(300), new int[] { 2, 3, 2 });
        w.title = "A Short History of Clocks";
        w.productId = "BK_0103";
        return w;
    }

    static InputConnection connection(final byte[] file) {
        return new InputConnection() {
            public InputStream openInputStream() {
                return new ByteArrayInputStream(file);
            }

            public DataInputStream openDataInputStream() {
                return new DataInputStream(openInputStream());
            }

            public void close() {
            }
        };
    }

    static DrmAudioStream open(byte[] file, String activation) throws Exception {
        SectionedFileReader sections = new SectionedFileReader(new ByteArrayInputStream(file), file.length, 0);
        return new DrmAudioStream(connection(file), sections, activation);
    }
}
