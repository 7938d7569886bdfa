/*
 * Draws a title, a wrapped welcome text and an optional footer, and also acts as a Logger whose
 * buffered messages are drawn under that text. Each paint recomputes visibleLines and totalLines,
 * and keyPressed uses the values from the last paint to limit UP/DOWN scrolling. In log mode the
 * scroll bar is hidden, UP/DOWN do nothing, and paint sets scrollOffset to keep the newest lines
 * in view. The flags playing, inMenu, atStart and atEnd decide what the select key triggers. The
 * setters for three of them also reset the scroll state.
 */
package unnamed;

import com.renvovia.Audible;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Welcome screen of Audible.
 */
public final class LogScreen2 extends Canvas implements Logger {

    public String title;
    public String welcomeText;
    private String footer;
    private Audible audible;

    // logging variables
    private StringBuffer logBuffer = new StringBuffer();
    /**
     * When true, paint draws the log buffer, drops the scroll bar and follows the end of the log,
     * and keyPressed ignores UP/DOWN.
     */
    public boolean logMode = false;
    public boolean atStart = false;
    public boolean atEnd = false;
    private boolean inMenu = false;
    public boolean playing = false;
    // スクリーンスクロール
    private int scrollOffset = 0;
    /**
     * Content height in rows, computed by paint. While it is 0, DOWN cannot scroll, because 0 - 0
     * > visibleLines is false.
     */
    private int totalLines = 0;
    private int visibleLines = 0;
    private int scrollBarWidth = 0;
    /**
     * Counts log calls since the last clear. paint uses it to choose where the scroll offset is
     * applied in log mode.
     */
    private int linesCnt = 0;

    /**
     * Timestamp保持のため、keyPressedでは無く、keyReleaseタイミングで戻るボタン押下を判定する
     */
    public long keyPressTime;

    /**
     * Constructs a new LogScreen2 object with key text.
     *
     * @param audible Top-level Audible object
     */
    public LogScreen2(Audible audible) {
        this.audible = audible;
        title = Audible.localize("WELCOME_TITLE");
        welcomeText =
                Audible.localize("WELCOME1") + " | " +
                        Audible.localize("WELCOME2") + " | " + Audible.localize("WELCOME3");
    }

