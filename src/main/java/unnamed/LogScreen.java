/*
 * Canvas that keeps a rolling text log. log appends a line, drops the oldest once more than
 * maxLines are held, advances the scroll position while the screen is full, and repaints. paint
 * splits the buffer on newlines and draws from scrollOffset down.
 */
package unnamed;

import com.renvovia.Audible;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LogScreen extends Canvas implements Logger
{
    public StringBuffer text = new StringBuffer();
    public int maxLines = 10;
    public int scrollOffset = 0;
    public int lineCount = 0;
    public int visibleLines = 1;

    public LogScreen()
    {
        setTitle(Audible.localize("LOGIN_TITLE"));
    }

    public final void keyPressed(int keyCode)
    {
    }

    public final void paint(Graphics g)
    {
        g.setFont(Fonts.plainFont);
        // Subtracting 7 packs lines tighter than the font's own height.
        int lineHeight = g.getFont().getHeight() - 7;
        // Counts rows that fit below a 25-pixel margin, plus one: a 200-pixel clip with 18-pixel
        // lines gives 175 / 18 = 9, then 10.
        visibleLines = (g.getClipHeight() - 25) / lineHeight;
        visibleLines++;
        String[] lines = StringUtil.split(text.toString(), '\n');
        int lineCount = lines.length;

        // clear screen
        g.setColor(0xFFFFFF);
        g.fillRect(0,0,g.getClipWidth(),g.getClipHeight());
        g.setColor(0x000000);

        if (scrollOffset < 0)
            scrollOffset = 0;

        // Clamps the scroll so at least the last line stays in view.
        if (scrollOffset >= lineCount)
            scrollOffset = lineCount - 1;

        int lineIndex = 0;
        for (int i = scrollOffset; i < lineCount; i++)
        {
            g.drawString(lines[i], 2, lineIndex * lineHeight + 0, Graphics.TOP | Graphics.LEFT);
            lineIndex++;
        }
    }

    /**
     * Past maxLines the oldest line is cut through its newline and the count stays at maxLines;
     * with the default of 10, the eleventh call removes the first line. Scrolling advances only
     * when nothing was trimmed and the lines exceed visibleLines.
     */
    public void log(String txt)
    {
        text.append(txt + "\n");
        lineCount++;
        if (lineCount > maxLines)
        {
            text.delete(0, text.toString().indexOf("\n")+1);
            lineCount--;
        }
        else
        {
            if (lineCount > visibleLines)
                scrollOffset++;

        }
        repaint();
    }

    public void clear()
    {
    }
}
