package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

public class SectionedFileReaderTest {

    private static byte[] section(int... ints) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int i : ints) {
            d.writeInt(i);
        }
        return b.toByteArray();
    }

    /** Header, index, sections 1, 2, 4, 5, 6 and 10 (two chapters of 5 and 3 audio bytes). */
    private static byte[] file() throws Exception {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(info);
        d.writeShort(1);
        d.writeShort(0);
        d.writeInt(0);
        d.writeInt(1); // a part of a title
        d.writeInt(11944);
        d.writeInt(238920);
        d.writeInt(60);
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        d = new DataOutputStream(meta);
        d.writeInt(2);
        for (String[] e : new String[][] { { "title", "Clocks" }, { "product_id", "BK_0103_mp332" } }) {
            d.writeByte(0);
            d.writeInt(e[0].length());
            d.writeInt(e[1].length());
            d.writeBytes(e[0]);
            d.writeBytes(e[1]);
        }
        ByteArrayOutputStream chapters = new ByteArrayOutputStream();
        d = new DataOutputStream(chapters);
        d.writeInt(2);
        for (int c = 0; c < 2; c++) {
            d.writeInt(1);
            d.writeLong(0);
            d.writeInt(c * 10);
            d.writeInt(10 + c);
            d.writeShort(0);
            d.writeInt(0);
        }
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        d = new DataOutputStream(audio);
        for (int length = 5; length >= 3; length -= 2) {
            d.writeInt(length);
            d.writeInt(0);
            d.write(new byte[length]);
        }
        byte[][] sections = { info.toByteArray(), meta.toByteArray(), section(2, 5, 6), section(3, 7, 8, 9),
                chapters.toByteArray(), audio.toByteArray() };
        int[] ids = { 1, 2, 4, 5, 6, 10 };
        int offset = 16 + 12 * 7;
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        d = new DataOutputStream(index);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(offset);
        for (int i = 0; i < sections.length; i++) {
            d.writeInt(ids[i]);
            d.writeInt(offset);
            d.writeInt(sections[i].length);
            offset += sections[i].length;
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        d = new DataOutputStream(all);
        d.writeInt(offset);
        d.writeInt(0x57907536);
        d.writeInt(7);
        d.write(index.toByteArray());
        for (byte[] s : sections) {
            d.write(s);
        }
        return all.toByteArray();
    }

    @Test
    public void readsMetadataChaptersAudioBlocksAndTables() throws Exception {
        byte[] file = file();
        SectionedFileReader r = new SectionedFileReader(new ByteArrayInputStream(file), file.length, 0);
        assertTrue(r.loaded);
        assertEquals("Clocks", r.getTitle());
        assertEquals("BK_0103_mp332", r.getProductId());
        assertEquals(null, r.getAuthor());
        assertEquals(1, r.partFlag);
        assertEquals(11944, r.table.partStart);
        assertEquals(238920, r.table.titleBytes);

        assertEquals(2, r.table.size);
        assertEquals(11, r.table.getChapterLength(1));
        int audio = file.length - 24;
        assertEquals(audio, r.table.audioOffset);
        assertEquals(24, r.table.audioSize);
        assertEquals(2, r.table.blockCount);
        assertEquals(13, r.table.getBlockSize(0));
        assertEquals(audio + 13, r.table.getBlockOffset(1));

        // section 4 holds the A values, section 5 the B values
        assertEquals(6, r.metadata.dimensions.getA(1));
        assertEquals(9, r.metadata.dimensions.getB(2));
    }

    /** a stream that gives at most 5 bytes a read and skips at most 2 bytes a call, as InputStream allows */
    @Test
    public void readsTheSameThroughShortReadsAndSkips() throws Exception {
        byte[] file = file();
        SectionedFileReader r = new SectionedFileReader(new FilterInputStream(new ByteArrayInputStream(file)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 5));
            }

            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 2));
            }
        }, file.length, 0);
        assertTrue(r.loaded);
        assertEquals("BK_0103_mp332", r.getProductId());
        assertEquals(238920, r.table.titleBytes);
        assertEquals(11, r.table.getChapterLength(1));
        assertEquals(9, r.metadata.dimensions.getB(2));
        // the second audio block's header, after the first block's 5 bytes are skipped
        assertEquals(11, r.table.getBlockSize(1));
    }

    @Test
    public void fileOfAnotherLengthIsNotLoaded() throws Exception {
        byte[] file = file();
        assertFalse(new SectionedFileReader(new ByteArrayInputStream(file), file.length + 1, 0).loaded);
    }
}
