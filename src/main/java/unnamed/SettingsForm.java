/*
 * Builds a preferences form with a display-mode heading, two line-count pickers, a tip and a
 * vacation checkbox, all labelled through Audible.localize. Getters and setters translate between
 * choice indices and line counts. Vacation mode reaches the static Audible.onVacation only through
 * applyVacationMode, which the item listener calls whenever the user toggles the checkbox.
 */
package unnamed;

import com.renvovia.Audible;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

public final class SettingsForm extends Form {
    public ChoiceGroup bookLines          = new ChoiceGroup("", ChoiceGroup.POPUP);
    public ChoiceGroup subscriptionLines  = new ChoiceGroup("", ChoiceGroup.POPUP);
    public StringItem  displayMode        = new StringItem(null, null, StringItem.PLAIN);
    public StringItem  tip                = new StringItem(null, null, StringItem.PLAIN);
    public ChoiceGroup vacationMode       = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);

    public SettingsForm() {
        super("");
        // A failure while building is only printed, leaving the form with whatever items were
        // appended before it.
        try {
            buildForm();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void buildForm() throws Exception {
        displayMode.setLabel(Audible.localize("SETTINGS_DISPLAY_MODE"));

        bookLines.setLabel(Audible.localize("SETTINGS_BOOKS"));
        bookLines.append("1 " + Audible.localize("SETTINGS_LINE"), null);
        bookLines.append("2 " + Audible.localize("SETTINGS_LINES"), null);

        subscriptionLines.setLabel(Audible.localize("SETTINGS_SUBSCRIPTIONS"));
        subscriptionLines.append("1 " + Audible.localize("SETTINGS_LINE"), null);
        subscriptionLines.append("2 " + Audible.localize("SETTINGS_LINES"), null);

        tip.setLabel(Audible.localize("SETTINGS_TIP"));
        tip.setText(Audible.localize("SETTINGS_TIP_MESSAGE"));

        vacationMode.setLabel(Audible.localize("VACATION_MODE"));
        vacationMode.append(Audible.localize("SETTINGS_SUSPEND"), null);

        setTitle(Audible.localize("PREFERENCES_TAB_CAPTION"));
        append(displayMode);
        append(bookLines);
        append(subscriptionLines);
        append(tip);
        append(vacationMode);

        // The listener reacts only to the vacation checkbox; the line-count choices are read later
        // through the getters.
        setItemStateListener(new ItemStateListener() {
            private final SettingsForm form = SettingsForm.this;

            public final void itemStateChanged(Item item) {
                if (item == form.vacationMode) {
                    form.applyVacationMode();
                }
            }
        });
    }

    /**
     * The first entry maps to 2 and any other selection to 3.
     */
    public final int getBookLines() {
        return bookLines.getSelectedIndex() == 0 ? 2 : 3;
    }

    /**
     * Any count other than 2 selects the second entry, so setBookLines(5) later reads back as 3.
     */
    public final void setBookLines(int lines) {
        bookLines.setSelectedIndex(lines == 2 ? 0 : 1, true);
    }

    public final int getSubscriptionLines() {
        return subscriptionLines.getSelectedIndex() == 0 ? 2 : 3;
    }

    /**
     * Same mapping as setBookLines: only 2 selects the first entry.
     */
    public final void setSubscriptionLines(int lines) {
        subscriptionLines.setSelectedIndex(lines == 2 ? 0 : 1, true);
    }

    public final boolean isVacationMode() {
        return vacationMode.isSelected(0);
    }

    /**
     * MIDP does not notify the item listener of changes made by the application, so
     * applyVacationMode must be called after this for Audible.onVacation to match.
     */
    public final void setVacationMode(boolean vacation) {
        vacationMode.setSelectedIndex(0, vacation);
    }

    /**
     * Copies the checkbox state into the static Audible.onVacation flag.
     */
    public final void applyVacationMode() {
        Audible.onVacation = vacationMode.isSelected(0);
    }
}