    /**
     * Paints the log/welcome screen.
     *
     * @param g a Graphics object
     */
    public final void paint(Graphics g) {
        int w = getWidth();
        int imageWidth = w;
        int y = 2;  // first line does not begin at top
        int lineHeight = Fonts.plainFont.getHeight();
        int h = getHeight();
        // Whole rows that fit on screen, e.g. a height of 320 with a line height of 16 gives 20.
        visibleLines = h / lineHeight;

        // Outside log mode, or once the log has more than one line, drawing starts scrolled up by
        // scrollOffset rows.
        if (!logMode || linesCnt > 1) {
            y = 2 - scrollOffset * lineHeight;
        }

        // scrollbarの幅は可変に
        scrollBarWidth = lineHeight - 12;
        // The bar width is the line height minus 12, with a minimum of 5. A line height of 20
        // gives 8, and 14 gives 2, which is raised to 5.
        if (scrollBarWidth < 5) {
            scrollBarWidth = 5;
        }

        // Reached only when totalLines > visibleLines >= 0, so totalLines is at least 1 and the
        // divisions below cannot divide by zero.
        if (!(visibleLines >= totalLines) && !logMode) {
            g.setColor(0xACCDFF);
            g.fillRect(w - scrollBarWidth, 0, scrollBarWidth, h);
            // The thumb is proportional to the scroll position. With h 320, 20 visible rows of 40
            // and offset 10, it is 160 high at y 80.
            int scrollBarHeight = h * visibleLines / totalLines;
            int scrollBarY = h * scrollOffset / totalLines;

            g.setColor(0x45AC);
            g.fillRect(w - scrollBarWidth, scrollBarY, scrollBarWidth, scrollBarHeight);
            g.setClip(0, 0, w - scrollBarWidth, h);   // フォントはscrollbar部分にかぶらないように
            imageWidth -= scrollBarWidth;   // 画像はscrollbar分の幅を考慮

        } else {
            // Without a bar, no width is reserved and the clip is not narrowed.
            scrollBarWidth = 0;
        }
        // right margin
        imageWidth -= 3;
        // bg
        g.setColor(0x8EA54D);
        // Fills only the clip area, so once the clip has been narrowed the background leaves the
        // scroll bar visible.
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

        // text
        g.setColor(0x000000);

        // title
        int titleX;
        g.setFont(Fonts.boldFont);
        // Centred within the text area, which excludes the scroll bar and the 3-pixel right
        // margin.
        titleX = imageWidth / 2;
        g.drawString(title, titleX, y, Graphics.HCENTER| Graphics.TOP);
        y += lineHeight;

        g.setFont(Fonts.plainFont);
        // welcome message
        if (Audible.chineseUi) {
            // wrap per character
            int fontWidth;
            // Each character is measured and placed on its own, so text with no spaces still
            // wraps. A '|' starts a paragraph two rows down.
            if (welcomeText != null) {
                int x = 2;
                int length = welcomeText.length();
                for (int i = 0; i < length; i++) {
                    char letter =  welcomeText.charAt(i);
                    if (letter == '|') {
                        // New Paragraph
                        y += lineHeight * 2;
                        x = 2;
                    } else {
                        fontWidth = Fonts.plainFont.stringWidth(String.valueOf(letter));
                        if (x + fontWidth > imageWidth) {
                            // New Line
                            y += lineHeight;
                            x = 2;  // indent
                        }
                        g.drawChar(letter, x, y, Graphics.LEFT| Graphics.TOP);

                        x += fontWidth;
                    }
                }
            }
        } else {

            String[] lines;
            // Splits the text into words. The constructor puts spaces around each '|', so each one
            // arrives as its own token and becomes a paragraph break.
            if ((lines = StringUtil.split(welcomeText, ' ')) != null) {
                int x = 3;
                int fontWidth;

                int index = 0;
                int max = lines.length;
                int spaceWidth = Fonts.plainFont.stringWidth(" ");
                for (int i = 0; i < max; i++) {
                    if (lines[i].equals("|")) {
                        // New Paragraph
                        y += lineHeight * 2;
                        x = 3;
                    } else {
                        fontWidth = Fonts.plainFont.stringWidth(lines[i]);
                        if (x + fontWidth > imageWidth) {
                            // New Line
                            y += lineHeight;
                            x = 3;  // indent
                        }
                        g.drawString(lines[i], x, y, Graphics.LEFT| Graphics.TOP);

                        x += fontWidth + spaceWidth;
                    }
                }
            }
            //次の行（十分な間隔とる）
        }
        y += lineHeight * 2;

        // footer
        if (footer != null) {
            // フッター部分
            g.drawString(footer, 4, y, Graphics.LEFT| Graphics.TOP);
            y += lineHeight * 2;
        }

        if (logMode) {
            // Each log call ends its message with '\n', so every message starts on a new row.
            String[] lines = StringUtil.split(logBuffer.toString(), '\n');
            String[] children  = null;
            int x = 2;
            int i = 0;
            int j;
            int size = lines.length;
            g.setColor(0x000000);
            while (i < size) {
                if (Audible.chineseUi) {
                    // wrap per character
                    x = 2;
                    int max = lines[i].length();
                    int fontWidth;
                    for (j = 0; j < max; j++) {
                        char letter = lines[i].charAt(j);
                        fontWidth = Fonts.plainFont.stringWidth(String.valueOf(letter));
                        // 折り返す
                        if (x + fontWidth > imageWidth) {
                            y += lineHeight;
                            x = 2;
                        }
                        g.drawChar(letter, x, y, Graphics.LEFT| Graphics.TOP);
                        x += fontWidth;
                    }


                } else {
                    // wrap per word
                    children  = StringUtil.split(lines[i], ' ');
                    x = 3;
                    int fontWidth;
                    int max = children.length;
                    int spaceWidth = Fonts.plainFont.stringWidth(" ");
                    for (j = 0; j < max; j++) {
                        fontWidth = Fonts.plainFont.stringWidth(children[j]);
                        if (x + fontWidth > imageWidth) {
                            // New Line
                            y += lineHeight;
                            x = 3;  // indent
                        }
                        g.drawString(children[j], x, y, Graphics.LEFT| Graphics.TOP);

                        x += fontWidth + spaceWidth;
                    }
                }
                y += lineHeight;
                i++;
            }
        }

        y += lineHeight;

        // With at most one log line, the y start was left unscrolled, so the offset is taken off
        // here instead.
        if (logMode && linesCnt <= 1) {
            y -= scrollOffset * lineHeight;
        }
        // Adds the offset back so the count runs from the unscrolled top. For example, offset 3,
        // line height 16 and final y 594 give (594 - 2 + 48) / 16 = 40.
        totalLines = (y - 2 + scrollOffset * lineHeight) / lineHeight;
        // In log mode the offset is moved to show the last rows, e.g. 40 - 20 = 20, and is kept at
        // 0 or above. The new value applies from the next paint.
        if (logMode && logBuffer.length() > 0) {
            // スクロールに合わせてscroll表示位置を選定
            scrollOffset = (totalLines - visibleLines);
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
        System.gc();
    }

    /**
     * Called when a key is pressed.
     *
     * @param keyCode a key code
     */
    public final void keyPressed(int keyCode) {
        // Key -11 returns before the game action is mapped, so it never counts as select or
        // scrolling. It is handled on release.
        if (keyCode == -11) {
            keyPressTime = System.currentTimeMillis();
            return;
        }
        int action = getGameAction(keyCode); // get mapped game action, if possible

        // what key was pressed?
        if (action == Canvas.FIRE) {  // select pressed?
            // Checked in order: playing first, then not inMenu, then atStart or atEnd. If neither
            // is set, startFreeListen is called.
            if (playing) {
                // 再生中はアクションメニュー
                audible.acceptDisclaimer();

            } else if (!inMenu) {
                // トップメニュー選択時は無料試聴
                audible.showFreeListen();
            } else if (atStart || atEnd) {
                // When atStart and atEnd are both set, atEnd wins and freeListen is called.
                if (!atEnd) {
                    audible.fetchFreeListenList();
                } else {
                    audible.freeListen();
                }
            } else {
                // ダウンロード・インストール前の試聴画面
                // 無料試聴リクエスト→試聴へ
                audible.startFreeListen();
            }

        } else if (action == Canvas.UP && !logMode) {
            if (scrollOffset == 0) {
                return;
            }
            scrollOffset--;
            repaint();
        } else if (action == Canvas.DOWN && !logMode) {
            // Scrolls only while rows remain below. At total 40, offset 20 and 20 visible rows it
            // stops.
            if (totalLines - scrollOffset > visibleLines) {
                scrollOffset++;
                repaint();
            }
        }
    }

    /**
     * Called when a key is released.
     *
     * @param keyCode a key code
     */
    public final void keyReleased(int keyCode) {
        // Exits only on a tap shorter than 500 ms while not in the menu. A longer press, or any
        // press in the menu, does nothing.
        if (keyCode == -11 && !inMenu
                && System.currentTimeMillis() - keyPressTime < 500) {
            audible.exitApp();
        }
    }

    /**
     * Clears log.
     */
    public final void clear() {
        // Resetting the count sends the next log-mode paint back to the one-line layout. No
        // repaint is requested here.
        linesCnt = 0;
        logBuffer.setLength(0);
    }

    /**
     * Logs a message.
     *
     * @param message message to be added to the log
     */
    public final void log(String message) {
        // Every message gets a trailing newline and at least one drawn row, and each call
        // repaints.
        logBuffer.append(message + "\n");
        linesCnt++;

        repaint();
    }

    /**
     * Sets atEnd and resets the scroll state.
     *
     * @param atEnd new value
     */
    public final void setAtEnd(boolean atEnd) {
        // Clearing totalLines and visibleLines blocks DOWN scrolling until the next paint measures
        // the content again.
        scrollOffset = 0;
        totalLines = 0;
        visibleLines = 0;
        scrollBarWidth = 0;
        this.atEnd = atEnd;
    }

    /**
     * Sets inMenu and resets the scroll state.
     *
     * @param inmen new value
     */
    public final void setInMenu(boolean inmen) {
        scrollOffset = 0;
        totalLines = 0;
        visibleLines = 0;
        scrollBarWidth = 0;
        this.inMenu = inmen;
    }

    /**
     * Sets playing and resets the scroll state.
     *
     * @param playing new value
     */
    public final void setPlaying(boolean playing) {
        scrollOffset = 0;
        totalLines = 0;
        visibleLines = 0;
        scrollBarWidth = 0;
        this.playing = playing;
    }

    /**
     * 表示時に強制再描画する。
     */
    public final void showNotify() {
        // Outside log mode, asks for repaints now and again 50 ms later from a separate thread.
        if (!logMode) {
            new Thread() {
                public void run() {
                    repaint();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    repaint();
                }
            }.start();
            repaint();
            repaint();
        }
    }
}
