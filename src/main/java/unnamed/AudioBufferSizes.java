package unnamed;

public final class AudioBufferSizes {

    /**
     * Returns the size of a title of the given length in seconds, in the given audio format (2, 3 or 4).
     * 
     * @return the buffer size in bytes
     */
    static public int computeBufferSize(final int audioFormat, final int durationSeconds) {
        final int base;
        switch (audioFormat) {
        case 2:
            base = 8452;
            break;
        case 3:
            base = 16008;
            break;
        case 4:
            base = 31858;
            break;
        default:
            base = 8452;
            break;
        }
        // Unknown formats use the format-2 rate. E.g. format 2 for 10 s: 8452 × 10 + 20480 =
        // 105000, and / 8 = 13125.
        int size = base * durationSeconds;
        size += 20 * 1024; // add in a little extra for various overheads
        if (0 != size)
            size /= 8;
        return size;
    }
}
