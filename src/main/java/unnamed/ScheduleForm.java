/*
 * Form for a subscription's download schedule: an auto-download checkbox, a download-now checkbox,
 * a one-entry format popup, a storage destination popup and a popup for how many recent issues to
 * keep, 1 to 5. The constructor builds the fixed items; refreshDestinations must run before
 * getDestination, since it fills the destination popup and the root paths that getDestination maps
 * back to. setIssue stores the subscription and writes its next-issue text, and the getters turn
 * the selections into values.
 */
package unnamed;

import com.renvovia.Audible;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class ScheduleForm extends Form {
    /**
     * Free bytes per root, kept index-aligned with rootPaths.
     */
    private Vector freeSizes = new Vector();
    /**
     * File system roots that could be opened, in listRoots order; the popup shows them reversed.
     */
    private Vector rootPaths = new Vector();
    public boolean updatePending = false;
    public StringItem nextIssueLabel = new StringItem("", "", Item.PLAIN);
    public ChoiceGroup autoDownloadGroup = new ChoiceGroup("", 
            ChoiceGroup.MULTIPLE);
    public ChoiceGroup downloadNowGroup = new ChoiceGroup("", 
            ChoiceGroup.MULTIPLE);
    public ChoiceGroup formatGroup = new ChoiceGroup("", 
            ChoiceGroup.POPUP);
    public ChoiceGroup destinationGroup = new ChoiceGroup("", 
            ChoiceGroup.POPUP);
    public ChoiceGroup keepIssuesGroup = new ChoiceGroup("", 
            ChoiceGroup.POPUP);
    public Subscription issue;

    public ScheduleForm() {
        super("Schedule");
        try {
            buildForm();
        } catch (Exception e) {
        }

    }

    private void buildForm() throws Exception {
        setTitle(Audible.localize("SCHEDULE"));
        nextIssueLabel.setLabel("");
        nextIssueLabel.setText("Next issue....");
        append(nextIssueLabel);

        autoDownloadGroup.setLabel("");
        autoDownloadGroup.append(Audible.localize(
                "SCHEDULE_AUTO_DOWNLOAD"), null);
        autoDownloadGroup.setFont(0, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        append(autoDownloadGroup);

        downloadNowGroup.setLabel("");
        downloadNowGroup.append(Audible.localize("SCHEDULE_DOWNLOAD_NOW"), null);
        downloadNowGroup.setFont(0, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        append(downloadNowGroup);

        formatGroup.setLabel(Audible.localize("PROGRAM_DETAILS_FORMAT_CAPTION"));
        formatGroup.append(Audible.localize("FORMAT_4"), null);
        formatGroup.setSelectedIndex(0, true);

        append(formatGroup);
        destinationGroup.setLabel(Audible.localize("SCHEDULE_TO"));
        append(destinationGroup);
        keepIssuesGroup.setLabel(Audible.localize("SCHEDULE_ISSUES_TO_KEEP"));
        keepIssuesGroup.append(Audible.localize("DOWNLOAD_SETTINGS_DLG_ISSUES_LATEST"), null);
        keepIssuesGroup.append(Audible.localize("DOWNLOAD_SETTINGS_DLG_ISSUES_2_RECENT"), null);
        keepIssuesGroup.append(Audible.localize("DOWNLOAD_SETTINGS_DLG_ISSUES_3_RECENT"), null);
        keepIssuesGroup.append(Audible.localize("DOWNLOAD_SETTINGS_DLG_ISSUES_4_RECENT"), null);
        keepIssuesGroup.append(Audible.localize("DOWNLOAD_SETTINGS_DLG_ISSUES_5_RECENT"), null);
        // Index 4 is the fifth choice, so five issues are kept by default.
        keepIssuesGroup.setSelectedIndex(4, true);
        append(keepIssuesGroup);
    }

    public final boolean isAutoDownload() {
        return autoDownloadGroup.isSelected(0);
    }

    public final void setAutoDownload(boolean flag) {
        autoDownloadGroup.setSelectedIndex(0, flag);
    }

    public final String getFormat() {
        return formatGroup.getString(formatGroup.getSelectedIndex());
    }

    /**
     * Maps popup index 0 to 4 onto a count of 1 to 5.
     */
    public final int getIssuesToKeep() {
        return keepIssuesGroup.getSelectedIndex() + 1;
    }

    /**
     * Clamps before selecting: 0 becomes 1 and anything above the item count becomes that count,
     * so 7 selects index 4 when there are five items.
     */
    public final void setIssuesToKeep(int old) {
        if (old == 0) {
            old = 1;
        }
        if (old > keepIssuesGroup.size()) {
            old = keepIssuesGroup.size();
        }
        keepIssuesGroup.setSelectedIndex(old - 1, true);
    }

    /**
     * Example: roots [a, b, c] are shown as c, b, a; choosing index 0 gives n = (3 - 1) - 0 = 2,
     * which is c.
     */
    public final String getDestination() {
        int n;
        // destinations were appended in reverse order of rootPaths
        n = (destinationGroup.size() - 1) - destinationGroup.getSelectedIndex();
        return (String) rootPaths.elementAt(n);
    }

    public final void setNextIssueText(String issueName) {
        nextIssueLabel.setText(issueName);
    }

    /**
     * Fills the localized template through three StringUtil.replaceFirst calls: "%S" gets the
     * author in quotes, then "%S " is replaced with nothing, then "%S" gets the publisher.
     */
    public final void setIssue(Subscription sub) {
        issue = sub;
        String text = Audible.localize("SCHEDULE_NEXT_ISSUE");
        text = StringUtil.replaceFirst(text, "%S", 
                "\"" + sub.author + "\"");
        text = StringUtil.replaceFirst(text, "%S ", "");
        text = StringUtil.replaceFirst(text, "%S", sub.publisher);

        setNextIssueText(text);
    }

    public final boolean isDownloadNow() {
        return downloadNowGroup.isSelected(0);
    }

    public final void refreshDestinations() {
        Enumeration e;
        // Clears the popup and both vectors first, so repeated calls rebuild the list instead of
        // adding to it.
        destinationGroup.deleteAll();
        Object s = null;
        Connection conn = null;
        e = FileSystemRegistry.listRoots();
        long freeSize = 0L;
        freeSizes.removeAllElements();
        rootPaths.removeAllElements();
        do {
            if (!e.hasMoreElements())
                break;
            s = (String) e.nextElement();
            try {
                // Free size and path are added together only after both the open and availableSize
                // succeed, which keeps the two vectors index-aligned.
                conn = (FileConnection) Connector.open((new StringBuffer()).append(
                        "file:///").append(((String) (s))).toString(), Connector.READ);
                freeSize = ((FileConnection) conn).availableSize();
                freeSizes.addElement(new Long(freeSize));
                rootPaths.addElement(((String) (s)));
            } catch (IOException ioe) {
                // roots that cannot be opened are not offered
                ioe.printStackTrace();
            } finally {
                if (conn != null)
                    try {
                        ((FileConnection) (conn)).close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                // Reset so that a failed open on the next root does not close this connection a
                // second time.
                conn = null;
            }
        } while (true);

        // Walks backwards, so popup order is the reverse of rootPaths, which getDestination
        // undoes.
        for (int i = rootPaths.size() - 1; i >= 0; i--) {
            s = (String) rootPaths.elementAt(i);
            String sz = Audible.formatSize(((Long) freeSizes.elementAt(
                    i)).longValue());
            // Roots starting with c or a are labeled as device memory, e or b as memory card, and
            // any other by its own name; every label carries the formatted free size.
            if (((String) (s)).startsWith("c") || ((String) (s)).startsWith("C") || ((String) (s)).
                    startsWith("a") || ((String) (s)).startsWith("A"))
                destinationGroup.append((new StringBuffer()).append(Audible.
                        localize("DEVICE_MEMORY")).append(" (").append(sz).
                        append(" ").append(Audible.
                                localize("DOWNLOAD_SETTINGS_DLG_FREE")).
                        append(")").toString(), null);
            else if (((String) (s)).startsWith("e") || ((String) (s)).
                    startsWith("E") || ((String) (s)).startsWith("b") || ((String) (s)).startsWith("B"))
                destinationGroup.append((new StringBuffer()).append(Audible.
                        localize("MEMORY_CARD")).append(" (").append(sz).
                        append(" ").append(Audible.
                                localize("DOWNLOAD_SETTINGS_DLG_FREE")).
                        append(")").toString(), null);
            else
                destinationGroup.append((new StringBuffer()).append((String) s).append(" (").append(sz).
                        append(" ").append(Audible.
                                localize("DOWNLOAD_SETTINGS_DLG_FREE")).
                        append(")").toString(), null);
        }

    }
}
