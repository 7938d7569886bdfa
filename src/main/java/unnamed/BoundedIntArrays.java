/*
 * Keeps two separately sized int arrays behind index checks that report misses instead of throwing
 * for indexes past the end.
 */
package unnamed;

public final class BoundedIntArrays {
    public int lengthA;
    private int[] arrayA;
    public int lengthB;
    private int[] arrayB;

    public BoundedIntArrays(int lenA, int lenB) {
        this.lengthA = lenA;
        this.lengthB = lenB;
        this.arrayA = new int[lenA];
        this.arrayB = new int[lenB];
    }

    /**
     * Leaves both lengths at 0 with no arrays, so any put with a non-negative index returns false
     * and any such get returns -1.
     */
    public BoundedIntArrays() {
    }

    /**
     * Returns false and leaves the array unchanged when the index is at or past lengthA.
     */
    public final boolean putA(int index, int value) {
        if (index >= this.lengthA) {
            return false;
        }
        this.arrayA[index] = value;
        return true;
    }

    public final boolean putB(int index, int value) {
        if (index >= this.lengthB) {
            return false;
        }
        this.arrayB[index] = value;
        return true;
    }

    /**
     * Returns -1 both for out-of-range indexes and for a stored -1.
     */
    public final int getA(int index) {
        return index >= this.lengthA ? -1 : this.arrayA[index];
    }

    public final int getB(int index) {
        return index >= this.lengthB ? -1 : this.arrayB[index];
    }
}
