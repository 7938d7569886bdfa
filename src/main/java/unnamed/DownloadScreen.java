/*
 * Draws a scrollable canvas that lists what is queued or scheduled for download and, below a
 * divider, the item now downloading with its byte counts, a percentage bar, an hourglass, time
 * left and speed. Other code pushes state in through the public fields, reset, setStatus and log,
 * and each paint reads that state afresh. showNotify loads the auto-refresh and subscription
 * arrays that paint reads, so it has to run before the screen is first painted. loadLabels fills
 * the label strings that paint and drawProgress draw. While an item is active, a background thread
 * repaints every 300 ms, and that is what moves the hourglass. Each paint records the visible row
 * count and content height, and the scroll keys use them as their bounds.
 */
package unnamed;

import com.renvovia.Audible;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DownloadScreen extends Canvas implements ProgressListener, Logger {
    /**
     * Log text, one entry per line, each ended by a newline; log trims it so it never holds more
     * than maxLogLines entries.
     */
    public StringBuffer log = new StringBuffer();
    public int maxLogLines = 10;
    /**
     * Counts entries added after the log grew past visibleRowCount while still within maxLogLines;
     * nothing shown here ever lowers or resets it.
     */
    public int overflowLines = 0;
    /**
     * Number of entries currently held in log, kept in step with the newlines in the buffer.
     */
    public int logSize = 0;

    /**
     * With mode 0, paint shows this item's author field and its progress; when both this and
     * activeIssue are null, the panel shows the vacation notice or the no-downloads message.
     */
    public BookInfo activeDownload;

    public Category activeIssue;
    /**
     * Chooses the title paint shows: 0 for activeDownload, 1 for activeIssue; any other value, or
     * a mode whose field is null, draws no title or progress.
     */
    public int mode;
    /**
     * A value of -1 marks totalBytes and bytesPerSecond as unknown; the bar appears only for a
     * known, nonzero total not below downloadedBytes, and time and speed only for a positive rate.
     */
    public long downloadedBytes = 0;
    public long totalBytes = -1;
    public long bytesPerSecond = -1;
    private AnimationThread animationThread;
    private Image[] hourglassFrames;
    /**
     * Hourglass animation state, stepped once per drawProgress call rather than on a timer of its
     * own.
     */
    private int frameIndex = 0;
    private int frameTicks = 0;
    private boolean advanceFrame = true;
    /**
     * While true, drawProgress shows statusText instead of byte counts; startAnimation clears it
     * and reset sets it again.
     */
    public boolean idle = true;
    private String statusText = "";
    /**
     * Scroll position and content size are both measured in rows of rowHeight pixels, not pixels;
     * contentHeight and visibleRowCount are written by paint.
     */
    private int scrollOffset = 0;
    private int contentHeight = 0;
    private int visibleRowCount = 0;
    private Audible app;
    /**
     * Time of the last press of key code -11; keyReleased measures the hold against it.
     */
    public long lastKeyTime;
    private BookInfo[] autoRefreshItems;
    private Subscription[] subscriptions;
    /**
     * Localized labels with their value placeholders removed, filled by loadLabels; the numbers
     * are drawn beside them separately.
     */
    public String timeLabel = null;
    public String speedLabel = null;
    public int scrollbarWidth = 0;
    private String[] emptyMessageLines;
    
    /**
     * Set by showNotify; nothing shown here clears it.
     */
    public boolean shown = false;

    /**
     * Loads five hourglass frames from a folder named after the resolution value; if one fails to
     * load, the stack trace is printed and that slot and every later slot stay null.
     */
    public DownloadScreen(Audible midlet) {
        this.app = midlet;
        this.hourglassFrames = new Image[5];
        try {
            this.hourglassFrames[0] = Image.createImage("/" +
                    Audible.resolution + "/frame01_hourglass.png");
            this.hourglassFrames[1] = Image.createImage("/" +
                    Audible.resolution + "/frame02_hourglass.png");
            this.hourglassFrames[2] = Image.createImage("/" +
                    Audible.resolution + "/frame03_hourglass.png");
            this.hourglassFrames[3] = Image.createImage("/" +
                    Audible.resolution + "/frame04_hourglass.png");
            this.hourglassFrames[4] = Image.createImage("/" +
                    Audible.resolution + "/frame05_hourglass.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Strips the placeholders out of the remaining-time and speed strings so each can be drawn as
     * a bare label, and splits the no-scheduled message at spaces for word wrapping; without this
     * call emptyMessageLines stays null and the word-wrapped message is skipped.
     */
    public final void loadLabels() {
        this.timeLabel = StringUtil.replaceFirst(Audible.localize("GENCOMM_PROGRESS_DOWNLOAD_REMAINING"), "%$4$S", "");
        this.speedLabel = StringUtil.replaceFirst(Audible.localize("GENCOMM_PROGRESS_DOWNLOAD_SPEED"), "%$3$ 0.1fKB/s", "");
        this.emptyMessageLines = StringUtil.split(Audible.localize("NO_SCHEDULED"), ' ');
        StringUtil.split(Audible.localize("NO_DOWNLOADS"), ' ');
    }

    /**
     * Two passes down the screen: first the upper list or empty message, shifted up by
     * scrollOffset rows, then a divider, the active item and its progress. drawY holds the next
     * text top in pixels throughout, and at the end it is turned back into a height in rows.
     */
    public final void paint(Graphics g) {
        g.setFont(Fonts.plainFont);
        // Row pitch is the font height minus 6 plus the app's line spacing; for example, a 16 px
        // font with spacing 2 gives 12 px rows.
        int rowHeight = Fonts.plainFont.getHeight() - 6 + Audible.lineSpacing;
        int yOffset = 0;
        int screenWidth = this.getWidth();
        int screenHeight = this.getHeight();
        int spaceWidth = Fonts.plainFont.stringWidth(" ");
        // Integer division keeps only whole rows, so 208 px of 12 px rows gives 17.
        this.visibleRowCount = screenHeight / rowHeight;
        // Scrolling works by starting the content scrollOffset rows above the top; with offset 2
        // and 12 px rows, drawing starts at 3 - 24 = -21.
        int drawY = 3 - this.scrollOffset * rowHeight;
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The scrollbar width follows the row height with a 5 px floor (12 px rows give 0, raised
        // to 5); it drops to 0 below when nothing scrolls, and rightMargin depends on it.
        this.scrollbarWidth = rowHeight - 12;
        if (this.scrollbarWidth < 5) {
            this.scrollbarWidth = 5;
        }

        // contentHeight comes from the previous paint, because it is only recomputed at the end of
        // this method, so a change in content shows its scrollbar one paint late.
        if (this.visibleRowCount < this.contentHeight) {
            g.setColor(11324927);
            g.fillRect(screenWidth - this.scrollbarWidth, 0, this.scrollbarWidth, screenHeight);
            // Both thumb values scale the screen height by a share of contentHeight, which is
            // nonzero here because it exceeds visibleRowCount; 208 px with 17 of 34 rows visible
            // at offset 5 gives a 104 px thumb at y 30.
            int thumbHeight = screenHeight * this.visibleRowCount / this.contentHeight;
            int thumbY = screenHeight * this.scrollOffset / this.contentHeight;
            g.setColor(17836);
            g.fillRect(screenWidth - this.scrollbarWidth, thumbY, this.scrollbarWidth, thumbHeight);
            // The clip keeps text off the scrollbar and is not reset, so the lower panel and its
            // fill are clipped too until drawProgress sets a clip of its own.
            g.setClip(0, 0, screenWidth - this.scrollbarWidth, screenHeight);
        } else {
            this.scrollbarWidth = 0;
        }

        int textMaxWidth = screenWidth - this.scrollbarWidth;
        // Wrap limit: text keeps three pixels clear of the scrollbar, or of the screen edge when
        // no scrollbar is drawn.
        int rightMargin = textMaxWidth - 3;
        // Fetched from the midlet on every paint rather than cached, so the list follows the queue
        // without any update call.
        PlaybackState[] state = this.app.getQueuedDownloads();
        String text;
        String[] parts;
        int i;
        // The outer else covers a null queue with no auto-refresh titles or subscriptions, and the
        // inner if covers three empty lists; both draw the same empty message.
        if (state != null || this.autoRefreshItems.length != 0 || this.subscriptions.length != 0) {
            if (state.length == 0 && this.autoRefreshItems.length == 0 && this.subscriptions.length == 0) {
                g.setColor(0);
                // With the Chinese UI flag the message is wrapped one character at a time from x
                // 2, moving down a row whenever the next character would pass rightMargin.
                if (Audible.chineseUi) {
                    // wrap character by character
                    int x = 2;

                    for (i = 0; i < Audible.localize("NO_SCHEDULED").length(); ++i) {
                        char ch = Audible.localize("NO_SCHEDULED").charAt(i);
                        int charWidth = Fonts.plainFont.stringWidth(String.valueOf(ch));
                        if (x + charWidth > rightMargin) {
                            x = 2;
                            drawY += rowHeight;
                        }

                        g.drawChar(ch, x, drawY, Graphics.TOP | Graphics.LEFT);
                        x += charWidth;
                    }
                } else if (this.emptyMessageLines != null) {
                    int x = 3;

                    for (i = 0; i < this.emptyMessageLines.length; ++i) {
                        int wordWidth = Fonts.plainFont.stringWidth(this.emptyMessageLines[i]);
                        if (x + wordWidth > rightMargin) {
                            x = 3;
                            drawY += rowHeight;
                        }

                        g.drawString(this.emptyMessageLines[i], x, drawY, Graphics.TOP | Graphics.LEFT);
                        x += wordWidth + spaceWidth;
                    }
                }
            } else {
                g.setColor(0);
                g.drawString(Audible.localize("DOWNLOAD_NEXT"), 3, drawY, Graphics.TOP | Graphics.LEFT);
                // The heading gets eight extra pixels below it before the first entry.
                drawY += rowHeight + 8;

                // A queued entry with a book shows the book's author field, and one without shows
                // its section title; text too wide for one line is wrapped at spaces.
                for (i = 0; i < state.length; ++i) {
                    if (state[i].book != null) {
                        g.setColor(0);
                        int labelWidth = g.getFont().stringWidth(state[i].book.author);
                        text = state[i].book.author;
                        // The text starts at x 3, so this tests its right edge; with rightMargin
                        // 173, a 171 px string wraps and a 170 px one stays on one line.
                        if (labelWidth + 3 > rightMargin) {
                            int x = 3;
                            parts = StringUtil.split(text, ' ');
                            int count = parts.length;

                            for (int word = 0; word < count; ++word) {
                                int wordWidth = Fonts.plainFont.stringWidth(parts[word]);
                                if (x + wordWidth > rightMargin) {
                                    x = 3;
                                    drawY += rowHeight;
                                }

                                g.drawString(parts[word], x, drawY, Graphics.TOP | Graphics.LEFT);
                                x += wordWidth + spaceWidth;
                            }
                        } else {
                            g.drawString(state[i].book.author, 3, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        g.setColor(0);
                        int nameWidth = g.getFont().stringWidth(state[i].section.title);
                        text = state[i].section.title;
                        if (nameWidth + 3 > rightMargin) {
                            int x = 3;
                            parts = StringUtil.split(text, ' ');
                            int count = parts.length;

                            for (int word = 0; word < count; ++word) {
                                int wordWidth = Fonts.plainFont.stringWidth(parts[word]);
                                if (x + wordWidth > rightMargin) {
                                    x = 3;
                                    drawY += rowHeight;
                                }

                                g.drawString(parts[word], x, drawY, Graphics.TOP | Graphics.LEFT);
                                x += wordWidth + spaceWidth;
                            }
                        } else {
                            g.drawString(state[i].section.title, 3, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    // Entries are separated by one row plus five pixels.
                    drawY += rowHeight + 5;
                }

                // Each auto-refresh title takes two lines: its author field, then the refresh
                // label followed by the midlet's label for its track count.
                for (i = 0; i < this.autoRefreshItems.length; ++i) {
                    g.setColor(0);
                    int authorWidth = g.getFont().stringWidth(this.autoRefreshItems[i].author);
                    text = this.autoRefreshItems[i].author;
                    if (authorWidth + 3 > rightMargin) {
                        int x = 3;
                        parts = StringUtil.split(text, ' ');
                        int count = parts.length;

                        for (int word = 0; word < count; ++word) {
                            int wordWidth = Fonts.plainFont.stringWidth(parts[word]);
                            if (x + wordWidth > rightMargin) {
                                x = 3;
                                drawY += rowHeight;
                            }

                            g.drawString(parts[word], x, drawY, Graphics.TOP | Graphics.LEFT);
                            x += wordWidth + spaceWidth;
                        }
                    } else {
                        g.drawString(this.autoRefreshItems[i].author, 3, drawY, Graphics.TOP | Graphics.LEFT);
                    }

                    drawY += rowHeight + 1;
                    String trackLabel;
                    // When the combined label and count would pass rightMargin, the label goes on
                    // a row of its own and the count on the next.
                    if (g.getFont().stringWidth(Audible.localize("AUTOREFRESH") + " " + this.app.getLabel(this.autoRefreshItems[i].trackCount)) > rightMargin) {
                        g.drawString(Audible.localize("AUTOREFRESH"), 3, drawY, Graphics.TOP | Graphics.LEFT);
                        drawY += rowHeight + 1;
                        trackLabel = this.app.getLabel(this.autoRefreshItems[i].trackCount);
                    } else {
                        trackLabel = Audible.localize("AUTOREFRESH") + " " + this.app.getLabel(this.autoRefreshItems[i].trackCount);
                    }

                    g.drawString(trackLabel, 3, drawY, Graphics.TOP | Graphics.LEFT);
                    drawY += rowHeight + 5;
                }

                // Subscriptions follow the same layout, with the next-issue label and the
                // publisher field as the second line.
                for (i = 0; i < this.subscriptions.length; ++i) {
                    g.setColor(0);
                    int authorWidth = g.getFont().stringWidth(this.subscriptions[i].author);
                    text = this.subscriptions[i].author;
                    if (authorWidth + 3 > rightMargin) {
                        int x = 3;
                        parts = StringUtil.split(text, ' ');
                        int count = parts.length;

                        for (int word = 0; word < count; ++word) {
                            int wordWidth = Fonts.plainFont.stringWidth(parts[word]);
                            if (x + wordWidth > rightMargin) {
                                x = 3;
                                drawY += rowHeight;
                            }

                            g.drawString(parts[word], x, drawY, Graphics.TOP | Graphics.LEFT);
                            x += wordWidth + spaceWidth;
                        }
                    } else {
                        g.drawString(this.subscriptions[i].author, 3, drawY, Graphics.TOP | Graphics.LEFT);
                    }

                    drawY += rowHeight + 1;
                    // Built in full first and cut back to the publisher alone once the label has
                    // been drawn on its own row.
                    String issueLabel = Audible.localize("SUBS_NEXT_ISSUE") + " " + this.subscriptions[i].publisher;
                    if (g.getFont().stringWidth(issueLabel) > rightMargin) {
                        g.drawString(Audible.localize("SUBS_NEXT_ISSUE"), 3, drawY, Graphics.TOP | Graphics.LEFT);
                        drawY += rowHeight + 1;
                        issueLabel = this.subscriptions[i].publisher;
                    }

                    g.drawString(issueLabel, 3, drawY, Graphics.TOP | Graphics.LEFT);
                    drawY += rowHeight + 5;
                }
            }
        } else {
            g.setColor(0);
            if (Audible.chineseUi) {
                // wrap character by character
                int x = 2;

                for (i = 0; i < Audible.localize("NO_SCHEDULED").length(); ++i) {
                    char ch = Audible.localize("NO_SCHEDULED").charAt(i);
                    int charWidth = Fonts.plainFont.stringWidth(String.valueOf(ch));
                    if (x + charWidth > rightMargin) {
                        x = 2;
                        drawY += rowHeight;
                    }

                    g.drawChar(ch, x, drawY, Graphics.TOP | Graphics.LEFT);
                    x += charWidth;
                }
            } else if (this.emptyMessageLines != null) {
                int x = 3;

                for (i = 0; i < this.emptyMessageLines.length; ++i) {
                    int wordWidth = Fonts.plainFont.stringWidth(this.emptyMessageLines[i]);
                    if (x + wordWidth > rightMargin) {
                        x = 3;
                        drawY += rowHeight;
                    }

                    g.drawString(this.emptyMessageLines[i], x, drawY, Graphics.TOP | Graphics.LEFT);
                    x += wordWidth + spaceWidth;
                }
            }
        }

        // The divider sits two rows below the last list row; headerBottom is one row past drawY
        // and the line one row further.
        int headerBottom = drawY + rowHeight;
        drawY = headerBottom + rowHeight;
        g.setColor(9348429);
        // The panel colour fills from the divider to the screen bottom; once the divider is past
        // the bottom, the height is negative and MIDP draws nothing.
        g.fillRect(0, drawY, this.getWidth(), screenHeight - drawY);
        g.setColor(0);
        g.drawLine(0, drawY, this.getWidth(), drawY);
        drawY += 3;
        // With nothing active, statusText is set to the connecting message, so that is what the
        // progress area shows when a download starts before any bytes arrive.
        if (this.activeDownload == null && this.activeIssue == null) {
            if (Audible.onVacation) {
                g.drawString(Audible.localize("VACATION_MODE"), rightMargin / 2, drawY, Graphics.TOP | Graphics.HCENTER);
                drawY += g.getFont().getHeight();
                g.drawString(Audible.localize("DOWNLOADS_SUSPENDED"), rightMargin / 2, drawY, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(Audible.localize("NO_DOWNLOADS"), 3, drawY, Graphics.TOP | Graphics.LEFT);
            }

            this.statusText = Audible.localize("GENCOMM_CONNECTING");
        }

        // The title wraps like the list entries; two rows then separate its last row from the
        // progress block.
        if (this.mode == 0 && this.activeDownload != null) {
            int authorWidth = g.getFont().stringWidth(this.activeDownload.author);
            text = this.activeDownload.author;
            if (authorWidth + 3 > rightMargin) {
                int x = 3;
                parts = StringUtil.split(text, ' ');
                int count = parts.length;

                for (int word = 0; word < count; ++word) {
                    int wordWidth = Fonts.plainFont.stringWidth(parts[word]);
                    if (x + wordWidth > rightMargin) {
                        x = 3;
                        drawY += rowHeight;
                    }

                    g.drawString(parts[word], x, drawY, Graphics.TOP | Graphics.LEFT);
                    x += wordWidth + spaceWidth;
                }
            } else {
                g.drawString(this.activeDownload.author, 3, drawY, Graphics.TOP | Graphics.LEFT);
            }

            // Both rows are counted in drawY, so the room below the title is kept even though
            // progress starts only one row lower.
            drawY += rowHeight;
            drawY += rowHeight;
            if (Audible.onVacation) {
                drawY += g.getFont().getHeight();
                g.drawString(Audible.localize("VACATION_MODE"), rightMargin / 2, drawY, Graphics.TOP | Graphics.HCENTER);
                drawY += g.getFont().getHeight();
                g.drawString(Audible.localize("DOWNLOADS_SUSPENDED"), rightMargin / 2, drawY, Graphics.TOP | Graphics.HCENTER);
            } else {
                // drawY is passed by value, so the lines drawProgress adds do not feed into
                // contentHeight; the nine rows added below make up for them.
                this.drawProgress(g, drawY, rightMargin);
            }
        } else if (this.mode == 1 && this.activeIssue != null) {
            int nameWidth = g.getFont().stringWidth(this.activeIssue.title);
            String name = this.activeIssue.title;
            String[] words;
            if (nameWidth + 3 > rightMargin) {
                int x = 3;
                words = StringUtil.split(name, ' ');
                int count = words.length;

                for (int word = 0; word < count; ++word) {
                    int wordWidth = Fonts.plainFont.stringWidth(words[word]);
                    if (x + wordWidth > rightMargin) {
                        x = 3;
                        drawY += rowHeight;
                    }

                    g.drawString(words[word], x, drawY, Graphics.TOP | Graphics.LEFT);
                    x += wordWidth + spaceWidth;
                }
            } else {
                g.drawString(this.activeIssue.title, 3, drawY, Graphics.TOP | Graphics.LEFT);
            }

            drawY += rowHeight;
            drawY += rowHeight;
            if (Audible.onVacation) {
                drawY += g.getFont().getHeight();
                g.drawString(Audible.localize("VACATION_MODE"), rightMargin / 2, drawY, Graphics.TOP | Graphics.HCENTER);
                drawY += g.getFont().getHeight();
                g.drawString(Audible.localize("DOWNLOADS_SUSPENDED"), rightMargin / 2, drawY, Graphics.TOP | Graphics.HCENTER);
            } else {
                this.drawProgress(g, drawY, rightMargin);
            }
        }

        // Nine spare rows cover the progress block; adding back the scrolled-off rows turns drawY
        // into the full height in rows: drawY 100, offset 2, 12 px rows gives (100 + 108 + 24) /
        // 12 = 19.
        drawY += rowHeight * 9;
        drawY += this.scrollOffset * rowHeight;
        this.contentHeight = drawY / rowHeight;
        System.gc();
    }

    /**
     * Three cases: no bytes yet, or idle, shows statusText; bytes with a usable total show counts,
     * bar, percentage and hourglass, plus time and speed when the rate is known; bytes with an
     * unknown total show only the received amount.
     */
    private void drawProgress(Graphics g, int drawY, int rightMargin) {
        g.setColor(0);
        String line;
        if (this.downloadedBytes != 0L && !this.idle) {
            // A total below downloadedBytes would give a percentage over 100 and a fill longer
            // than the bar, so it falls to the count-only branch.
            if (this.totalBytes != 0L && this.totalBytes != -1L && this.totalBytes >= this.downloadedBytes) {
                String progressText = Audible.localize("GENCOMM_PROGRESS_DOWNLOAD_DOWNLOADING");
                // The template holds the same placeholder twice; the first replacement takes the
                // received KB without a unit and the second the total with " KB", so 512000 of
                // 2048000 bytes reads 500 and 2000 KB.
                progressText = StringUtil.replaceFirst(progressText, "%$1$ 0.0f%$2$cB", this.downloadedBytes / 1024L + "");
                progressText = StringUtil.replaceFirst(progressText, "%$1$ 0.0f%$2$cB", this.totalBytes / 1024L + " KB");
                // When the text is too wide, it is split at its first space: the part before it on
                // one row, the rest on the next. The text must contain a space, because substring
                // uses that index.
                if (g.getFont().stringWidth(progressText) > rightMargin) {
                    int spaceIndex = progressText.indexOf(" ");
                    g.drawString(progressText.substring(0, spaceIndex), rightMargin / 2, drawY, Graphics.TOP | Graphics.HCENTER);
                    drawY += g.getFont().getHeight();
                    line = progressText.substring(spaceIndex + 1);
                } else {
                    line = progressText;
                }

                g.drawString(line, rightMargin / 2, drawY, Graphics.TOP | Graphics.HCENTER);
                drawY += g.getFont().getHeight();
                // The bar is half the text width and centred in it; with rightMargin 170 it is 85
                // px wide and starts at x 42.
                int barWidth = rightMargin / 2;
                int barX = (rightMargin - barWidth) / 2;
                // The long arithmetic keeps large byte counts from overflowing int; 500 KB of 2000
                // KB gives 25 percent and a 21 px fill out of 85.
                int percent = (int)(this.downloadedBytes * 100L / this.totalBytes);
                int filledWidth = (int)((long)barWidth * this.downloadedBytes / this.totalBytes);
                g.setColor(16777215);
                g.fillRect(barX, drawY, barWidth, g.getFont().getHeight() + Audible.lineSpacing);
                g.setColor(17836);
                g.fillRect(barX, drawY, filledWidth, g.getFont().getHeight() + Audible.lineSpacing);
                g.setColor(0);
                g.drawRect(barX, drawY, barWidth, g.getFont().getHeight() + Audible.lineSpacing);
                // The hourglass is centred rightMargin minus half of barX across, so 170 and 42
                // put it at 149, to the right of a bar that ends at 127.
                int hourglassX = rightMargin - barX / 2;
                g.drawImage(this.hourglassFrames[this.frameIndex], hourglassX, drawY, Graphics.TOP | Graphics.HCENTER);
                // Frames 0 to 2 each stay for two calls, frames 3 and 4 for one, and then it wraps
                // to 0, so one cycle draws 0,0,1,1,2,2,3,4; the repaint thread sets the pace.
                ++this.frameTicks;
                if (this.frameTicks == 2 || this.frameIndex == 3 || this.frameIndex == 4) {
                    this.advanceFrame = true;
                    this.frameTicks = 0;
                }

                if (this.advanceFrame) {
                    ++this.frameIndex;
                    if (this.frameIndex == 5) {
                        this.frameIndex = 0;
                    }

                    this.advanceFrame = false;
                }

                // The percentage is placed inside the bar, one line spacing below its top, before
                // drawY moves below the bar.
                int percentY = drawY + Audible.lineSpacing;
                g.setColor(0);
                drawY = drawY + (g.getFont().getHeight() + Audible.lineSpacing);
                long secondsLeft;
                long minutesLeft;
                long hours;
                long remainder;
                // Time left is the bytes still to come divided by the rate, split into two-digit
                // h:m:s; 1536000 bytes left at 2048 B/s is 750 s, shown as 00:12:30.
                if (this.bytesPerSecond > 0L) {
                    secondsLeft = (this.totalBytes - this.downloadedBytes) / this.bytesPerSecond;
                    minutesLeft = secondsLeft / 60L;
                    hours = minutesLeft / 60L;
                    remainder = secondsLeft - hours * 60L * 60L;
                    long minutes = remainder / 60L;
                    long seconds = remainder - minutes * 60L;
                    // At resolution value 176, labels are left-aligned with their values after
                    // them; otherwise each label ends at the centre and its value starts there.
                    if (Audible.resolution == 176) {
                        g.drawString(this.timeLabel, 3, drawY + Audible.lineSpacing, Graphics.TOP | Graphics.LEFT);
                        g.drawString((hours < 10L ? "0" : "") + hours + ":" + (minutes < 10L ? "0" : "") + minutes + ":" + (seconds < 10L ? "0" : "") + seconds, 3 + g.getFont().stringWidth(this.timeLabel + " "), drawY + Audible.lineSpacing, Graphics.TOP | Graphics.LEFT);
                        drawY += g.getFont().getHeight();
                        g.drawString(this.speedLabel, 3, drawY + Audible.lineSpacing, Graphics.TOP | Graphics.LEFT);
                        g.drawString(this.bytesPerSecond / 1024L + " KB/sec", 3 + g.getFont().stringWidth(this.speedLabel + " "), drawY + Audible.lineSpacing, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(this.timeLabel, rightMargin / 2, drawY + Audible.lineSpacing, Graphics.TOP | Graphics.RIGHT);
                        g.drawString((hours < 10L ? "0" : "") + hours + ":" + (minutes < 10L ? "0" : "") + minutes + ":" + (seconds < 10L ? "0" : "") + seconds, rightMargin / 2, drawY + Audible.lineSpacing, Graphics.TOP | Graphics.LEFT);
                        drawY += g.getFont().getHeight();
                        g.drawString(this.speedLabel, rightMargin / 2, drawY + Audible.lineSpacing, Graphics.TOP | Graphics.RIGHT);
                        g.drawString(this.bytesPerSecond / 1024L + " KB/sec", rightMargin / 2, drawY + Audible.lineSpacing, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // the percentage is drawn twice: once in bar colour, then in white clipped to the filled part
                g.setColor(17836);
                g.drawString(percent + "%", rightMargin / 2, percentY, Graphics.TOP | Graphics.HCENTER);

                // The clip is the filled width by a fixed 20 px and is not restored, so it also
                // bounds anything drawn after this call returns.
                g.setClip(barX, percentY, filledWidth, 20);
                g.setColor(16777215);
                g.drawString(percent + "%", rightMargin / 2, percentY, Graphics.TOP | Graphics.HCENTER);
            } else {
                // With no usable total, only the first placeholder is filled, and the text is cut
                // just after the first "KB", dropping the total part; 307200 bytes reads up to
                // "300 KB".
                line = Audible.localize("GENCOMM_PROGRESS_DOWNLOAD_DOWNLOADING");
                line = StringUtil.replaceFirst(line, "%$1$ 0.0f%$2$cB", this.downloadedBytes / 1024L + " KB");
                line = line.substring(0, line.indexOf("KB") + 2);
                g.drawString(line, rightMargin / 2, drawY, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            g.drawString(this.statusText, rightMargin / 2, drawY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Key code -11 only records the press time; UP moves up one row unless already at the top, and
     * DOWN moves down while rows remain below the visible ones, both using the sizes from the last
     * paint.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -11) {
            // remembered so that keyReleased can tell a short press
            this.lastKeyTime = System.currentTimeMillis();
        } else {
            int gameAction = this.getGameAction(keyCode);
            if (gameAction == UP) {
                if (this.scrollOffset == 0) {
                    return;
                }

                --this.scrollOffset;
                this.repaint();
            } else if (gameAction == DOWN && this.contentHeight - this.scrollOffset > this.visibleRowCount) {
                ++this.scrollOffset;
                this.repaint();
            }

        }
    }

    public final void keyReleased(int keyCode) {
        // Releasing key code -11 within 500 ms of its press opens the library screen; a longer
        // hold does nothing here.
        if (keyCode == -11 && System.currentTimeMillis() - this.lastKeyTime < 500L) {
            this.app.showLibraryScreen();
        }

    }

    /**
     * Only scroll keys repeat, and they go through keyPressed so the same bounds apply; a held key
     * code -11 does not reset lastKeyTime.
     */
    public final void keyRepeated(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        if (gameAction == UP || gameAction == DOWN) {
            this.keyPressed(keyCode);
        }

    }

    public final void handleEvent(int event) {
    }

    /**
     * Appends one entry, and once the count passes maxLogLines drops the oldest line up to its
     * newline; with the default of 10, the eleventh entry removes the first and logSize returns to
     * 10.
     */
    public final void log(String msg) {
        this.log.append(msg + "\n");
        ++this.logSize;
        if (this.logSize > this.maxLogLines) {
            this.log.delete(0, this.log.toString().indexOf("\n") + 1);
            --this.logSize;
        } else if (this.logSize > this.visibleRowCount) {
            ++this.overflowLines;
        }

        this.repaint();
    }

    public final void clear() {
    }

    /**
     * Stops the repaint thread so that it does not keep running while the screen is hidden.
     */
    public final void hideNotify() {
        this.stopAnimation();
        super.hideNotify();
    }

    /**
     * Requests repaints at once and again from a helper thread 50 ms later, moves the scroll to
     * the last screenful, reloads the auto-refresh and subscription arrays, and restarts the
     * animation when something is active.
     */
    public final void showNotify() {
        this.shown = true;
        (new Thread() {
            public final void run() {
                DownloadScreen.this.repaint();

                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                DownloadScreen.this.repaint();
            }
        }).start();
        this.repaint();
        this.repaint();
        // Uses the sizes from the last paint; 34 rows with 17 visible gives offset 17, the same
        // limit DOWN stops at.
        if (this.contentHeight > this.visibleRowCount) {
            this.scrollOffset = this.contentHeight - this.visibleRowCount;
        }

        // paint reads both arrays, so they are loaded here on each show to pick up changes made
        // while the screen was hidden.
        this.autoRefreshItems = this.app.getAutoRefreshTitles();
        this.subscriptions = this.app.getScheduledSubscriptions();
        this.repaint();
        if (this.activeDownload != null || this.activeIssue != null) {
            this.startAnimation();
        }

        super.showNotify();
    }

    /**
     * Sets statusText to the connecting message and leaves idle mode, then keeps a live thread if
     * there is one or creates and starts a new one; synchronized so that two callers don't both
     * start one.
     */
    public final synchronized void startAnimation() {
        this.statusText = Audible.localize("GENCOMM_CONNECTING");
        this.idle = false;
        if (this.animationThread != null) {
            if (this.animationThread.isAlive()) {
                return;
            }
        } else {
            this.animationThread = new AnimationThread();
        }

        this.animationThread.start();
    }

    /**
     * Tells the thread to leave its loop after its current sleep and drops the reference, so the
     * next startAnimation builds a new thread; the old one repaints once more as it exits.
     */
    public final void stopAnimation() {
        if (this.animationThread != null) {
            this.animationThread.keepRunning = false;
            this.animationThread = null;
        }

    }

    /**
     * Returns all progress state to its starting values: unknown total and rate, first hourglass
     * frame, idle, and no active item. The repaint thread is left running.
     */
    public final void reset() {
        this.downloadedBytes = 0L;
        this.totalBytes = -1L;
        this.bytesPerSecond = -1L;
        this.frameIndex = 0;
        this.frameTicks = 0;
        this.advanceFrame = true;
        
        this.idle = true;
        this.statusText = "";
        this.activeDownload = null;
        this.activeIssue = null;
        this.repaint();
    }

    /**
     * The text appears only while idle or before the first byte arrives, because drawProgress
     * shows counts instead once bytes flow.
     */
    public final void setStatus(String statusText) {
        this.statusText = statusText;
        this.repaint();
    }

    /**
     * Repaints every 300 ms until keepRunning is cleared; each of those repaints also steps the
     * hourglass through drawProgress.
     */
    private final class AnimationThread extends Thread {
        public boolean running = false;
        public boolean keepRunning = true;

        public final void run() {
            this.running = true;

            while(this.keepRunning) {
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                DownloadScreen.this.repaint();
            }

            this.running = false;
            DownloadScreen.this.repaint();
        }
    }
}
