package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.InputConnection;

/*
 * The .aa file (what SectionedFileReader reads, and what the stand-in server
 * writes). All numbers are big-endian; strings are one byte a character, with
 * no terminator. The sections follow each other without gaps in the order of
 * their offsets, because SectionedFileReader reads them one after the other.
 *
 *   header      int file length in bytes; int 0x57907536; int n = index entries
 *   index       int 0, then n times: int id, int offset, int size. Entry 0 is
 *               the header and the index themselves (id 0, offset 0,
 *               size 16 + 12n); then the sections below, in this order.
 *   section 1   short 1 (version), short 0, int 0,
 *               int 1 if the file holds a part of a title, 0 for the whole title,
 *               int where the file starts in the title, in bytes at 31850 bit/s:
 *                   (start second * 31850 + 7) / 8 (0 for the whole title),
 *               int the title's length in bytes at 31858 bit/s:
 *                   (title seconds * 31858 + 7) / 8,
 *               int the title's length in seconds
 *   section 2   metadata: int count, then per entry: byte 0, int key length,
 *               int value length, key, value. Keys: title, author, product_id
 *               (the app drops the text from its last '_' on: "<id>_<codec>"),
 *               description, pubdate (dd-MMM-yyyy), codec (mp332), and
 *               parent_id for an issue of a subscription
 *   section 6   chapters of the file: int count, then per chapter: int 1 (audio
 *               blocks in it), 4 shorts 0, int start (s, from the start of the
 *               file's audio), int length (s), short 0, int 0. The app takes
 *               (audio section offset) / 3982 s off the last chapter, so its
 *               length is written (offset + 3981) / 3982 s longer.
 *   section 10  the audio: per chapter one block: int payload length, int 0,
 *               payload. The payloads, one after the other, are the file's MP3
 *               frames (MPEG-2 Layer III, 22.05 kHz, mono, 32 kbit/s, 104-byte
 *               frames FF F3 40 C0 ..., 3982 bytes a second); every chapter is
 *               whole frames. A part of a title [start, end) holds the frames
 *               from start * 3982 / 104 to end * 3982 / 104, its chapters are
 *               the title's chapters cut to [start, end).
 *   section 11  cover (if any): int image length, int 0, the image (PNG)
 *
 * Encryption: the payloads, counted as one run of bytes, are XORed with a key
 * stream: byte i with byte i % 8 of TeaCipher.encrypt(the 8 bytes of the
 * big-endian 64-bit number i / 8) under the player key. Player key: A = the
 * activation code stored at login (ActivationManager.getStoredActivation(),
 * "0x" and hex digits; "0x000000" on a player that is not activated) read as a
 * number; with F(a, b) = TeaCipher under HashState(true) of the 8 bytes of the
 * big-endian ints a and b, the key words (HashState state0..3) are the two
 * big-endian ints of F(A, 0) and then of F(A, 1). The first payload bytes
 * decrypt to FF F3 40 C0. A file made for "0x000000" plays on every player
 * (free content), any other only on the player with that activation code.
 */

/**
 * The decrypted MP3 audio of an .aa file (layout above), read, timed and
 * moved in seconds of sound and by chapter.
 */
public final class DrmAudioStream
{
	/** activation code under which content for every player is made */
	private final static String NOT_ACTIVATED = "0x000000";

	private final static int BYTES_PER_SECOND = 3982;
	private final static int FRAME_SIZE = 104;

	private InputConnection source;
	private InputStream input;
	private int filePosition;

	private int[] blockOffsets;
	private int[] blockStarts;
	private int[] blockLengths;
	private int[] chapterStarts;
	private int length;
	private int position;

	private TeaCipher cipher;
	private int[] counter;
	private int[] keyBlock;
	private int keyBlockIndex;

	/**
	 * @param source the .aa file
	 * @param file its sections, read with mode 0
	 * @param activation activation code of the player
	 * @throws AudibleException if the file is not made for this player
	 */
	public DrmAudioStream(InputConnection source, SectionedFileReader file, String activation)
		throws IOException, AudibleException
	{
		this.source = source;
		TrackTable table = file.table;
		int blocks = table.blockCount;
		blockOffsets = new int[blocks];
		blockStarts = new int[blocks];
		blockLengths = new int[blocks];
		for(int k = 0; k < blocks; k++)
		{
			blockOffsets[k] = table.getBlockOffset(k) + 8;
			blockLengths[k] = table.getBlockSize(k) - 8;
			blockStarts[k] = length;
			length += blockLengths[k];
		}

		chapterStarts = new int[table.size];
		int block = 0;
		for(int c = 0; c < table.size; c++)
		{
			chapterStarts[c] = block < blocks ? blockStarts[block] : length;
			block += table.getKey(c);
		}

		counter = new int[8];
		setKey(activation);
		if(!startsWithFrame())
		{
			setKey(NOT_ACTIVATED);
			if(!startsWithFrame())
				throw new AudibleException("This title is not activated for this player.");
		}
		position = 0;
	}

	private void setKey(String activation)
	{
		cipher = playerCipher(activation);
		keyBlockIndex = -1;
	}

