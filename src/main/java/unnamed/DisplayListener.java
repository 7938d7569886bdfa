package unnamed;

import javax.microedition.lcdui.Displayable;

public interface DisplayListener {
    public void replaceScreen(Displayable screen);
    public void goBack();
    public void close2();
    public void refresh();
    public void showScreen(Displayable screen);
}
