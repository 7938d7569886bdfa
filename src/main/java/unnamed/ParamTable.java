/*
 * Holds a fixed-size list of string keys and values filled by 1-based position, with a
 * case-insensitive lookup by key, plus dimensions, version and flags fields set by callers.
 */
package unnamed;

public final class ParamTable {
    private String keys[];
    private String values[];
    public BoundedIntArrays dimensions;
    public int size = 0;
    public int version;
    public short flags;

    public ParamTable(final int tableSize) {
        this.size = tableSize;
        this.keys = new String[tableSize];
        this.values = new String[tableSize];
        this.version = 0;
        this.flags = 0;
    }

    public final void setDimensions(final int rows, final int columns) {
        this.dimensions = new BoundedIntArrays(rows, columns);
    }

    public final void setKey(final int position, final String key) {
        // Positions start at 1, so position 1 fills slot 0.
        this.keys[position - 1] = key;
    }

    public final void setValue(final int position, final String value) {
        this.values[position - 1] = value;
    }

    public final String getValue(final String key) {
        for (int i = 0; i < this.size; i++) {
            // String.valueOf turns an unset slot into the text "null", so it does not throw. The
            // first matching key wins when keys repeat.
            if (String.valueOf(this.keys[i]).equalsIgnoreCase(String.valueOf(key))) { return this.values[i]; }
        }
        return null;
    }

    public final String getUserAlias() {
        return getValue("user_alias");
    }

}