	/** @return the cipher under the player key of that activation code (see the layout above) */
	public static TeaCipher playerCipher(String activation)
	{
		int a = (int)Long.parseLong(activation.substring(2), 16);
		TeaCipher fixed = new TeaCipher(new HashState(true), true);
		HashState key = new HashState(false);
		int[] words = fixed.encrypt(toBlock(a, 0), 0);
		key.state0 = toInt(words, 0);
		key.state1 = toInt(words, 4);
		words = fixed.encrypt(toBlock(a, 1), 0);
		key.state2 = toInt(words, 0);
		key.state3 = toInt(words, 4);
		return new TeaCipher(key, true);
	}

	private boolean startsWithFrame() throws IOException
	{
		byte[] sync = new byte[4];
		position = 0;
		return read(sync, 0, 4) == 4 && sync[0] == -1 && sync[1] == -13 && sync[2] == 64 && sync[3] == -64;
	}

	private static int[] toBlock(int high, int low)
	{
		int[] block = new int[8];
		for(int i = 0; i < 4; i++)
		{
			block[i] = (high >>> (24 - 8 * i)) & 0xFF;
			block[i + 4] = (low >>> (24 - 8 * i)) & 0xFF;
		}
		return block;
	}

	private static int toInt(int[] bytes, int offset)
	{
		return bytes[offset] << 24 | bytes[offset + 1] << 16 | bytes[offset + 2] << 8 | bytes[offset + 3];
	}

	/**
	 * Reads decrypted audio from the current place on.
	 * 
	 * @return the number of bytes read, -1 at the end of the audio
	 */
	public final int read(byte[] b, int off, int len) throws IOException
	{
		int count = 0;
		int k = 0;
		while(count < len && position < length)
		{
			while(position >= blockStarts[k] + blockLengths[k])
				k++;
			moveTo(blockOffsets[k] + position - blockStarts[k]);
			int n = input.read(b, off + count, Math.min(len - count, blockStarts[k] + blockLengths[k] - position));
			if(n <= 0)
				break;
			for(int i = 0; i < n; i++)
				b[off + count + i] ^= keyByte(position + i);
			filePosition += n;
			position += n;
			count += n;
		}
		return count == 0 ? -1 : count;
	}

	/** Puts the input stream of the file at byte offset of the file. */
	private void moveTo(int offset) throws IOException
	{
		if(input == null || offset < filePosition)
		{
			if(input != null)
				input.close();
			input = source.openInputStream();
			filePosition = 0;
		}
		while(filePosition < offset)
		{
			long n = input.skip(offset - filePosition);
			if(n <= 0)
			{
				if(input.read() < 0)
					throw new IOException("end of file");
				n = 1;
			}
			filePosition += (int)n;
		}
	}

	private byte keyByte(int i)
	{
		int block = i >>> 3;
		if(block != keyBlockIndex)
		{
			// the payload is far below 2^32 bytes: the high word of the counter stays 0
			for(int j = 0; j < 4; j++)
				counter[4 + j] = (block >>> (24 - 8 * j)) & 0xFF;
			keyBlock = cipher.encrypt(counter, 0);
			keyBlockIndex = block;
		}
		return (byte)keyBlock[i & 7];
	}

	/** @return the current place, in seconds of sound from the start of the file (rounded) */
	public final int currentTime()
	{
		return (position + BYTES_PER_SECOND / 2) / BYTES_PER_SECOND;
	}

	/** Moves the current place seconds later (earlier if negative). */
	public final void fastForward(int seconds)
	{
		moveToAudio(position + seconds * BYTES_PER_SECOND);
	}

	/** Moves the current place seconds earlier (later if negative). */
	public final void rewind(int seconds)
	{
		moveToAudio(position - seconds * BYTES_PER_SECOND);
	}

	/** Moves to the start of the frame at audio byte p, within the audio. */
	private void moveToAudio(int p)
	{
		if(p < 0)
			p = 0;
		if(p > length)
			p = length;
		position = p - p % FRAME_SIZE;
	}

	/**
	 * Moves to the start of the chapter after the given one, if there is one.
	 * 
	 * @param chapter the chapter being played
	 * @return the chapter of the new place
	 */
	public final int nextChapter(int chapter)
	{
		if(chapter + 1 < chapterStarts.length)
			position = chapterStarts[chapter + 1];
		return currentChapter();
	}

	/**
	 * Moves to the start of the given chapter, or, if the current place is
	 * already there, to the start of the chapter before.
	 * 
	 * @param chapter the chapter being played
	 * @return the chapter of the new place
	 */
	public final int previousChapter(int chapter)
	{
		if(position > chapterStarts[chapter])
			position = chapterStarts[chapter];
		else if(chapter > 0)
			position = chapterStarts[chapter - 1];
		return currentChapter();
	}

	/** @return the chapter of the current place (0 = first) */
	public final int currentChapter()
	{
		int chapter = 0;
		while(chapter + 1 < chapterStarts.length && chapterStarts[chapter + 1] <= position)
			chapter++;
		return chapter;
	}

	/** Closes the file. */
	public final void close() throws IOException
	{
		if(input != null)
			input.close();
		input = null;
		source.close();
	}
}
