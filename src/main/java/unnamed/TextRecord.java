/*
 * Holds six public string fields that stay null until callers assign them.
 */
package unnamed;

public final class TextRecord {
    public String key;
    public String value;
    public String label;
    public String name;
    public String type;
    public String extra;

    public TextRecord() {
    }
}
