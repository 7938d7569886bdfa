package unnamed;

/**
 * 64-bit FNV-1a hash: starts at 0xcbf29ce484222325; for each byte b,
 * value = (value ^ (b &amp; 0xff)) * 0x100000001b3 (mod 2^64). getValue()
 * returns the signed long, so Long.toString(value, 16) may start with '-'.
 */
public final class HashDigest {

    private long value = 0xcbf29ce484222325L;

    /**
     * Adds the bytes to the hash.
     * 
     * @param data bytes to hash
     */
    public final void update(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            value ^= data[i] & 0xff;
            value *= 0x100000001b3L;
        }
    }

    public final long getValue() {
        return value;
    }
}
