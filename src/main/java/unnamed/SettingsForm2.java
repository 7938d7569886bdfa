/*
 * Builds the preferences form with a jump-back choice and a volume choice from 0 to 10. It
 * converts between jump-back seconds and list positions, and treats the volume index itself as the
 * level. Any change made on screen is reported at once to the Audible object: a volume change
 * calls loadPlayerOptions and a jump-back change calls loadTimerSetting.
 */
package unnamed;

import com.renvovia.Audible;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

public final class SettingsForm2 extends Form {

    private Audible audible;
    public ChoiceGroup jumpBackGroup = new ChoiceGroup("", ChoiceGroup.POPUP);
    public ChoiceGroup volumeGroup = new ChoiceGroup("", ChoiceGroup.POPUP);

    public SettingsForm2(Audible audible) {
        super("");
        this.audible = audible;
        try {
            build();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void build() throws Exception {
        this.jumpBackGroup.setLabel(Audible.localize("SETTINGS_DLG_JUMP_BACK"));

        this.jumpBackGroup.append(Audible.localize("JUMP_BACK_5S"), null);
        this.jumpBackGroup.append(Audible.localize("JUMP_BACK_10S"), null);
        this.jumpBackGroup.append(Audible.localize("JUMP_BACK_20S"), null);
        this.jumpBackGroup.append(Audible.localize("JUMP_BACK_30S"), null);
        this.jumpBackGroup.append(Audible.localize("JUMP_BACK_1M"), null);
        this.jumpBackGroup.append(Audible.localize("JUMP_BACK_2M"), null);

        this.volumeGroup.setLabel(Audible.localize("SETTINGS_DLG_VOLUME"));
        // The entry index equals its label, so getVolume and setVolume use the index directly;
        // setVolume needs a value from 0 to 10.
        this.volumeGroup.append("0", null);
        this.volumeGroup.append("1", null);
        this.volumeGroup.append("2", null);
        this.volumeGroup.append("3", null);
        this.volumeGroup.append("4", null);
        this.volumeGroup.append("5", null);
        this.volumeGroup.append("6", null);
        this.volumeGroup.append("7", null);
        this.volumeGroup.append("8", null);
        this.volumeGroup.append("9", null);
        this.volumeGroup.append("10", null);

        this.setItemStateListener(new javax.microedition.lcdui.ItemStateListener()
        {

            public final void itemStateChanged(Item item)
            {
                if (item == volumeGroup) {
                    audible.loadPlayerOptions();
                } else if (item == jumpBackGroup) {
                    audible.loadTimerSetting();
                }
            }

        });

        this.setTitle(Audible.localize("PREFERENCES_TAB_CAPTION"));
        this.append(this.jumpBackGroup);
        this.append(this.volumeGroup);
    }

    public final void setJumpBackSeconds(final int i) {
        // Only 5, 10, 20, 30, 60 and 120 have entries; any other value selects the 30-second
        // entry.
        switch (i) {
        case 5:
            this.jumpBackGroup.setSelectedIndex(0, true);
            break;
        case 10:
            this.jumpBackGroup.setSelectedIndex(1, true);
            break;
        case 20:
            this.jumpBackGroup.setSelectedIndex(2, true);
            break;
        case 30:
            this.jumpBackGroup.setSelectedIndex(3, true);
            break;
        case 60:
            this.jumpBackGroup.setSelectedIndex(4, true);
            break;
        case 120:
            this.jumpBackGroup.setSelectedIndex(5, true);
            break;
        default:
            this.jumpBackGroup.setSelectedIndex(3, true);
            break;
        }
    }

    public final int getJumpBackSeconds() {
        // This mirrors setJumpBackSeconds, so a value set there and read back here gives the same
        // seconds, except that unsupported values come back as 30.
        switch (this.jumpBackGroup.getSelectedIndex()) {
        case 0:
            return 5;
        case 1:
            return 10;
        case 2:
            return 20;
        case 3:
            return 30;
        case 4:
            return 60;
        case 5:
            return 120;
        default:
            return 30;
        }
    }

    public final int getVolume() {
        return this.volumeGroup.getSelectedIndex();
    }

    public final void setVolume(final int v) {
        this.volumeGroup.setSelectedIndex(v, true);
    }
}
