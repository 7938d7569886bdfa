/*
 * List of bookmarks whose labels show a formatted time and a name, with each entry's key, position
 * and name kept in three vectors indexed like the list items. appendBookmark and deleteAll change
 * the list and the vectors together, so the getSelected methods can read an entry's data at the
 * list's selected index.
 */
package unnamed;

import com.renvovia.Audible;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class TrackList extends List {
    private Vector bookmarkKeys = new Vector();
    private Vector bookmarkPositions = new Vector();
    private Vector bookmarkNames = new Vector();

    public TrackList(String title, int listType) {
        super(title, listType);
    }

    /**
     * The label is formatTime of whole seconds plus the name, so 125999 ms passes 125; returns the
     * new item's index from List.append.
     */
    public final int appendBookmark(String bookmarkKey, String bookmarkName, long positionMillis, 
            Image icon) {
        bookmarkKeys.addElement(bookmarkKey);
        bookmarkPositions.addElement(new Long(positionMillis));
        bookmarkNames.addElement(bookmarkName);
        return super.append((new StringBuffer()).append(Audible.
                formatTime((int) (positionMillis / 1000L))).
                append(" ").append(bookmarkName).toString(), icon);
    }

    public final void deleteAll() {
        bookmarkKeys.removeAllElements();
        bookmarkPositions.removeAllElements();
        bookmarkNames.removeAllElements();
        super.deleteAll();
    }

    public final String getSelectedKey() {
        return (String) bookmarkKeys.elementAt(super.getSelectedIndex());
    }

    public final long getSelectedPosition() {
        return ((Long) bookmarkPositions.elementAt(super.getSelectedIndex())).
               longValue();
    }

    public final String getSelectedName() {
        return (String) bookmarkNames.elementAt(super.getSelectedIndex());
    }

    /**
     * True on the first key that starts with keyPrefix; false when none does or the list is empty.
     */
    public final boolean hasKeyPrefix(String keyPrefix) {
        for (int i = 0; i < bookmarkKeys.size(); i++) {
            String s = (String) bookmarkKeys.elementAt(i);
            if (s.startsWith(keyPrefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new vector of matching keys in list order, empty when none match.
     */
    public final Vector findKeysWithPrefix(String prefix) {
        Vector result = new Vector();
        for (int i = 0; i < bookmarkKeys.size(); i++) {
            if (((String) bookmarkKeys.elementAt(i)).startsWith(prefix)) {
                result.addElement(bookmarkKeys.elementAt(i));
            }
        }
        return result;
    }
}
