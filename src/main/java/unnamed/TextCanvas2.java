/*
 * Shows a block of text on a canvas, wraps it to the width left beside a scroll bar, and scrolls
 * it one line at a time with the up and down keys. paint both draws and measures, recording how
 * many lines fit and how many the text needs. keyPressed bounds scrolling with those values, so
 * scrolling is limited by the last paint. Key presses also feed a three-key sequence that toggles
 * file logging, and a short press and release of key code -11 opens the help menu.
 */
package unnamed;

import com.renvovia.Audible;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextCanvas2 extends Canvas {
    /**
     * Index of the first text line shown; paint shifts every line up by this many font heights.
     */
    private int topLine;
    private int totalLines;
    private int visibleLines;
    private int scrollBarWidth;
    private String statusMessage;
    /**
     * Keys collected for the logging sequence. keyCount says how many are filled, and lastKeyTime
     * is when the last key that advanced keyCount arrived.
     */
    private int[] keySequence;
    private int keyCount;
    private long lastKeyTime;
    private Audible app;
    public long pressTime;
    public String text;
    private String header;

    public TextCanvas2(Audible app) {
        this.topLine = 0;
        this.totalLines = 0;
        this.visibleLines = 0;
        this.scrollBarWidth = 0;
        this.keySequence = new int[3];
        this.keyCount = 0;
        this.lastKeyTime = -1L;
        this.app = app;
    }

    public final void paint(Graphics g2d) {
        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();
        int textX = 0;
        int r = Fonts.plainFont.getHeight();

        visibleLines = viewHeight / r;

        // The start is shifted up by whole lines, so lines above the view are still laid out, off
        // screen, instead of skipped.
        int y = 3 - r * this.topLine;
        // Scroll bar width follows the font height with a 5 px floor; a 16 px font gives 4, which
        // is raised to 5.
        this.scrollBarWidth = r - 12;

        if (this.scrollBarWidth < 5) {
            this.scrollBarWidth = 5;
        }

        byte wrapMargin = 3;

        if (this.visibleLines < this.totalLines) {
            g2d.setColor(11324927);
            g2d.fillRect(viewWidth - this.scrollBarWidth, 0, this.scrollBarWidth, viewHeight);
            // Thumb size and position are proportional. A height of 200 with 10 of 40 lines
            // visible and topLine 8 gives a 50 px thumb starting at y 40.
            int thumbLength = viewHeight * this.visibleLines / this.totalLines;
            int thumbTop = viewHeight * this.topLine / this.totalLines;
            g2d.setColor(17836);
            g2d.fillRect(viewWidth - this.scrollBarWidth, thumbTop, this.scrollBarWidth, thumbLength);
            final int clipWidth = viewWidth - this.scrollBarWidth;
            // The clip keeps the background fill and the wrapped text off the scroll bar.
            g2d.setClip(0, 0, clipWidth, viewHeight);
        } else {
            this.scrollBarWidth = 0;
        }

        int textAreaWidth = viewWidth - this.scrollBarWidth;

        final int lineWidth = textAreaWidth - wrapMargin;
        g2d.setColor(9348429);
        g2d.fillRect(0, 0, g2d.getClipWidth(), g2d.getClipHeight());
        g2d.setColor(0);
        g2d.setFont(Fonts.boldFont);

        if (this.header != null) {
            g2d.drawString(this.header, lineWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
            y += r;
        }

        String[] words = StringUtil.split(this.text, ' ');
        // While a status message is set, it replaces the text and totalLines keeps its previous
        // value.
        if (this.statusMessage != null) {
            g2d.drawString(this.statusMessage, 4, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g2d.setFont(Fonts.plainFont);
            int x2;
            int i;
            if (Audible.chineseUi) {
                // Wrap character by character; '|' starts a new paragraph
                if (this.text != null) {
                    textX = 2;
                    int y2 = this.text.length();

                    for (i = 0; i < y2; ++i) {
                        if ((x2 = this.text.charAt(i)) != '|') {
                            int l = Fonts.plainFont.stringWidth(String.valueOf((char)x2));
                            if (textX + l > lineWidth) {
                                y += r;
                                textX = 2;
                            }

                            g2d.drawChar((char)x2, textX, y, Graphics.TOP | Graphics.LEFT);
                            textX += l;
                        } else {
                            textX = 2;
                            // A '|' ends the paragraph, resetting x and leaving one blank line
                            // before the next text.
                            y += r * 2;
                        }
                    }
                }
            } else if (words != null) {
                // Wrap word by word; a "|" word starts a new paragraph
                textX = 3;
                int y2 = words.length;
                i = Fonts.plainFont.stringWidth(" ");

                for (x2 = 0; x2 < y2; ++x2) {
                    if (words[x2].equals("|")) {
                        textX = 3;
                        y += r * 2;
                    } else {
                        int wordWidth = Fonts.plainFont.stringWidth(words[x2]);
                        // Each word is measured alone, and the space width is added only after
                        // drawing, so a trailing space never forces a wrap.
                        if (textX + wordWidth > lineWidth) {
                            textX = 3;
                            y += r;
                        }

                        g2d.drawString(words[x2], textX, y, Graphics.TOP | Graphics.LEFT);
                        textX += wordWidth + i;
                    }
                }
            }

            // Adding topLine*r cancels the scroll shift, so the count does not depend on
            // scrolling. With a 16 px font and text ending on its third line, y ends at 35 at
            // topLine 0, giving (35+14)/16 = 3. It ends at 3 at topLine 2, giving (3+14+32)/16 =
            // 3.
            this.totalLines = (y + r - 2 + this.topLine * r) / r;
            System.gc();
        }
    }

    public final void keyPressed(int keyCode) {
        if (keyCode == -11) {
            this.pressTime = System.currentTimeMillis();
            return;
        } else {
            // The sequence restarts after 3 seconds without an advancing key; the initial -1 makes
            // the first press always start fresh.
            if (System.currentTimeMillis() - this.lastKeyTime > 3000L) {
                this.keyCount = 0;
            }

            if (this.keyCount == 0) {
                this.lastKeyTime = System.currentTimeMillis();
                this.keySequence[this.keyCount] = keyCode;
                ++this.keyCount;
            } else if (System.currentTimeMillis() - this.lastKeyTime < 3000L) {
                // The third key fills the last slot without advancing keyCount, so a wrong third
                // key is overwritten by the next one within the window. MIDP number key codes
                // equal their digits' character codes, hence the comparison with '2', '8' and '3'.
                if (this.keyCount == this.keySequence.length - 1) {
                    this.keySequence[this.keyCount] = keyCode;
                    // Typing 2, 8, 3 in quick succession toggles logging
                    if (this.keySequence[0] == '2' && this.keySequence[1] == '8' && this.keySequence[2] == '3') {
                        this.keyCount = 0;
                        if (!Audible.fileLogging) {
                            Audible.fileLogging = true;
                            this.statusMessage = "Logging ON";
                            FileLogger.getInstance().log("Logging enabled.");
                            this.app.setLogger(FileLogger.getInstance());
                        } else {
                            Audible.fileLogging = false;
                            this.statusMessage = "Logging OFF";
                            FileLogger.getInstance().log("Logging disabled.");
                            FileLogger.getInstance().closeLog();
                            this.app.setLogger(NoOpListener.getInstance());
                        }

                        this.repaint();
                    }
                } else {
                    this.lastKeyTime = System.currentTimeMillis();
                    this.keySequence[this.keyCount] = keyCode;
                    ++this.keyCount;
                }
            } else {
                this.keyCount = 0;
            }
        }

        int gameAction;
        // UP scrolls only when not at the top, and DOWN only while lines remain below the view,
        // each by one line.
        if (((gameAction = this.getGameAction(keyCode)) == Canvas.UP || gameAction == Canvas.DOWN) &&
            (gameAction != Canvas.UP || this.topLine != 0) &&
            (gameAction != Canvas.DOWN || this.totalLines - this.topLine > this.visibleLines)) {
            this.topLine += gameAction == Canvas.UP ? -1 : 1;
            this.repaint();
        }
    }

    /**
     * Repeats count as presses, so holding up or down scrolls continuously and also feeds the key
     * sequence.
     */
    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Only a release within 500 ms of the -11 press opens the help menu; longer holds do
        // nothing.
        if (keyCode == -11 && System.currentTimeMillis() - this.pressTime < 500L) {
            app.showHelpMenu();
        }

        return;
    }

    public final void showNotify() {
        // Clearing the status message brings the text back after a logging on or off message.
        this.statusMessage = null;
        (new Thread() {
            private final TextCanvas2 canvas;
            {
                canvas = TextCanvas2.this;
            }

            public final void run() {
                canvas.repaint();

                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                canvas.repaint();
            }
        }).start();
        this.repaint();
        this.repaint();
    }
}
