/*
 * Encrypts one 8-byte block with a block cipher in the style of TEA. The key comes from four state
 * fields of a hash object, and each byte sits in its own int. The constructor loads the key once,
 * and each encrypt call is independent of the others.
 */
package unnamed;

public final class TeaCipher {
    private long delta;
    private int[] key;

    public TeaCipher(HashState hash, boolean flag) {
        this.delta = Long.parseLong("2654435769");
        this.loadKey(hash);
    }

    // Encrypts one 8-byte block (one byte per int) with 8 TEA-style rounds.
    public final int[] encrypt(int[] data, int offset) {
        // rounds starts at 9, and the pre-decrement loop stops when it reaches 0.
        int rounds = 32 - 23;
        long sum = 0;

        // Reads eight entries starting at offset and packs them most significant first. The int
        // shifts can give negative values, which toUint32 then corrects.
        long x0 = data[offset++] << 24 | data[offset++] << 16 |
                  data[offset++] << 8  | data[offset++];
        long x1 = data[offset++] << 24 | data[offset++] << 16 |
                  data[offset++] << 8  | data[offset];

        x0 = toUint32(x0);
        x1 = toUint32(x1);

        while (--rounds > 0) {
            // sum grows by delta before each round, and both halves mix it in.
            sum = toUint32(add(toUint32(sum), toUint32(this.delta)));
            x0 = toUint32(add(x0,
                toUint32(toUint32(add(x1 << 4, this.key[0])) ^
                         toUint32(add(x1, sum)) ^
                         toUint32(add(x1 >> 5, this.key[1])))));
            x1 = toUint32(add(x1,
                toUint32(toUint32(add(x0 << 4, this.key[2])) ^
                         toUint32(add(x0, sum)) ^
                         toUint32(add(x0 >> 5, this.key[3])))));
        }

        // Each call returns a new 8-entry array and leaves the input array unchanged.
        int[] result = new int[8];
        writeBigEndian(result, 0, x0);
        writeBigEndian(result, 4, x1);
        return result;
    }

    private void loadKey(HashState hash) {
        this.key = new int[4];
        this.key[0] = hash.state0;
        this.key[1] = hash.state1;
        this.key[2] = hash.state2;
        this.key[3] = hash.state3;
    }

    private static long add(long a, long b) {
        long result;
        result = a + b;
        return result;
    }

    /**
     * Keeps only the low 32 bits as an unsigned value, so -1 becomes 4294967295.
     */
    private static long toUint32(long value) {
        return value << 32 >>> 32;
    }

    /**
     * Writes the value most significant byte first, so 0x01020304 becomes 1, 2, 3, 4 at offset
     * through offset+3.
     */
    private static boolean writeBigEndian(int[] out, int offset, long value) {
        out[0 + offset] = (int)((value & 0xFF000000L) >> 24);
        out[1 + offset] = (int)((value & 0x00FF0000L) >> 16);
        out[2 + offset] = (int)((value & 0x0000FF00L) >> 8);
        out[3 + offset] = (int)(value & 0x000000FFL);
        return true;
    }
}
