/*
 * Scrollable text page with a bold header and a plain body, wrapped by words or, when the Chinese
 * UI flag is set, by characters. setText stores the text and resets scroll state. paint lays out
 * and draws both parts and, as a side effect, records how many lines fit and how many the content
 * spans. keyPressed uses those two counts to limit up and down scrolling. A '|' token or character
 * starts a new paragraph after a blank line. Back opens the help menu, and a short press of key
 * -11 returns to the main screen.
 */
package unnamed;

import com.renvovia.Audible;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ReaderCanvas extends Canvas implements CommandListener {

	/**
	 * Index of the first shown line; paint shifts all drawing up by this many line heights.
	 */
	private int scrollPos = 0;
	/**
	 * Both counts are set only in paint, so they stay 0 after setText until the next paint, and
	 * DOWN does nothing until then.
	 */
	private int contentLines = 0;
	private int visibleLines = 0;
	private int scrollerWidth = 0;
	private Audible audible;
	public String topText, bottomText;
	public long pressTime;

	public ReaderCanvas(String title, Audible audible) {
		super.setTitle(title);
		this.audible = audible;
		addCommand(new Command("", Command.OK, 1));
		addCommand(audible.cmdBack);
		setCommandListener(this);
		
	}

	public void commandAction(Command c, Displayable d) {
		if (c == audible.cmdBack) {
			audible.showHelpMenu();
		}
	}

	public final void setText(String topText, String bottomText) {
		this.topText = topText;
		this.bottomText = bottomText;

		// Turns the literal six-character escape text in the body into the real characters; only
		// these three escapes are handled.
		this.bottomText = StringUtil.replaceAll(this.bottomText, "\\u00AE",
				"\u00AE");
		this.bottomText = StringUtil.replaceAll(this.bottomText, "\\u00AB",
				"\u00AB");
		this.bottomText = StringUtil.replaceAll(this.bottomText, "\\u00BB",
				"\u00BB");

		// Reset so new text starts at the top and counts from the previous text cannot allow
		// scrolling.
		scrollPos = 0;
		contentLines = 0;
		visibleLines = 0;
		scrollerWidth = 0;
	}

	public void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();

		Font plainFont = Fonts.plainFont;
		Font boldFont = Fonts.boldFont;
		int fontHeight = plainFont.getHeight();
		visibleLines = height / fontHeight;

		// Start 3 pixels down, minus the scrolled-off lines; e.g. fontHeight 16 and scrollPos 2
		// give textY -29.
		int textY = 3 - scrollPos * fontHeight;

		// Bar width is the font height minus 12, with a floor of 5; e.g. a 14-pixel font gives 2,
		// raised to 5.
		scrollerWidth = fontHeight - 12;
		if (scrollerWidth < 5) {
			scrollerWidth = 5;
		}

		// Uses contentLines from the previous paint. The thumb's size and offset are proportional;
		// e.g. height 320, visibleLines 20, contentLines 40, scrollPos 10 give a thumb 160 tall at
		// y 80. The clip then keeps text off the bar.
		if (visibleLines < contentLines) {
			g.setColor(0x00accdff);
			g.fillRect(width - scrollerWidth, 0, scrollerWidth, height);
			int tot = height * visibleLines / contentLines;
			int pos = height * scrollPos / contentLines;
			g.setColor(0x000045ac);
			g.fillRect(width - scrollerWidth, pos, scrollerWidth, tot);
			g.setClip(0, 0, width - scrollerWidth, height);
		} else {
			scrollerWidth = 0;
		}

		width -= scrollerWidth;
		int wrapWidth = width - 3;

		// The header colour fills the whole clip; the white body fill below later covers
		// everything from the header's end down.
		g.setColor(0x008ea54d);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

		g.setColor(0);
		g.setFont(boldFont);

		if (topText != null) {
			String[] words = StringUtil.split(topText, ' ');

			// Chinese text wraps per character with x starting at 2; other text wraps per
			// space-separated word, starting at 3, with one space width added after each word.
			if (Audible.chineseUi) {
				if (topText != null) {
					int x = 2;
					int w = topText.length();
					for (int i = 0; i < w; i++) {
						char c = topText.charAt(i);
						if (c == '|') {
							x = 2;
							textY += fontHeight * 2;
						} else {
							int charWidth = g.getFont().stringWidth(
									String.valueOf(c));

							// A character that would cross wrapWidth starts a new line first.
							if (x + charWidth > wrapWidth) {
								x = 2;
								textY += fontHeight;
							}

							g.drawChar(c, x, textY, Graphics.TOP
									| Graphics.LEFT);

							x += charWidth;
						}
					}
				}
			} else {
				if (words != null) {
					int x = 3;
					int count = words.length;
					int whiteSpaceWidth = g.getFont().stringWidth(" ");
					for (int i = 0; i < count; i++) {
						if (words[i].equals("|")) {
							x = 3;
							textY += fontHeight * 2;
						} else {
							int charWidth = g.getFont().stringWidth(words[i]);

							if (x + charWidth > wrapWidth) {
								x = 3;
								textY += fontHeight;
							}

							g.drawString(words[i], x, textY, Graphics.TOP
									| Graphics.LEFT);

							x += charWidth + whiteSpaceWidth;
						}
					}
				}
			}

			// One extra line separates the header from the body.
			textY += fontHeight;

		}

		g.setColor(0x00ffffff);
		g.fillRect(0, textY, g.getClipWidth(), g.getClipHeight() - textY);
		String[] words = StringUtil.split(bottomText, ' ');
		g.setFont(plainFont);
		g.setColor(0);
		if (Audible.chineseUi) {
			int x = 2;
			if (bottomText != null) {
				int w = bottomText.length();
				for (int i = 0; i < w; i++) {
					char c = bottomText.charAt(i);
					if (c == '|') {
						x = 2;
						textY += fontHeight * 2;
					} else {
						int charWidth = plainFont.stringWidth(String.valueOf(c));
						if (x + charWidth > wrapWidth) {
							x = 2;
							textY += fontHeight;
						}
						g.drawChar(c, x, textY, Graphics.TOP | Graphics.LEFT);
						x += charWidth;
					}
				}
			}
		} else {
			if (words != null) {
				int x = 3;
				int count = words.length;
				int whiteSpaceWidth = plainFont.stringWidth(" ");
				for (int i = 0; i < count; i++) {
					if (words[i].equals("|")) {
						x = 3;
						textY += fontHeight * 2;
					} else {
						int charWidth = plainFont.stringWidth(words[i]);
						if (x + charWidth > wrapWidth) {
							x = 3;
							textY += fontHeight;
						}
						g.drawString(words[i], x, textY, Graphics.TOP
								| Graphics.LEFT);
						x += charWidth + whiteSpaceWidth;
					}
				}
			}
		}

		// Converts the final pen position back to an unscrolled line count with about two lines of
		// margin; e.g. textY 300, fontHeight 16, scrollPos 2 give (300+30+32)/16 = 22.
		contentLines = (textY + fontHeight * 2 - 2 + scrollPos * fontHeight)
				/ fontHeight;

		System.gc();
	}

	public void keyPressed(int keyCode) {

		// Key -11 only records the press time; keyReleased decides what the press means.
		if (keyCode == -11) {
			pressTime = System.currentTimeMillis();
			return;
		}
		
		int type = getGameAction(keyCode);
		if (type == Canvas.UP) {
			if (scrollPos == 0) {
				return;
			} else {
				scrollPos--;
			}
		} else if (type == Canvas.DOWN) {
			// DOWN stops once the last content line is visible.
			if (contentLines - scrollPos > visibleLines) {
				scrollPos++;
			} else {
				return;
			}
		} else {
			return;
		}
		// Reached only when scrollPos changed.
		repaint();
	}

	public void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	public void keyReleased(int keyCode) {
		if (keyCode == -11) {
			// Only a release within 500 ms of the press returns to main; a longer hold does
			// nothing.
			if (System.currentTimeMillis() - pressTime < 500) {
				audible.returnToMain();
			}
		}
	}

	public void showNotify() {
		// Repaints at once and again 50 ms later from a background thread, besides the two direct
		// requests below.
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
