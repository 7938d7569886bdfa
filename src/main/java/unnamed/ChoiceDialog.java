/*
 * Shows a titled list of option lines with OK and Cancel commands; both commands go to the
 * caller's listener, which reads the chosen line back through getSelection.
 */
package unnamed;

import com.renvovia.Audible;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ChoiceDialog extends TextCanvas {

	public Command okCommand = new Command(Audible.localize("OK"), Command.ITEM,
			1);
	private Command cancelCommand = new Command(
			Audible.localize("SOFTKEY_CANCEL"), Command.BACK, 1);

	public ChoiceDialog(String title, CommandListener parent) {
		super(title);
		((Displayable) this).addCommand(okCommand);
		((Displayable) this).addCommand(cancelCommand);
		((Displayable) this).setCommandListener(parent);
	}

	public final void setOptions(String[] options) {
		clearLines();
		for (int i = 0; i < options.length; i++)
			addLine(options[i]);
	}

	public final String getSelection() {
		return getLine(super.selectedLine);
	}
}
