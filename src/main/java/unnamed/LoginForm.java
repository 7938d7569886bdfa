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
    public TextField username = new TextField((String) null, (String) null, 50, 0);
    public TextField password = new TextField((String) null, (String) null, 50, 65536);
    public ChoiceGroup maskChoice = new ChoiceGroup((String) null, 2);
    public StringItem infoItem = new StringItem((String) null, "N/A", 0);

    public LoginForm() {
        super("");
        setItemStateListener(this);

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
        maskChoice.setFont(0, Font.getFont(0, 0, 8));
        maskChoice.setLabel("");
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
        if (item == maskChoice) {
            String pass;
            if (maskChoice.isSelected(0)) {
                password.setConstraints(65536);
            } else {
                password.setConstraints(0);
            }

            pass = password.getString();
            password.setString(pass);
        }
    }
}
