/*
 * Parses a sectioned binary file from a stream: a three-int header, then an index of (id, offset,
 * size) triples, then section bodies decoded by id into metadata, a track table, raw data bytes
 * and an image. The constructor sets the order: header, index, then each section in turn. Later
 * sections depend on fields set by earlier ones: metadata before types 3 and 5, type 4 before type
 * 5, and type 6 before the audio block scan. The public loaded flag ends true only when every step
 * that ran succeeded.
 */
package unnamed;

import com.renvovia.Audible;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SectionedFileReader
{

    /**
     * The first int of the header must equal i. Mode 0 reads everything and closes the stream,
     * mode 1 stops after the index, and any larger mode reads only the header; in modes 1 and up
     * the stream is left open.
     */
    public SectionedFileReader(InputStream inputstream, int i, int mode)
        throws IOException
    {
        loaded = false;
        if(readHeader(inputstream, i, false) == 0)
        {
            loaded = true;
            if(mode < 2)
            {
                SectionIndex index = new SectionIndex(this, sectionCount);
                // loaded is set again from the index result, so a failed index read clears the
                // true value set after the header.
                loaded = readSectionIndex(inputstream, index, false) == 0;
                if(mode == 0)
                {
                    // Index entry 0 is skipped. Entries with id 10 trigger the audio block scan
                    // instead of readSection, and entries with id 9 are not read at all. A failing
                    // section clears loaded, but the loop goes on.
                    for(int l = 1; l < sectionCount; l++)
                        if(index.ids[l] == 10)
                            readSectionTable(inputstream);
                        else
                        if(index.ids[l] != 9)
                            if(readSection(inputstream, index, l) != 0) loaded = false;

                    closeQuietly(inputstream);
                }
            }
        }
    }

    /**
     * Walks the audio area block by block. Each block has an 8-byte header whose first int is the
     * payload length, and the block's size is that length plus 8. The block count is the sum of
     * getKey over every track table entry, so table must already be built from a type 6 section.
     * Example: audioOffset 1000 and a first payload of 500 give block 0 offset 1000 and size 508,
     * so block 1 starts at 1508.
     */
    private void readSectionTable(InputStream inputstream)
    {
        int k = 0;
        int l = 0;
        int i = 0;
        int j = table.audioOffset;
        DataInputStream in = new DataInputStream(inputstream);
        for(int j1 = 0; j1 < table.size; j1++)
            i += table.getKey(j1);

        table.allocateBlocks(i);
        for(int k1 = 0; k1 < table.blockCount; k1++)
        {
            table.setBlockOffset(k1, j);
            int l1;
            try
            {
                byte buffer[] = new byte[8];
                l1 = 8;
                in.readFully(buffer, 0, l1);
                j += l1;
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(buffer);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                int i1 = datainputstream.readInt();
                k = datainputstream.readInt();
                table.setBlockSize(k1, i1 + l1);
                // The payload itself is skipped, not stored; only offsets and sizes are kept.
                in.skipBytes(i1);
                j += i1;
            }
            catch(IOException ioexception)
            {
                // An I/O error clears loaded, but the loop continues with the next block.
                ioexception.printStackTrace();
                loaded = false;
            }
        }

    }

    /**
     * Reads 12 bytes as three big-endian ints: a value that must equal i (else -9), a fixed
     * signature (else -6), and the section count. It returns 0 on success and -3 on a read
     * failure. In those two cases, flag also closes the stream.
     */
    private int readHeader(InputStream inputstream, int i, boolean flag)
    {
        byte buffer[] = new byte[3 * intWidth];
        try
        {
            new DataInputStream(inputstream).readFully(buffer, 0, 3 * intWidth);
            int l = 0;
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(buffer);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            l = datainputstream.readInt();
            if(i != l)
                return -9;
            l = datainputstream.readInt();
            // file signature
            if(l != 0x57907536)
                return -6;
            sectionCount = datainputstream.readInt();
            datainputstream.close();
            bytearrayinputstream.close();
            if(flag)
                closeQuietly(inputstream);
            return 0;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        if(flag)
            closeQuietly(inputstream);
        return -3;
    }

    private static void closeQuietly(InputStream inputstream)
    {
        try
        {
            inputstream.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    /**
     * Each getter looks up a fixed key in metadata, which only a type 2 section builds; without
     * one, metadata is null.
     */
    public final String getTitle()
    {
        return metadata.getValue("title");
    }

    public final String getAuthor()
    {
        return metadata.getValue("author");
    }

    public final String getParentId()
    {
        return metadata.getValue("parent_id");
    }

    public final String getProductId()
    {
        return metadata.getValue("product_id");
    }

    public final String getDescription()
    {
        return metadata.getValue("description");
    }

    public final String getPubDate()
    {
        return metadata.getValue("pubdate");
    }

    public final String getCodec()
    {
        return metadata.getValue("codec");
    }

    /**
     * Reads an index block of (3 * sectionCount + 1) ints: one leading int that is discarded, then
     * an id, an offset and a size for each section. With 5 sections that is 16 ints, or 64 bytes.
     * The offset and size of an id 10 entry are kept for the audio scan and the track table; if
     * several entries have id 10, the last one wins.
     */
    private int readSectionIndex(InputStream inputstream, SectionIndex index, boolean flag)
    {
        byte buffer[] = new byte[(3 * sectionCount + 1) * intWidth];
        try
        {
            new DataInputStream(inputstream).readFully(buffer, 0, (3 * sectionCount + 1) * intWidth);
            int i = 0;
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(buffer);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            datainputstream.readInt();
            int k1 = 0;
            for(int i1 = 0; i1 < sectionCount; i1++)
            {
                int j1 = datainputstream.readInt();
                index.ids[i1] = j1;
                int j = datainputstream.readInt();
                index.offsets[i1] = j;
                j = datainputstream.readInt();
                index.sizes[i1] = j;
                if(j1 == 10)
                {
                    audioOffset = index.offsets[i1];
                    audioSize = index.sizes[i1];
                }
            }

            // Sorting happens after all entries are stored, and the constructor then walks the
            // sections in the sorted order.
            index.sortByOffset(sectionCount);
            datainputstream.close();
            bytearrayinputstream.close();
            if(flag)
                closeQuietly(inputstream);
            return 0;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        if(flag)
            closeQuietly(inputstream);
        return -3;
    }

    /**
     * Reads exactly sizes[i] bytes for entry i and decodes them by id. Unknown ids are read and
     * dropped, so the stream still ends at the next section. Any exception, including a null
     * metadata or bad image data, is logged and returns -3.
     */
    private int readSection(InputStream inputstream, SectionIndex index, int i)
    {
        int i1 = 0;
        int j1 = 0;
        byte buffer[] = new byte[index.sizes[i]];
        try
        {
            new DataInputStream(inputstream).readFully(buffer, 0, index.sizes[i]);
            i1 = 0;
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(buffer);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            switch(index.ids[i])
            {
            // Header section. version is later copied into metadata, and partFlag, partStart and
            // titleBytes are later copied into the track table, so this section must come before
            // types 2 and 6 for those copies to see it.
            case 1: // '\001'
                version = datainputstream.readShort();
                datainputstream.readShort();
                j1 = datainputstream.readInt();
                partFlag = datainputstream.readInt();
                partStart = datainputstream.readInt();
                titleBytes = datainputstream.readInt();
                duration = datainputstream.readInt();
                break;

            // Key/value list with entries numbered from 1. Each entry is a zero marker byte, the
            // key length, the value length, the key bytes and the value bytes. A nonzero marker
            // aborts with -7 and leaves metadata partly filled.
            case 2: // '\002'
                int l = datainputstream.readInt();
                metadata = new ParamTable(l);
                metadata.version = version;
                for(j1 = 1; j1 <= l; j1++)
                {
                    byte marker = datainputstream.readByte();
                    if(marker != 0)
                        return -7;
                    int keyLength = datainputstream.readInt();
                    i1 = datainputstream.readInt();
                    metadata.setKey(j1, readString(datainputstream, keyLength));
                    metadata.setValue(j1, readString(datainputstream, i1));
                }

                datainputstream.close();
                bytearrayinputstream.close();
                return 0;

            // Only flags is kept, and it is copied into metadata, so a type 2 section must come
            // first. The two fixed-width strings and the four ints are read only to consume the
            // layout and are then dropped.
            case 3: // '\003'
                flags = datainputstream.readShort();
                metadata.flags = flags;
                readString(datainputstream, 16);
                readString(datainputstream, 40);
                datainputstream.readInt();
                i1 = datainputstream.readInt();
                datainputstream.readInt();
                i1 = datainputstream.readInt();
                break;

            // These values are held until a type 5 section pairs them with its own list.
            case 4: // '\004'
                indexCount = datainputstream.readInt();
                indexValues = new int[indexCount];
                for(i1 = 0; i1 < indexCount; i1++)
                    indexValues[i1] = datainputstream.readInt();

                break;

            // Needs both metadata and the type 4 values. With no type 4 section before it,
            // indexCount is 0, so the second loop writes nothing.
            case 5: // '\005'
                valueCount = datainputstream.readInt();
                metadata.setDimensions(indexCount, valueCount);
                for(i1 = 0; i1 < valueCount; i1++)
                    metadata.dimensions.putB(i1, datainputstream.readInt());

                for(i1 = 0; i1 < indexCount; i1++)
                    metadata.dimensions.putA(i1, indexValues[i1]);

                break;

            // Each track entry is 26 bytes plus 8 per grid cell: key, four skipped shorts, start,
            // chapter length, flag short and cell count, then a cell and an extra value for each
            // cell. An entry with 3 cells takes 50 bytes.
            case 6: // '\006'
                int k = datainputstream.readInt();
                table = new TrackTable(k);
                for(i1 = 0; i1 < k; i1++)
                {
                    table.setKey(i1, datainputstream.readInt());
                    datainputstream.readShort();
                    datainputstream.readShort();
                    datainputstream.readShort();
                    datainputstream.readShort();
                    table.setStart(i1, datainputstream.readInt());
                    table.setChapterLength(i1, datainputstream.readInt());
                    table.setFlag(i1, datainputstream.readShort());
                    j1 = datainputstream.readInt();
                    table.setCount(i1, j1);
                    for(int j = 0; j < j1; j++)
                    {
                        table.setGridCell(i1, j, datainputstream.readInt(), j1);
                        table.setGridExtra(i1, j, datainputstream.readInt());
                    }

                    // audioOffset and audioSize come from the id 10 index entry and stay 0 if
                    // there was none.
                    table.audioOffset = audioOffset;
                    table.audioSize = audioSize;
                }

                table.partFlag = partFlag;
                table.partStart = partStart;
                table.titleBytes = titleBytes;
                break;

            // dataLength must fit within the section size; otherwise the read throws and -3 is
            // returned.
            case 7: // '\007'
                dataLength = datainputstream.readInt();
                dataBytes = new byte[dataLength];
                for(i1 = 0; i1 < dataLength; i1++)
                    dataBytes[i1] = datainputstream.readByte();

                break;

            case 8: // '\b'
                i1 = datainputstream.readInt();
                break;

            // The image bytes start after two leading ints, so a 1000-byte section gives an image
            // from offset 8 with length 992.
            case 11: // '\013'
                image = Image.createImage(buffer, 2*intWidth, buffer.length - 2*intWidth);
                break;
            }
            datainputstream.close();
            bytearrayinputstream.close();
            return 0;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            Audible.log((new StringBuffer()).append("FA: readFileSections: ").append(exception).toString());
        }
        return -3;

    }
    /**
     * Turns each byte into the char with the same value from 0 to 255, with no multi-byte
     * decoding. Returns null if the stream ends early.
     */
    private static String readString(DataInputStream datainputstream, int i)
    {
        String s;
        int j = 0;
        try
        {
            StringBuffer stringbuffer = new StringBuffer();
            for(j = 0; j < i; j++)
                stringbuffer.append((char)(datainputstream.readByte() & 0xff));

            s = stringbuffer.toString();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            return null;
        }
        return s;
    }

    /**
     * Built by a type 6 section and then given block offsets by the audio scan; it is null until
     * then.
     */
    public TrackTable table;
    public int partFlag;
    public int partStart;
    private int titleBytes;
    private int duration;
    private int audioOffset;
    private int audioSize;
    /**
     * Byte width of one readInt, used to size the header and index buffers.
     */
    private int intWidth = 4;
    /**
     * Stays 1 until the header is read.
     */
    private int sectionCount = 1;
    private short version;
    private short flags;

    private int indexCount;
    private int[] indexValues;
    private int valueCount;
    public int dataLength;
    private byte[] dataBytes;
    public ParamTable metadata;
    public boolean loaded;
    public Image image;
}
