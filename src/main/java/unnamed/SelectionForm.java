package unnamed;

import com.renvovia.Audible;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class SelectionForm extends TextCanvas implements CommandListener, DisplayListener
{

    /**
     * Each help topic becomes one line. Line order defines the page numbers used below.
     */
    public SelectionForm(String s, Audible app)
    {
        super(s);
        audible = app;
        addCommand(app.cmdConfirm);
        addCommand(app.cmdBack);
        String topics[] = app.loadHelpTopics();
        for(int i = 0; i < topics.length; i++)
            addLine(topics[i]);

        setCommandListener(this);
        // Routes DisplayListener callbacks (back, item chosen) to this form.
        listener = this;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == audible.cmdConfirm)
            audible.showPage(super.selectedLine + 1);
        else
            audible.returnToMain();
    }

    public final String getSelectedItem()
    {
        return getLine(super.selectedLine);
    }

    public final void backPressed(Displayable d)
    {
        audible.returnToMain();
    }

    /**
     * Tab and selection callbacks are no-ops because this form has no tabs.
     */
    public final void previousTab()
    {
    }

    public final void nextTab()
    {
    }

    public final void selectionChanged()
    {
    }

    public final void itemChosen(Displayable d)
    {
        audible.showPage(super.selectedLine + 1);
    }

    private Audible audible;
}
