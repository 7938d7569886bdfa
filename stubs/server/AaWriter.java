package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import unnamed.DrmAudioStream;
import unnamed.TeaCipher;

/**
 * Part of the stand-in server: builds the .aa file of a title, or of seconds
 * [start, end) of it, for one player, in the layout and encryption described
 * at the top of unnamed.DrmAudioStream (which plays it).
 * <p>
 * Use: {@code AaWriter w = new AaWriter(mp3, chapterSeconds);} set the
 * metadata fields, then {@code w.write(activation, 0, w.seconds())} for the
 * whole title or {@code w.write(activation, start, end)} for a part.
 */
public final class AaWriter {

    private static final int BYTES_PER_SECOND = 3982;
    private static final int FRAME_SIZE = 104;

    /** metadata "title", "author", "description" */
    public String title = "";
    public String author = "";
    public String description = "";
    /** metadata "product_id" is written as productId + "_" + codec (the app cuts it at the last '_') */
    public String productId = "";
    /** metadata "codec" */
    public String codec = "mp332";
    /** metadata "pubdate", dd-MMM-yyyy (e.g. 14-MAR-2008) */
    public String pubDate = "";
    /** metadata "parent_id", written when not null: the subscription of an issue */
    public String parentId;
    /** cover image (PNG), section 11 when not null */
    public byte[] cover;

    private final byte[] frames;
    private final int[] chapters;

    /**
     * @param mp3 MP3 frames (MPEG-2 Layer III, 22.05 kHz, mono, 32 kbit/s, 104 bytes each, starting with the first
     *            frame; a broken last frame is left out), repeated as often as the title needs
     * @param chapters the title's chapter lengths in seconds
     */
    public AaWriter(byte[] mp3, int[] chapters) {
        this.frames = mp3;
        this.chapters = chapters.clone();
    }

    /** @return the title's length in seconds */
    public int seconds() {
        int s = 0;
        for (int c : chapters) {
            s += c;
        }
        return s;
    }

    /**
     * @param activation the player's activation code, "0x" and hex digits ("0x000000": any player may play it)
     * @param start first second (0 for the whole title)
     * @param end second after the last one (seconds() for the whole title)
     * @return the .aa file
     */
    public byte[] write(String activation, int start, int end) throws IOException {
        int total = seconds();
        // chapters cut to [start, end): lengths in seconds and MP3 payloads
        List<Integer> lengths = new ArrayList<Integer>();
        List<byte[]> payloads = new ArrayList<byte[]>();
        int chapterStart = 0;
        for (int c : chapters) {
            int a = Math.max(chapterStart, start);
            int b = Math.min(chapterStart + c, end);
            if (a < b) {
                lengths.add(b - a);
                payloads.add(audio(frameAt(a), frameAt(b)));
            }
            chapterStart += c;
        }

        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(meta);
        String[][] entries = { { "title", title }, { "author", author }, { "product_id", productId + "_" + codec },
                { "description", description }, { "pubdate", pubDate }, { "codec", codec },
                { "parent_id", parentId } };
        int count = 0;
        for (String[] e : entries) {
            if (e[1] != null) {
                count++;
            }
        }
        m.writeInt(count);
        for (String[] e : entries) {
            if (e[1] != null) {
                byte[] key = e[0].getBytes(StandardCharsets.ISO_8859_1);
                byte[] value = e[1].getBytes(StandardCharsets.ISO_8859_1);
                m.writeByte(0);
                m.writeInt(key.length);
                m.writeInt(value.length);
                m.write(key);
                m.write(value);
            }
        }

        int sections = cover == null ? 5 : 6;
        int headerSize = 16 + 12 * sections;
        int infoSize = 24;
        int metaSize = meta.size();
        int chapterSize = 4 + 26 * lengths.size();
        int audioSize = 0;
        for (byte[] p : payloads) {
            audioSize += 8 + p.length;
        }
        int audioOffset = headerSize + infoSize + metaSize + chapterSize;
        int coverSize = cover == null ? 0 : 8 + cover.length;
        int fileSize = audioOffset + audioSize + coverSize;

        ByteArrayOutputStream file = new ByteArrayOutputStream(fileSize);
        DataOutputStream out = new DataOutputStream(file);
        out.writeInt(fileSize);
        out.writeInt(0x57907536);
        out.writeInt(sections);
        out.writeInt(0);
        int offset = 0;
        int[][] index = { { 0, headerSize }, { 1, infoSize }, { 2, metaSize }, { 6, chapterSize }, { 10, audioSize },
                { 11, coverSize } };
        for (int i = 0; i < sections; i++) {
            out.writeInt(index[i][0]);
            out.writeInt(offset);
            out.writeInt(index[i][1]);
            offset += index[i][1];
        }

        out.writeShort(1);
        out.writeShort(0);
        out.writeInt(0);
        out.writeInt(start == 0 && end == total ? 0 : 1);
        out.writeInt((int) ((start * 31850L + 7) / 8));
        out.writeInt((int) ((total * 31858L + 7) / 8));
        out.writeInt(total);

        meta.writeTo(out);

        out.writeInt(lengths.size());
        int at = 0;
        for (int i = 0; i < lengths.size(); i++) {
            int length = lengths.get(i);
            out.writeInt(1);
            out.writeLong(0);
            out.writeInt(at);
            // the app takes audioOffset / 3982 s off the last chapter
            out.writeInt(i == lengths.size() - 1 ? length + (audioOffset + BYTES_PER_SECOND - 1) / BYTES_PER_SECOND
                    : length);
            out.writeShort(0);
            out.writeInt(0);
            at += length;
        }

        Encryption key = new Encryption(activation);
        for (byte[] p : payloads) {
            out.writeInt(p.length);
            out.writeInt(0);
            out.write(key.apply(p));
        }

        if (cover != null) {
            out.writeInt(cover.length);
            out.writeInt(0);
            out.write(cover);
        }
        out.flush();
        return file.toByteArray();
    }

    /** Number of the title's frame at a second. */
    private static int frameAt(int second) {
        return (int) ((long) second * BYTES_PER_SECOND / FRAME_SIZE);
    }

    /** The title's frames [from, to), from the given frames repeated. */
    private byte[] audio(int from, int to) {
        int count = frames.length / FRAME_SIZE;
        byte[] a = new byte[(to - from) * FRAME_SIZE];
        for (int f = from; f < to; f++) {
            System.arraycopy(frames, (f % count) * FRAME_SIZE, a, (f - from) * FRAME_SIZE, FRAME_SIZE);
        }
        return a;
    }

    /** The key stream over the payloads, counted as one run of bytes. */
    private static final class Encryption {
        private final TeaCipher cipher;
        private long position;

        Encryption(String activation) {
            cipher = DrmAudioStream.playerCipher(activation);
        }

        byte[] apply(byte[] plain) {
            byte[] out = new byte[plain.length];
            int[] stream = null;
            for (int i = 0; i < plain.length; i++, position++) {
                if (stream == null || position % 8 == 0) {
                    long n = position / 8;
                    stream = cipher.encrypt(block((int) (n >>> 32), (int) n), 0);
                }
                out[i] = (byte) (plain[i] ^ stream[(int) (position % 8)]);
            }
            return out;
        }

        private static int[] block(int high, int low) {
            int[] b = new int[8];
            for (int i = 0; i < 4; i++) {
                b[i] = (high >>> (24 - 8 * i)) & 0xFF;
                b[i + 4] = (low >>> (24 - 8 * i)) & 0xFF;
            }
            return b;
        }
    }
}
