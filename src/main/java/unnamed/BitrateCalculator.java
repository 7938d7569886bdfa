package unnamed;

import com.renvovia.Audible;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

/**
 * Per-title "Options" form: daily auto-refresh on/off, the hour it runs and how much it downloads.
 */
public final class BitrateCalculator extends Form {
    // download lengths in minutes, the same choices as the download form; -1 = whole content
    private static final int[] LENGTHS = { 5, 10, 30, 60, 90, 120, -1 };

    private ChoiceGroup refreshGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
    private ChoiceGroup hourGroup = new ChoiceGroup("", ChoiceGroup.POPUP);
    private ChoiceGroup lengthGroup = new ChoiceGroup("", ChoiceGroup.POPUP);
    private long endTime;

    public BitrateCalculator() {
        super(Audible.localize("OPTIONS_TAB_CAPTION"));
        refreshGroup.append(Audible.localize("AUTOREFRESH"), null);
        append(refreshGroup);
        for (int hour = 0; hour < 24; hour++) {
            hourGroup.append(format(hour), null);
        }
        append(hourGroup);
        lengthGroup.setLabel(Audible.localize("DOWNLOAD_SETTINGS_DLG_LENGTH"));
        for (int i = 0; i < LENGTHS.length - 1; i++) {
            lengthGroup.append(LENGTHS[i] + " " + Audible.localize("DOWNLOAD_SETTINGS_DLG_MINUTES"), null);
        }
        lengthGroup.append("Whole content", null);
        append(lengthGroup);
    }

    public final void setAutoRefresh(boolean on) {
        refreshGroup.setSelectedIndex(0, on);
    }

    public final boolean isAutoRefresh() {
        return refreshGroup.isSelected(0);
    }

    /** switching auto-refresh on needs the disclaimer first */
    public final boolean needsDisclaimer() {
        return isAutoRefresh();
    }

    public final void setRefreshHour(int hour) {
        hourGroup.setSelectedIndex(hour, true);
    }

    public final int getRefreshHour() {
        return hourGroup.getSelectedIndex();
    }

    public final void setEndTime(long time) {
        endTime = time;
    }

    public final long getEndTime() {
        return endTime;
    }

    public final void setLengthChoice(int index) {
        lengthGroup.setSelectedIndex(index < lengthGroup.size() ? index : 0, true);
    }

    public final int getLengthChoice() {
        return lengthGroup.getSelectedIndex();
    }

    /** @return the seconds an auto-refresh downloads, -1 for the whole title */
    public final int getRefreshSeconds() {
        int minutes = LENGTHS[lengthGroup.getSelectedIndex()];
        return minutes < 0 ? -1 : minutes * 60;
    }

    /** @return the bytes an auto-refresh of that length takes */
    public final int getRefreshBytes() {
        return AudioBufferSizes.computeBufferSize(4, getRefreshSeconds() < 0 ? 0 : getRefreshSeconds());
    }

    public final String format(int hour) {
        return (hour < 10 ? "0" : "") + hour + ":00";
    }
}
