/*
 * Canvas that draws an optional bold top text and plain bottom text on a green band, then a white
 * scrolling list of word-wrapped lines with the selected one drawn inverted and a scroll bar when
 * the lines do not fit. paint computes totalLines and visibleLines from what it drew, and
 * keyPressed uses those values to move selectedLine and firstLine, so scrolling follows the last
 * paint. FIRE and a short back key press are passed on to the DisplayListener.
 */
package unnamed;

import com.renvovia.Audible;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TextCanvas extends Canvas {
    public Vector lines = new Vector();
    public String topText = null;
    public String bottomText = null;
    public int selectedLine = 0;
    /**
     * Receives itemChosen on FIRE and backPressed on a short back key press.
     */
    public DisplayListener listener;
    /**
     * Time of the latest back key press or repeat, read by keyReleased.
     */
    public long lastBackPress;
    public int scrollBarWidth = 0;
    /**
     * Rows that fit below the header, set by paint as list height divided by line height.
     */
    public int visibleLines = 0;
    /**
     * Row count of the whole list as measured by the last paint, wrapped rows included.
     */
    public int totalLines = 0;
    /**
     * Index of the first line drawn; keyPressed adjusts it to keep selectedLine on screen.
     */
    public int firstLine = 0;

    public TextCanvas(String title) {
        setTitle(title);
    }

    public final void addLine(String line) {
        lines.addElement(line);
    }

    /**
     * Resets the selection but leaves firstLine as it was.
     */
    public final void clearLines() {
        lines.removeAllElements();
        selectedLine = 0;
    }

    public final int getLineCount() {
        if (lines == null)
            return 0;
        else
            return lines.size();
    }

    public void paint(Graphics graphics) {
        int width = getWidth();
        int y = 3;
        int fontHeight = Fonts.plainFont.getHeight();
        int lineHeight = fontHeight + Audible.lineSpacing;
        // The green band fills the whole clip; the white fill below later covers everything from
        // the end of the texts down.
        if (topText != null || bottomText != null) {
            graphics.setColor(0x8ea54d);
            graphics.fillRect(0, 0, graphics.getClipWidth(), 
                    graphics.getClipHeight());
        }
        graphics.setColor(0);
        graphics.setFont(Fonts.boldFont);
        String words[];
        // Words go left to right from x = 3 and wrap to a new row when the next word would pass
        // the canvas width; rows advance by the plain font's height although this text is bold.
        if ((words = StringUtil.split(topText, ' ')) != null) {
            int x = 3;
            int selectedWord = 0;
            int wordCount = words.length;
            int spaceWidth = graphics.getFont().stringWidth(" ");
            for (int i = 0; i < wordCount; i++) {
                // "|" marks a paragraph break
                if (words[i].equals("|")) {
                    y += fontHeight * 2;
                    x = 3;
                    continue;
                }
                int wordWidth = graphics.getFont().stringWidth(words[i]);
                if (x + wordWidth > width) {
                    y += fontHeight;
                    x = 3;
                }
                graphics.drawString(words[i], x, y, Graphics.TOP | Graphics.LEFT);
                x += wordWidth + spaceWidth;
            }

            // Moves y below the last drawn row of the top text.
            y += fontHeight;
        }
        if (bottomText != null) {
            graphics.setColor(0);
            graphics.setFont(Fonts.plainFont);
            if ((words = StringUtil.split(bottomText, ' ')) != null) {
                int x = 3;
                int selectedWord = 0;
                int wordCount = words.length;
                int spaceWidth = Fonts.plainFont.stringWidth(" ");
                for (int i = 0; i < wordCount; i++) {
                    if (words[i].equals("|")) {
                        y += fontHeight * 2;
                        x = 3;
                        continue;
                    }
                    int wordWidth = graphics.getFont().stringWidth(words[i]);
                    if (x + wordWidth > width) {
                        y += fontHeight;
                        x = 3;
                    }
                    graphics.drawString(words[i], x, y, Graphics.TOP | Graphics.LEFT);
                    x += wordWidth + spaceWidth;
                }

            }
            y += fontHeight;
        }
        graphics.setFont(Fonts.boldFont);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, y, graphics.getClipWidth(), 
                graphics.getClipHeight());
        // With no lines only the header and white area are drawn, and totalLines and visibleLines
        // keep their old values.
        if (lines.size() == 0)
            return;
        int h = getHeight() - y;
        // Sets scrollBarWidth to fontHeight - 12 but never below 5: fontHeight 14 gives 5,
        // fontHeight 20 gives 8.
        for (scrollBarWidth = fontHeight - 12; scrollBarWidth < 5; scrollBarWidth = 5)
            ;
        if (visibleLines < totalLines) {
            graphics.setColor(0xaccdff);
            graphics.fillRect(width - scrollBarWidth, y, scrollBarWidth, h);
            // Bar length and offset scale with the list height: h = 200, visibleLines 5,
            // totalLines 10 and firstLine 3 give a 100-pixel bar at offset 60; a zero length is
            // raised to 1.
            int barHeight = h * visibleLines / totalLines;
            if (barHeight == 0)
                barHeight = 1;
            graphics.setColor(0x45ac);
            int offset = h * firstLine / totalLines;
            graphics.fillRect(width - scrollBarWidth, y + offset, 
                    scrollBarWidth, barHeight);
            // Clipping keeps the list rows from drawing over the scroll bar.
            graphics.setClip(0, y, width - scrollBarWidth, h);
        } else {
            scrollBarWidth = 0;
        }
        int textWidth = width - scrollBarWidth;
        for (int i = firstLine; i < lines.size(); i++) {
            graphics.setColor(0);
            if (i == selectedLine) {
                graphics.setColor(0);
                graphics.fillRect(0, y, textWidth, lineHeight);
                graphics.setColor(0xffffff);
            }
            String lineWords[] = StringUtil.split((String) lines.elementAt(i), 
                    ' ');
            graphics.setFont(Fonts.boldFont);
            if (lineWords != null) {
                int highlightX = 3;
                int lineWordCount = lineWords.length;
                int lineSpaceWidth = graphics.getFont().stringWidth(" ");
                // highlight every wrapped row of the selected line first
                if (i == selectedLine) {
                    int highlightY = y;
                    for (int i1 = 0; i1 < lineWordCount; i1++) {
                        int highlightWordWidth = graphics.getFont().stringWidth(
                                lineWords[i1]);
                        // Uses the same wrap rule as the drawing pass below, so each extra row
                        // gets its own black band before the white text lands on it.
                        if (highlightX + highlightWordWidth > textWidth) {
                            highlightY += fontHeight;
                            highlightX = 3;
                            if (i == selectedLine) {
                                graphics.setColor(0);
                                graphics.fillRect(0, highlightY, textWidth, lineHeight);
                                graphics.setColor(0xffffff);
                            }
                        }
                        highlightX += highlightWordWidth + lineSpaceWidth;
                    }

                }
                int x2 = 3;
                for (int i1 = 0; i1 < lineWordCount; i1++) {
                    int lineWordWidth = graphics.getFont().stringWidth(lineWords[i1]);
                    if (x2 + lineWordWidth > textWidth) {
                        y += fontHeight;
                        x2 = 3;
                    }
                    // Text sits lineSpacing below the top of its band.
                    graphics.drawString(lineWords[i1], x2, y + Audible.lineSpacing, 
                            Graphics.TOP | Graphics.LEFT);
                    x2 += lineWordWidth + lineSpaceWidth;
                }

            }
            y += lineHeight;
            graphics.setColor(0);
            graphics.drawLine(0, y, textWidth, y);
            // getHeight() - h is the y where the list began, so this counts rows drawn so far plus
            // the firstLine rows scrolled off: a list starting at 40 with lineHeight 20, firstLine
            // 2 and three single-row lines drawn ends at y = 100, giving (100 - 40 + 40) / 20 = 5.
            totalLines = (y - (getHeight() - h) + firstLine * lineHeight) / 
                    lineHeight;
            visibleLines = h / lineHeight;
        }

        System.gc();
    }

    public void keyPressed(int keyCode) {
        // -11 is treated as the back key; the press time is recorded so keyReleased can tell a
        // short press.
        if (keyCode == -11)
            lastBackPress = System.currentTimeMillis();
        int ga = getGameAction(keyCode);
        if (ga == Canvas.UP) {
            selectedLine--;
            // Wrapping from the top selects the last line and scrolls so the last visibleLines
            // rows show, clamped at 0.
            if (selectedLine < 0) {
                selectedLine = lines.size() - 1;
                firstLine = totalLines - visibleLines;
                if (firstLine < 0) {
                    firstLine = 0;
                }
            }
            // Scrolls up one row when the selection moves above the first visible line.
            if (totalLines > visibleLines) {
                if (firstLine > selectedLine)
                    firstLine--;
                if (firstLine < 0) {
                    firstLine = 0;
                }
            }
            repaint();
            return;
        }
        if (ga == Canvas.DOWN) {
            selectedLine++;
            // Moving past the last line wraps to the top; otherwise the view scrolls one row once
            // the selection passes the last visible row, so with firstLine 0 and visibleLines 5 it
            // scrolls when selectedLine reaches 5.
            if (selectedLine == lines.size()) {
                selectedLine = 0;
                firstLine = 0;
            } else if (totalLines > visibleLines && 
                    firstLine + visibleLines - 1 < selectedLine) {
                firstLine++;
            }
            repaint();
            return;
        }
        if (ga == Canvas.FIRE && listener != null) {
            listener.itemChosen(this);
            return;
        }
    }

    public void keyReleased(int keyCode) {
        // A release within 500 ms of the last press triggers backPressed; since keyRepeated goes
        // through keyPressed, a held key's repeats refresh that time too.
        if (keyCode == -11 && 
                System.currentTimeMillis() - lastBackPress < 500L) {
            listener.backPressed(this);
        }
    }

    /**
     * Repeats act as presses, so holding UP or DOWN keeps moving the selection.
     */
    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    public final String getLine(int idx) {
        return (String) lines.elementAt(idx);
    }

    @Override
    public void showNotify() {
        (new Thread() {

         public final void run() {
             repaint();
             try {
                 Thread.sleep(50L);
             } catch (InterruptedException e) {
                 e.printStackTrace();
             }
             repaint();
         }
     }).start();
        repaint();
        repaint();
    }
}
