/*
 * Builds and drives the download settings screen. It shows a book's or entry's details and offers
 * length, format, start position, destination and timing choices. It turns the chosen length into
 * an estimated download size. setContent or setItem fills the details. listRoots must run before
 * getSelectedRoot or getSelectedRootSize so that the roots and sizes vectors match the destination
 * list. setMode hides or restores the length and start choices. The item listener recomputes the
 * size when the length changes and sends the third start choice to the Audible picker, so
 * startMode keeps the last plain choice for restoreStartMode.
 */
package unnamed;

import com.renvovia.Audible;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class DownloadForm extends Form {
    /**
     * Estimated download size for the current length choice; set by setContent and updateSize, but
     * not by setItem.
     */
    public long sizeBytes = 0l;
    private StringItem titleItem = new StringItem(null, null);
    private StringItem authorItem = new StringItem(null, null);
    private StringItem durationItem = new StringItem(null, null);
    private StringItem sizeItem = new StringItem(null, null);
    private ChoiceGroup lengthGroup;
    private ChoiceGroup formatGroup = new ChoiceGroup(null, ChoiceGroup.POPUP);
    private ChoiceGroup startGroup = new ChoiceGroup(null, ChoiceGroup.POPUP);
    private ChoiceGroup destinationGroup = new ChoiceGroup(null, ChoiceGroup.POPUP);
    private ChoiceGroup whenGroup = new ChoiceGroup(null, ChoiceGroup.POPUP);
    public BookInfo info;
    public Category item;

    private Audible audible;
    /**
     * 0 shows the length and start choices, 1 hides them; the form is built in the 0 layout,
     * matching the field's default.
     */
    public int mode;
    /**
     * Free bytes per root as Long, kept index-aligned with roots because listRoots adds to both in
     * the same step.
     */
    private Vector sizes;
    private Vector roots;

    /**
     * Last start choice made directly (0 or 1), or 2 via startFromOther; opening the picker from
     * the list does not change it.
     */
    private int startMode = 0;

    public DownloadForm(Audible audible) {
        super("AudibleAir - Download");
        this.audible = audible;
        sizes = new Vector();
        roots = new Vector();
        try {
            build();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void build() throws Exception
    {
        // This default list is replaced by setContent, which offers only the lengths shorter than
        // the content.
        lengthGroup = new ChoiceGroup(null, ChoiceGroup.POPUP);
        lengthGroup.setLabel(Audible.localize("DOWNLOAD_SETTINGS_DLG_LENGTH"));
        this.lengthGroup.append("5 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
        this.lengthGroup.append("10 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
        this.lengthGroup.append("30 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
        this.lengthGroup.append("60 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
        this.lengthGroup.append("90 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
        this.lengthGroup.append("120 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
        // Every list built in this class ends with this literal, unlocalized entry;
        // parseLengthSeconds matches it by text, and setLengthIndex clamps to it.
        this.lengthGroup.append("Whole content", null);
        lengthGroup.setSelectedIndex(0, true);

        formatGroup.setLabel(Audible.localize("DOWNLOAD_SETTINGS_DLG_FORMAT"));
        formatGroup.append(Audible.localize("FORMAT_4"), null);

        startGroup.append(Audible.localize("START_FROM_START"), null);
        startGroup.append(Audible.localize("START_FROM_LAST_HEARD"), null);
        startGroup.append(Audible.localize("START_FROM_OTHER"), null);
        startGroup.setLabel(Audible.localize("DOWNLOAD_SETTINGS_DLG_START"));
        startGroup.setSelectedIndex(0, true);

        // Placeholder entries only; listRoots replaces them with the real file system roots.
        destinationGroup.append("Card", null);
        destinationGroup.setSelectedIndex(0, true);
        destinationGroup.append("Phone", null);
        destinationGroup.setLabel(Audible.localize("DOWNLOAD_SETTINGS_DLG_TO"));

        whenGroup.append(Audible.localize("DOWNLOAD_SETTINGS_DLG_WHEN_NOW"), null);
        whenGroup.append(Audible.localize("DOWNLOAD_SETTINGS_DLG_WHEN_NEXT_AUTO_REFRESH"), null);
        whenGroup.setSelectedIndex(0, true);
        whenGroup.setLabel(Audible.localize("DOWNLOAD_SETTINGS_DLG_WHEN"));

        this.append(titleItem);
        this.append(authorItem);
        this.append(durationItem);
        this.append(sizeItem);
        this.append(lengthGroup);
        this.append(formatGroup);
        this.append(startGroup);
        this.append(destinationGroup);
        this.append(whenGroup);

        // The form order is title, author, duration, size, length, format, start, destination,
        // when; setMode relies on indexes 4 and 6.
        this.setItemStateListener(new javax.microedition.lcdui.ItemStateListener()
        {

            public final void itemStateChanged(Item item)
            {
                if (item == lengthGroup) {
                    updateSize();
                } else if (item == startGroup) {
                    // The third entry opens the picker and leaves startMode unchanged, so
                    // restoreStartMode can return to the earlier choice if the picker is left.
                    if (startGroup.getSelectedIndex() == 2) {
                        audible.showStartTimePicker();
                    } else {
                        startMode = startGroup.getSelectedIndex();
                    }
                }
            }

        });
    }

    public final void setContent(final BookInfo info) {
        this.info = info;
        // Whole seconds, used only to choose which length entries fit.
        final int duration = (int) (info.durationMillis / 1000l);

        // The first line shows info.author and the second shows info.narrator.
        this.titleItem.setText(info.author + "\n");
        this.authorItem.setText((info.narrator));
        this.durationItem.setText(" " + Audible.formatTime((int) (info.durationMillis / 1000l)));

        // Each threshold offers only the lengths below the duration. For example, 2000 seconds
        // falls under 3600 and gets 5, 10, 30 and whole content. A popup list selects its first
        // entry after the refill, so the size below is for 5 minutes or the whole content.
        this.lengthGroup.deleteAll();
        if (duration < 300) {
            this.lengthGroup.append("Whole content", null);
        } else if (duration < 600) {
            this.lengthGroup.append("5 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
            this.lengthGroup.append("Whole content", null);
        } else if (duration < 1800) {
            this.lengthGroup.append("5 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
            this.lengthGroup.append("10 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
            this.lengthGroup.append("Whole content", null);
        } else if (duration < 3600) {
            this.lengthGroup.append("5 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
            this.lengthGroup.append("10 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
            this.lengthGroup.append("30 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
            this.lengthGroup.append("Whole content", null);
        } else if (duration < 5400) {
            this.lengthGroup.append("5 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
            this.lengthGroup.append("10 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
            this.lengthGroup.append("30 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
            this.lengthGroup.append("60 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
            this.lengthGroup.append("Whole content", null);
        } else if (duration < 7200) {
            this.lengthGroup.append("5 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
            this.lengthGroup.append("10 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
            this.lengthGroup.append("30 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
            this.lengthGroup.append("60 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
            this.lengthGroup.append("90 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
            this.lengthGroup.append("Whole content", null);
        } else {
            this.lengthGroup.append("5 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
            this.lengthGroup.append("10 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
            this.lengthGroup.append("30 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
            this.lengthGroup.append("60 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
            this.lengthGroup.append("90 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
            this.lengthGroup.append("120 " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
            this.lengthGroup.append("Whole content", null);
        }

        // Computed right after the refill, so the size matches the newly selected first entry.
        this.sizeBytes = AudioBufferSizes.computeBufferSize(4, this.getSelectedLengthSeconds());
        this.sizeItem.setText(Audible.localize("DOWNLOAD_SETTINGS_DLG_SIZE") + ": "
                + Audible.formatSize(this.sizeBytes));
    }

    public final void setItem(final Category item) {
        this.item = item;

        this.titleItem.setText(item.title + "\n");
        this.authorItem.setText("");
        this.durationItem.setText(item.duration + "");

        // Uses item.duration directly and leaves sizeBytes unchanged.
        this.sizeItem.setText(Audible.localize("DOWNLOAD_SETTINGS_DLG_SIZE") + ": "
                + Audible.formatSize(AudioBufferSizes.computeBufferSize(4, item.duration)));
    }

    public final void setMode(final int m) {
        // Going back to mode 0 reinserts length at 4, which shifts format to 5, so start goes back
        // at 6.
        if (mode == 1 && m == 0) {
            this.insert(4, this.lengthGroup);
            this.insert(6, this.startGroup);
        } else if (mode == 0 && m == 1) {
            // After index 4 is removed, format moves to 4 and start to 5, so the second delete
            // removes the start choice.
            this.delete(4);
            this.delete(5);
        }
        mode = m;
    }

    public final int getSelectedLengthSeconds() {
        String lenStr = lengthGroup.getString(lengthGroup.getSelectedIndex());
        return parseLengthSeconds(lenStr);
    }

    // destination entries are listed in reverse order of the roots
    public final String getSelectedRoot() {
        // With roots [A, B, C] the list shows C, B, A; selecting entry 0 gives 3 - 1 - 0 = 2,
        // which is C.
        int index = destinationGroup.size() - 1 - destinationGroup.getSelectedIndex();
        return (String) roots.elementAt(index);
    }

    public final long getSelectedRootSize() {
        // Uses the same reversal as getSelectedRoot, so the size belongs to the same root.
        int index = destinationGroup.size() - 1 - destinationGroup.getSelectedIndex();
        return ((Long) sizes.elementAt(index)).longValue();
    }

    /**
     * 
     * @return 0: from the start, -2: from the last heard position, -1: from another position
     */

    public final long getStartOffset() {
        // The selected index maps to the codes described above; any index other than 0 or 1 gives
        // -1.
        if (startGroup.getSelectedIndex() == 0) {
            return 0l;
        } else if (startGroup.getSelectedIndex() == 1) {
            return -2l;
        } else {
            return -1l;
        }
    }

    public final void startFromLastHeard() {
        startGroup.setSelectedIndex(1, true);
        // These setters also update startMode, so a later restoreStartMode returns to this choice.
        startMode = 1;
    }

    public final void startFromStart() {
        startGroup.setSelectedIndex(0, true);
        startMode = 0;
    }

    public final void startFromOther() {
        startGroup.setSelectedIndex(2, true);
        startMode = 2;
    }

    public final void restoreStartMode() {
        // Used to put the list back after the picker opened from the third entry, since that
        // selection never reached startMode.
        startGroup.setSelectedIndex(startMode, true);
    }

    public final int getWhen() {
        return whenGroup.getSelectedIndex();
    }

    public final void setWhen(final int when) {
        whenGroup.setSelectedIndex(when, true);
    }

    public final void setLengthIndex(final int lengthIndex) {
        // An index past the end selects the last entry, which is always whole content; a negative
        // index is passed through to the ChoiceGroup.
        if (lengthIndex >= lengthGroup.size()) {
            lengthGroup.setSelectedIndex(lengthGroup.size() - 1, true);
        } else {
            lengthGroup.setSelectedIndex(lengthIndex, true);
        }
    }

    public final void listRoots() {
        destinationGroup.deleteAll();
        sizes.removeAllElements();
        roots.removeAllElements();
        // All three lists are cleared first so that roots, sizes and the visible entries are
        // rebuilt together.
        Enumeration e = FileSystemRegistry.listRoots();
        FileConnection fc = null;
        long avail = 0l;
        while (e.hasMoreElements()) {
            String root = (String) e.nextElement();
            try {
                // A root that cannot be opened or sized is skipped in both vectors, which keeps
                // them aligned.
                fc = (FileConnection) Connector.open("file:///" + root,
                        Connector.READ);
                avail = fc.availableSize();
                sizes.addElement(new Long(avail));
                roots.addElement(root);
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                if (fc != null) {
                    try {
                        fc.close();
                    } catch (IOException ex2) {
                        ex2.printStackTrace();
                    }
                }
            }
            // Cleared so that, if the next open fails, the finally block does not close this
            // connection a second time.
            fc = null;
        }

        // Walks backwards, so the visible list is in reverse root order; the index arithmetic in
        // getSelectedRoot undoes this.
        for (int i = roots.size() - 1; i >= 0; i--) {
            String rootName = (String) roots.elementAt(i);
            String size = Audible.formatSize(((Long) sizes.elementAt(i)).longValue());
            // Roots starting with c or a are labelled as device memory and roots starting with e
            // or b as memory card; any other root shows its raw name.
            if (rootName.startsWith("c") || rootName.startsWith("C") || rootName.startsWith("a")
                    || rootName.startsWith("A")) {
                destinationGroup.append(Audible.localize("DEVICE_MEMORY") + " (" + size + " "
                        + Audible.localize("DOWNLOAD_SETTINGS_DLG_FREE") + ")", null);
            } else if (rootName.startsWith("e") || rootName.startsWith("E") || rootName.startsWith("b")
                    || rootName.startsWith("B")) {
                destinationGroup.append(Audible.localize("MEMORY_CARD") + " (" + size + " "
                        + Audible.localize("DOWNLOAD_SETTINGS_DLG_FREE") + ")", null);
            } else {
                destinationGroup.append(rootName + " (" + size + " "
                        + Audible.localize("DOWNLOAD_SETTINGS_DLG_FREE") + ")", null);
            }
        }
    }

    public final void updateSize() {
        // Called by the listener whenever the length choice changes.
        int len = this.getSelectedLengthSeconds();
        if (len == -1) {
            len = (int) this.info.durationMillis;
        }
        this.sizeBytes = AudioBufferSizes.computeBufferSize(4, len);
        this.sizeItem.setText(Audible.localize("DOWNLOAD_SETTINGS_DLG_SIZE") + ": "
                + Audible.formatSize(this.sizeBytes));
    }

    /**
     * 
     * @param lenStr
     * @return the selected length in seconds; for "Whole content" the full length
     */

    private int parseLengthSeconds(final String lenStr) {
        // Compared by the literal text, which is why that entry is never localized.
        if (lenStr.equalsIgnoreCase("Whole content")) {
            if (this.mode == 0) {
                // Mode 0 reads the book set by setContent, and mode 1 reads the entry set by
                // setItem; the matching one must have been set.
                return ((int) this.info.durationMillis / 1000);
            } else {
                return this.item.duration;
            }
        } else {
            // Entries look like "30 " plus the localized word; the number before the first space,
            // 30, becomes 30 * 60 = 1800 seconds.
            int pos = lenStr.indexOf(" ");
            String minutesStr = lenStr.substring(0, pos);
            int minutes = Integer.parseInt(minutesStr);
            return minutes * 60;
        }
    }

}
