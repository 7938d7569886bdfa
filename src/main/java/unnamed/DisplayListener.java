/*
 * Callbacks a screen sends its owner on item choice, selection changes, tab moves and back
 * presses.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public interface DisplayListener {
    public void itemChosen(Displayable screen);
    public void previousTab();
    public void nextTab();
    public void selectionChanged();
    public void backPressed(Displayable screen);
}
