/*
 * Builds a login form with a user name field, a password field, a one-option checkbox for masking
 * and an info line, all with localized labels. The form listens to its own items. Toggling the
 * checkbox switches the password field between PASSWORD and ANY constraints and writes its current
 * text back into it.
 */
package unnamed;

import com.renvovia.Audible;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class LoginForm extends Form implements ItemStateListener {
    /**
     * Both fields hold at most 50 characters.
     */
    public TextField username = new TextField(null, null, 50, TextField.ANY);
    public TextField password = new TextField(null, null, 50, TextField.PASSWORD);
    public ChoiceGroup maskChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
    /**
     * The "N/A" text is replaced with the localized info text in buildForm.
     */
    public StringItem infoItem = new StringItem(null, "N/A", Item.PLAIN);

    public LoginForm() {
        super("");
        setItemStateListener(this);

        // Any exception from buildForm is dropped, so the form keeps whatever items were appended
        // before it.
        try {
            buildForm();
        } catch (Exception e) {
            // ignore
        }
    }

    private void buildForm() throws Exception {
        setTitle(Audible.localize("LOGIN_TITLE"));
        username.setLabel(Audible.localize("LOGIN_USER"));
        this.append(username);
        password.setLabel(Audible.localize("LOGIN_PASSWORD"));
        this.append(password);
        maskChoice.append(Audible.localize("LOGIN_MASK"), null);
        maskChoice.setFont(0, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        maskChoice.setLabel("");
        // Masking starts on, which matches the PASSWORD constraint the password field is created
        // with.
        maskChoice.setSelectedIndex(0, true);
        this.append(maskChoice);

        infoItem.setLabel("");
        this.infoItem.setText(Audible.localize("LOGIN_INFO"));
        this.append(infoItem);
    }

    public final String getUsername() {
        return username.getString();
    }

    public final String getPassword() {
        return password.getString();
    }

    public final void itemStateChanged(Item item) {
        // Only changes to the masking checkbox matter. Edits to the text fields are ignored.
        if (item == maskChoice) {
            String pass;
            if (maskChoice.isSelected(0)) {
                password.setConstraints(TextField.PASSWORD);
            } else {
                password.setConstraints(TextField.ANY);
            }

            pass = password.getString();
            password.setString(pass);
        }
    }
}
