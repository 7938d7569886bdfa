/*
 * Provides a form with a title and hours, minutes and seconds fields for picking a position within
 * a content length. setMaxDuration should run before any edits, because normalizeFields clamps
 * against that limit. Each edit of a time field is parsed, clamped and written back, and
 * getDurationMillis returns the stored result.
 */
package unnamed;

import com.renvovia.Audible;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public class TimeEntryForm extends Form {
    public TextField titleField;
    public TextField hoursField;
    public TextField minutesField;
    public TextField secondsField;

    private int hours;
    private int minutes;
    private int seconds;

    private int maxHours;
    private int maxMinutes;
    private int maxSeconds;

    public TimeEntryForm(final String title) {
        super(title);
        titleField = new TextField(null, null, 50, TextField.ANY);
        titleField.setLabel(Audible.localize("PROGRAM_DETAILS_TITLE_CAPTION"));
        hoursField = new TextField(Audible.localize("TIME_H"), null, 2, TextField.NUMERIC);
        minutesField = new TextField(Audible.localize("TIME_MIN"), null, 2, TextField.NUMERIC);
        secondsField = new TextField(Audible.localize("TIME_SEC"), null, 2, TextField.NUMERIC);

        this.append(titleField);
        this.append(hoursField);
        this.append(minutesField);
        this.append(secondsField);

        setItemStateListener(new javax.microedition.lcdui.ItemStateListener() {

            public final void itemStateChanged(final Item item) {
                if (item == hoursField || item == minutesField || item == secondsField) {
                    normalizeFields();
                }
            }

        });
    }

    public final void setTitleText(final String title) {
        if (title.length() > titleField.getMaxSize()) {
            // The limit is raised to the title length plus 10, because setString throws if the
            // text is longer than the field allows.
            titleField.setMaxSize(title.length() + 10);
        }
        titleField.setString(title);
    }

    public final String getTitleText() {
        return titleField.getString();
    }

    public final void setDuration(final long durationMillis) {
        // Splits milliseconds into whole parts; for example, 3725000 gives 3725 seconds, which is
        // 1 h, 2 min and 5 s.
        int remainingSeconds = (int) (durationMillis / 1000l);
        hours = remainingSeconds / 3600;
        remainingSeconds -= hours * 3600;
        minutes = remainingSeconds / 60;
        remainingSeconds -= minutes * 60;
        seconds = remainingSeconds;

        hoursField.setString(hours + "");
        minutesField.setString(minutes + "");
        secondsField.setString(seconds + "");
    }

    public final void setMaxDuration(final long durationMillis) {
        // Same split as setDuration, stored as the upper limit for normalizeFields.
        int remainingSeconds = (int) (durationMillis / 1000l);
        maxHours = remainingSeconds / 3600;
        remainingSeconds -= maxHours * 3600;
        maxMinutes = remainingSeconds / 60;
        remainingSeconds -= maxMinutes * 60;
        maxSeconds = remainingSeconds;
    }

    public final void normalizeFields() {
        int hh = 0;
        int mm = 0;
        int ss = 0;
        try {
            // A blank or unparsable field counts as 0.
            hh = Integer.parseInt(hoursField.getString());
        } catch (NumberFormatException nfe) {
            hh = 0;
        }
        try {
            mm = Integer.parseInt(minutesField.getString());
        } catch (NumberFormatException nfe) {
            mm = 0;
        }
        try {
            ss = Integer.parseInt(secondsField.getString());
        } catch (NumberFormatException nfe) {
            ss = 0;
        }
        if (mm >= 60) {
            mm = 59;
        }
        if (ss >= 60) {
            ss = 59;
        }

        // The limit is compared field by field. With a maximum of 1:02:05, an entry of 3:10:50
        // becomes 1:02:05, but 1:01:50 stays as it is because its minutes are below the maximum,
        // so seconds are not checked.
        if (hh >= maxHours) {
            hh = maxHours;
            if (mm >= maxMinutes) {
                mm = maxMinutes;
                if (ss > maxSeconds) {
                    ss = maxSeconds;
                }
            }
        }

        this.hours = hh;
        this.minutes = mm;
        this.seconds = ss;

        hoursField.setString(hh + "");
        minutesField.setString(mm + "");
        secondsField.setString(ss + "");
    }

    public final long getDurationMillis() {
        // Computed in int and then widened to long on return.
        return (hours * 3600 + minutes * 60 + seconds) * 1000;
    }
}
