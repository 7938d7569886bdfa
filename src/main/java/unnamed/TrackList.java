package unnamed;

import com.renvovia.Audible;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class TrackList extends List {
    private Vector titles = new Vector();
    private Vector durations = new Vector();
    private Vector paths = new Vector();

    public TrackList(String title, int listType) {
        super(title, listType);
    }

    public final int addTrack(String title, String path, long duration, 
            Image icon) {
        titles.addElement(title);
        durations.addElement(new Long(duration));
        paths.addElement(path);
        return super.append((new StringBuffer()).append(Audible.
                formatTime((int) (duration / 1000L))).
                append(" ").append(path).toString(), icon);
    }

    public final void deleteAll() {
        titles.removeAllElements();
        durations.removeAllElements();
        paths.removeAllElements();
        super.deleteAll();
    }

    public final String getSelectedTitle() {
        return (String) titles.elementAt(super.getSelectedIndex());
    }

    public final long getSelectedDuration() {
        return ((Long) durations.elementAt(super.getSelectedIndex())).
               longValue();
    }

    public final String getSelectedPath() {
        return (String) paths.elementAt(super.getSelectedIndex());
    }

    public final boolean hasTitlePrefix(String title) {
        for (int i = 0; i < titles.size(); i++) {
            String s = (String) titles.elementAt(i);
            if (s.startsWith(title)) {
                return true;
            }
        }
        return false;
    }

    public final Vector findTitlesWithPrefix(String prefix) {
        Vector result = new Vector();
        for (int i = 0; i < titles.size(); i++) {
            if (((String) titles.elementAt(i)).startsWith(prefix)) {
                result.addElement(titles.elementAt(i));
            }
        }
        return result;
    }
}
