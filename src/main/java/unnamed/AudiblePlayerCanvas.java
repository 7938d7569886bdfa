/*
 * Draws an audio player screen and turns keypad input into playback commands sent to a
 * PlaybackController. The screen shows cover art, wrapped title words, the narrator, a status
 * line, optional volume bars, a section progress bar and a bottom control strip. A book or
 * listening item must be set through setBook or setListeningItem before loadBook, which opens it
 * on a worker thread and sets up the section bounds. startPlayback calls loadBook first when the
 * controller is not ready. position, sectionStart, sectionEnd and sectionIndex are shared by the
 * UI thread, the once-a-second UpdateThread and the short-lived scrub threads, which all move
 * them. RefreshThread shows the volume bars for a moment after each volume change.
 */
package unnamed;

import com.renvovia.Audible;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AudiblePlayerCanvas extends Canvas implements Logger {
	private Image playImage;
	private Image pauseImage;
	private Image leftControlsImage;
	private Image rightControlsImage;
	private Image paddingImage;
	private Image mirroredPaddingImage;

	/**
	 * Created in the constructor, so it is never null afterwards; the null checks on it elsewhere
	 * cannot fail after construction.
	 */
	private PlaybackController controller;
	/**
	 * Set while the 4/LEFT or 6/RIGHT scrub key is down. It stops further key presses and ends the
	 * scrub thread's loop once cleared.
	 */
	private boolean keyHeld;
	/**
	 * Only one of book and listeningItem is normally set; paint and the key handlers choose their
	 * branch by which one is non-null.
	 */
	public BookInfo book;
	public Category listeningItem;
	/**
	 * Space-separated words of the current book's author or item's title, laid out word by word in
	 * paint.
	 */
	private String[] textLines;
	private Image coverImage;

	/**
	 * Set from controller.currentBook by loadBook; its chapter table supplies the section lengths
	 * used in every section step.
	 */
	private SectionedFileReader bookInfo;
	private int sectionCount;
	private int sectionIndex;
	/**
	 * Absolute end of the current section in milliseconds, including segmentStart; zero means
	 * nothing is loaded, and the progress bar then stays empty.
	 */
	private long sectionEnd;
	public long sectionStart;
	/**
	 * Absolute playback position in milliseconds; it includes controller.segmentStart, which
	 * getSectionPosition subtracts.
	 */
	private long position;
	/**
	 * Position when a seek started; the distance from it gives the relative seek in seconds.
	 */
	private long lastPosition;
	private String sectionTimeText;
	private int margin;
	/**
	 * Top of the progress bar, recorded during drawing so the next partial repaint can clip to it.
	 */
	private int barY;
	private int barClipHeight;
	private int controlHeight;
	private int playWidth;
	private int paddingWidth;
	private int leftWidth;
	private int canvasWidth;
	private int canvasHeight;
	private boolean showVolume;
	private boolean playbackStarted;

	private RefreshThread refreshThread;
	private UpdateThread updateThread;

	/**
	 * Requests a full redraw; paint clears it at the end, and the partial-clip path is used only
	 * while it is false.
	 */
	private boolean needsRepaint;
	private int gameAction;
	private boolean highlighting;
	private boolean opening;
	private boolean playWhenOpened;
	private boolean buffering;
	private boolean resumeOnLoad;
	private boolean stopping;

	private Audible app;
	/**
	 * Controller state captured before a seek, handed to seekRelative and checked afterwards to
	 * decide whether to report playing again.
	 */
	private int returnState;
	public int volume;
	public int seekSeconds;
	public boolean skipInit;
	private boolean ended;

	public long keyDownTime;
	public int highlightX;
	public int highlightY;
	public int highlightWidth;
	public int highlightHeight;
	public int centerX;
	public int stepWidth;
	public int stepHeight;
	/**
	 * Milliseconds taken off the end of the last section, derived from the chapter table's
	 * audioOffset in loadBook.
	 */
	public long sectionOffset;

	public AudiblePlayerCanvas(Audible audible) {
		keyHeld = false;
		sectionCount = 1;
		sectionIndex = 1;
		sectionEnd = 0L;
		sectionStart = 0L;
		position = 0L;
		lastPosition = 0L;
		sectionTimeText = "";
		margin = 3;
		barY = 0;
		barClipHeight = 0;
		controlHeight = 0;
		playWidth = 0;
		paddingWidth = 0;
		leftWidth = 0;
		canvasWidth = 0;
		canvasHeight = 0;
		showVolume = false;
		playbackStarted = false;
		needsRepaint = true;
		gameAction = -1;
		highlighting = false;
		opening = false;
		playWhenOpened = false;
		buffering = false;
		resumeOnLoad = false;
		stopping = false;
		returnState = 2;
		volume = 5;
		seekSeconds = 30;
		skipInit = false;
		ended = false;
		highlightX = 0;
		highlightY = 0;
		highlightWidth = 0;
		highlightHeight = 0;
		centerX = 0;
		stepWidth = 0;
		stepHeight = 0;
		sectionOffset = 0L;

		// Constructor: sets the defaults, loads the control images and starts the volume refresh
		// thread.
		setTitle("AudiblePlayer");
		app = audible;

		// Images come from a folder named after Audible.resolution. On IOException the later ones
		// stay null and the derived sizes stay zero.
		try {
			playImage = Image.createImage("/" + Audible.resolution
					+ "/center_controls_play.png");
			pauseImage = Image.createImage("/" + Audible.resolution
					+ "/center_controls_pause.png");
			leftControlsImage = Image.createImage("/" + Audible.resolution
					+ "/left_controls.png");
			rightControlsImage = Image.createImage("/" + Audible.resolution
					+ "/right_controls.png");
			paddingImage = Image.createImage("/" + Audible.resolution
					+ "/padding.png");

			controlHeight = playImage.getHeight();
			playWidth = playImage.getWidth();
			paddingWidth = paddingImage.getWidth();
			leftWidth = leftControlsImage.getWidth();
			// Transform 3 is Sprite.TRANS_ROT180, so this copy is the padding rotated by 180
			// degrees; it is tiled across the top edge in paint. The padding image must be at
			// least controlHeight tall for this region copy.
			mirroredPaddingImage = Image.createImage(paddingImage, 0, 0, paddingWidth, controlHeight, 3);

			// The play image is treated as a 3x3 grid of key areas; a highlight rectangle is one
			// cell, or two cells wide for the outer keys.
			stepWidth = playWidth / 3;
			stepHeight = controlHeight / 3;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// This thread runs for the life of the canvas, polling every 20 ms for a wake request.
		refreshThread = new RefreshThread();
		refreshThread.start();

		controller = new PlaybackController(this);
	}

	/**
	 * Shows the volume bars for about a second after each wake() call.
	 */
	private final class RefreshThread extends Thread {
		private boolean idle;

		{
			// idle stays true until wake() clears it.
			idle = true;
		}

		public final void run() {
			while (true) {
				if (idle) {
					try {
						Thread.sleep(20L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					// The flag is reset before the sleep so that a wake() arriving during the
					// second can be seen.
					idle = true;

					showVolume = true;
					needsRepaint = true;
					AudiblePlayerCanvas.this.repaint();
					try {
						Thread.sleep(1000L);
						// Each wake received during the last second extends the display by another
						// second; the bars hide only after a full quiet second.
						while (!idle) {
							idle = true;

							Thread.sleep(1000L);
						}

						needsRepaint = true;
						showVolume = false;
						AudiblePlayerCanvas.this.repaint();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					idle = true;
				}
			}
		}

		public final void wake() {
			idle = false;
		}
	}

	/**
	 * Polls the playback position once a second and advances sections.
	 */
	private final class UpdateThread extends Thread {
		/**
		 * running ends the loop for good; paused only parks it in a 50 ms poll until
		 * resumeUpdates.
		 */
		private boolean running;
		private boolean paused;

		{
			running = false;
			paused = false;
		}

		public final void run() {
			running = true;

			while (running) {
				while (paused && running) {
					try {
						Thread.sleep(50L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The position is read before the checks, but it is applied only when the
				// controller is in state 1, not complete and not buffering.
				long pos = controller.getPositionMillis();
				if (running && (controller.getState() == 1) && (!controller.isComplete()) && (!buffering)) {
					position = pos;

					if (position < 0L) {
						position = 0L;
					}
					// Past the end of the last section: the display is shown at the segment start
					// for a second, then the saved positions are reset to zero, the book is
					// marked, this thread is parked and the controller is told the title finished.
					if ((sectionIndex == sectionCount) && (position > sectionEnd))
					{
						Audible.log("cur pos:" + position);
						Audible.log("sect time:" + sectionEnd);

						position = controller.segmentStart;
						sectionIndex = 1;
						repaint();
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						position = 0L;
						if (book != null) {
							Audible.log("updater set listened");
							book.isDownloaded = true;
							book.setPosition(0L);
						}
						if (listeningItem != null) {
							listeningItem.position = 0L;
						}
						paused = true;
						controller.markFinished(true);
					} else {
						// Crossing the end of an earlier section moves one section forward without
						// a full repaint; any further step waits for the next poll.
						if ((position > sectionEnd) && (sectionIndex < sectionCount))
							onSectionChanged(1, false);
					}
				}
				repaint();
			}

			// Reached only after stopUpdates; clearing playbackStarted disables the partial-clip
			// painting path.
			playbackStarted = false;
			needsRepaint = true;
			repaint();
		}

		public final void suspendUpdates() {
			paused = true;
		}

		public final void stopUpdates() {
			running = false;
		}

		public final void resumeUpdates() {
			paused = false;
		}
	}

	public final void setAccountName(String accountName) {
		controller.accountName = accountName;
	}

	public final void setActivationCode(String activationCode) {
		controller.activationCode = activationCode;
	}

	/**
	 * Redraws the screen; any exception is logged so that a drawing failure does not escape paint.
	 */
	public final void paint(Graphics g) {
		try {
			g.setFont(Fonts.plainFont);

			int textHeight = g.getFont().getHeight();
			// Text rows are spaced three pixels tighter than the font height; every vertical step
			// below uses lineHeight.
			int lineHeight = textHeight - 3;

			canvasWidth = getWidth();
			canvasHeight = getHeight();
			centerX = canvasWidth / 2;

			// When Audible.motorolaModel is set and playback is running with no full redraw
			// pending and no highlight or buffering, the drawing is clipped to the progress bar
			// area recorded by the last drawProgressBar.
			if ((Audible.motorolaModel) && (playbackStarted) && (!needsRepaint)) {
				if ((!highlighting) && (!buffering)) {
					g.setClip(0, barY - 1, canvasWidth, barClipHeight + 1);
				}
			}

			// The background is skipped only in the Audible.motorolaModel case where a highlight
			// is drawn over an already painted screen with no full redraw pending.
			if ((!Audible.motorolaModel) || (needsRepaint) || (!highlighting) || (buffering)) {
				g.setColor(11979620);
				g.fillRect(0, 0, canvasWidth, canvasHeight);

				// Tiles the rotated padding across the top edge from x = 0 until it passes the
				// right edge; anchor 20 is TOP|LEFT.
				for (int x = 0; x <= canvasWidth; x += paddingWidth) {
					g.drawImage(mirroredPaddingImage, x, 0, 20);
				}

				g.setColor(0);
				g.fillRect(0, canvasHeight - controlHeight + 1, canvasWidth, controlHeight);
			}

			if (highlighting) {
				g.setColor(255);
				g.fillRect(highlightX, highlightY, highlightWidth, highlightHeight);
			}

			// Anchor 33 is HCENTER|BOTTOM; the pause image is shown while the controller state is
			// 1, and the play image otherwise or when there is no controller.
			g.drawImage(controller == null ? playImage : controller.getState() == 1 ? pauseImage : playImage, centerX, canvasHeight, 33);

			// Each piece to the left is anchored BOTTOM|RIGHT (40) and overlaps its neighbour by
			// one pixel, then padding is repeated until it reaches the left edge.
			int i = centerX - (playWidth / 2 - 1);
			g.drawImage(this.paddingImage, i, canvasHeight, 40);

			i -= paddingWidth - 1;
			g.drawImage(leftControlsImage, i, canvasHeight, 40);

			i -= leftWidth - 1;

			while (i > 0) {
				g.drawImage(paddingImage, i, canvasHeight, 40);
				i -= paddingWidth;
			}

			// Mirror of the left side: pieces anchored BOTTOM|LEFT (36) step right until they pass
			// the canvas width.
			i = centerX + playWidth / 2 - 1;
			g.drawImage(paddingImage, i, canvasHeight, 36);

			i += (paddingWidth - 1);
			g.drawImage(rightControlsImage, i, canvasHeight, 36);

			i += (leftWidth - 1);

			while (i <= canvasWidth) {
				g.drawImage(this.paddingImage, i, canvasHeight, 36);

				i += paddingWidth;
			}

			g.setColor(0);

			i = margin;

			// j becomes the left edge of the text column, just to the right of the cover when one
			// is shown.
			int j = margin;
			if (coverImage != null) {
				g.drawImage(coverImage, i, j, 20);
				j += (coverImage.getWidth() + margin);
			}

			int y = 0;
			g.setFont(Fonts.boldFont);
			if (textLines != null) {
				int x = j;
				int numStrings = textLines.length;
				int spaceWidth = Fonts.boldFont.stringWidth(" ");
				// lines counts wraps, and the loop stops at two. A listening item starts at -1 and
				// gets one extra row, while resolution 176 starts one higher and gets one fewer;
				// with both, two rows are used.
				int lines = 0;

				if (listeningItem != null) {
					lines = -1;
				}

				if (Audible.resolution == 176) {
					lines++;
				}

				try {
					// Word-wrap the title; the word that overflows the last line is cut and ends in "..."
					for (int op = 0; (op < numStrings) && (y <= y + lineHeight) && (lines < 2); op++) {
						int stringWidth = Fonts.boldFont.stringWidth(textLines[op]);

						// A word that is wider than the space left wraps, unless it already starts
						// a row; such a word is drawn overflowing.
						if ((x + stringWidth > canvasWidth) && (x != j)) {
							if (++lines >= 2) {
								int strLength = g.getFont().stringWidth(textLines[op]);
								String str = textLines[op];

								// Characters are removed until the word fits, then two more are
								// dropped to make room for "..."; for example "Extraordinary" cut
								// to "Extraord" is drawn as "Extrao...".
								while ((strLength + x > canvasWidth) && (str.length() > 0)) {
									str = str.substring(0, str.length() - 1);
									strLength = g.getFont().stringWidth(str);
								}

								if (str.length() >= 2) {
									g.drawString(str.substring(0,
											str.length() - 2)
											+ "...", x, y, 20);
								} else {
									g.drawString("...", x, y, 20);
								}
								break;
							}

							y += lineHeight;
							x = j;
						}

						g.drawString(textLines[op], x, y, 20);

						x += stringWidth + spaceWidth;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Audible.log("paint er2:" + e);
				}
			} else {
				// With nothing set, a localized placeholder takes the first row.
				g.drawString(Audible.localize("NOTHING_TO_PLAY"), j, 0, 20);
			}

			y += lineHeight;


			if (book != null) {
				try {
					int strLength = (book.narrator != null) ? g.getFont().stringWidth(book.narrator) : 0;
					String narrator = book.narrator;

					// The narrator gets one row, cut with the same rule as the title words.
					if ((narrator != null) && (!narrator.equals("")))
					{
						if (strLength + j > canvasWidth) {
							String str;

							do
								narrator = narrator.substring(0,
										narrator.length() - 1);
							while (((strLength = g.getFont()
									.stringWidth(narrator))
									+ j > canvasWidth) &&
									(narrator.length() > 0));

							if (narrator.length() >= 2) {
								str = narrator.substring(0,
										narrator.length() - 2)
										+ "...";
								g.drawString(str, j, y, 20);
							} else {
								str = "...";
								g.drawString(str, j, y, 20);
							}
						}
						else
						{
							g.drawString(book.narrator, j, y, 20);
						}
					}

					g.setFont(Fonts.plainFont);

					// The status block is placed up from the control strip. For example, height
					// 220, controlHeight 40, lineHeight 12 and margin 3 give 220 - 40 - 48 - 9 =
					// 123.
					y = canvasHeight - controlHeight - lineHeight * 4 - margin * 3;
					if (Audible.resolution == 176) {
						y += (lineHeight / 2 + Audible.lineSpacing);
					}

					if (buffering) {
						g.drawString(Audible.localize("BUFFERING"), j, y, 20);

						y += lineHeight;
					} else {
						if (opening) {
							g.drawString(Audible.localize("OPENING"), j, y, 20);

							y += lineHeight;
						} else {
							String string = Audible.localize("ON_DEVICE");

							// The localized ON_DEVICE text must contain %S. The text before the
							// first %S is a heading on its own row, and the rest follows on the
							// next row with both placeholders filled.
							g.drawString(string.substring(0, string.indexOf("%S")), j, y, 20);
							y += lineHeight;

							// The first %S gets book.startTime, which loadBook sets to the total
							// chapter length; the second gets book.durationMillis, both in whole
							// seconds.
							string = StringUtil.replaceFirst(string.substring(string.indexOf("%S")), "%S", Audible.formatTime((int) (book.startTime / 1000L)));

							string = StringUtil.replaceFirst(string, "%S", Audible.formatTime((int) (book.durationMillis / 1000L)));

							g.drawString(string, j, y, 20);
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					Audible.log("paint er3:" + e);
				}
			} else if (listeningItem != null) {
				g.setFont(Fonts.plainFont);

				y = canvasHeight - controlHeight - lineHeight * 4 - margin * 3;
				if (Audible.resolution == 176) {
					y += (lineHeight / 2 + Audible.lineSpacing);
				}

				if (buffering) {
					g.drawString(Audible.localize("BUFFERING"), j, y, 20);

					y += lineHeight;
				} else {
					if (opening) {
						g.drawString(Audible.localize("OPENING"), j, y, 20);

						y += lineHeight;
					} else {
						String string = Audible.localize("ON_DEVICE");

						g.drawString(string.substring(0, string.indexOf("%S")), j, y, 20);

						y += lineHeight;

						// Listening items show the text that loadBook works out from the chapter
						// table when their duration is unknown.
						g.drawString(listeningItem.durationText, j, y, 20);
					}
				}
			} else {
				g.setFont(Fonts.plainFont);

				y = canvasHeight - controlHeight - lineHeight * 4 - margin * 3;
				if (Audible.resolution == 176) {
					y += (lineHeight / 2 + Audible.lineSpacing);
				}
				// The empty state leaves the same vertical space as the two status rows, so the
				// bars below do not move.
				y += lineHeight;
			}

			if (coverImage != null) {
				// Past the status block the column starts at the cover width plus two margins.
				j = coverImage.getWidth() + margin * 2;
			}

			y += (lineHeight + margin * 2);
			if (Audible.resolution == 176) {
				y -= Audible.lineSpacing;
			}
			if (showVolume) {
				drawVolumeBars(g, j, y);
			}

			y += lineHeight + margin;
			if (Audible.resolution == 176) {
				y -= (lineHeight / 2 - Audible.lineSpacing);
			}

			// The progress bar is always drawn, even with nothing loaded.
			drawProgressBar(g, margin, y);

			needsRepaint = false;
		}
		catch (Exception e) {
			e.printStackTrace();
			Audible.log("paint er:" + e);
		}

		// Collecting after each paint keeps the heap small on limited devices.
		System.gc();
	}

	/**
	 * Draws ten squares, with controller.getVolumeLevel() / 10 of them filled and the rest white
	 * with a black outline.
	 */
	private void drawVolumeBars(Graphics g, int x, int y) {
		int barWidth = canvasWidth - 3;

		if (coverImage == null) {
			// Without a cover, the bars start a third of the canvas width further right.
			x += canvasWidth / 3;
		}

		int totalWidth = barWidth - x;
		// Each slot is a tenth of the free width, with two fifths of it kept as a gap. For
		// example, canvasWidth 176 and x 50 give 123 / 10 = 12, gap 4 and squares 8 pixels wide.
		int width = totalWidth / 10;
		int gap = 2 * width / 5;
		width -= gap;

		int i = 0;
		int j = 0;
		i = controller.getVolumeLevel() / 10;
		// The level shown is written back to volume and the options are saved on every redraw that
		// shows the bars.
		volume = i;
		g.setColor(0);

		for (int counter = 0; counter < i; counter++)
		{
			g.fillRect(j + x, y, width, width);
			j += (width + gap);
		}

		for (int counter = 0; counter < 10 - i; counter++) {
			g.setColor(16777215);
			g.fillRect(j + x, y, width, width);

			g.setColor(0);
			g.drawRect(j + x, y, width - 1, width - 1);

			j += (width + gap);
		}
		app.savePlayerOptions();
	}

	/**
	 * Draws the bordered bar, fills it in proportion to the position inside the current section,
	 * and draws the elapsed and section-end times below it.
	 */
	private void drawProgressBar(Graphics g, int x, int y) {
		barY = y;

		int centerBarStart = canvasWidth / 2;
		int barWidth = canvasWidth - margin * 2;
		int barHeight = g.getFont().getHeight() - 3;

		g.setColor(16777215);
		g.fillRect(x, y, barWidth, barHeight);

		g.setColor(0);
		g.drawRect(x, y, barWidth - 1, barHeight - 1);

		// SECTION is a localized pattern whose two %d are filled with the current section number
		// and the section count.
		String sectionStr = StringUtil.replaceFirst(StringUtil.replaceFirst(Audible.localize("SECTION"), "%d", sectionIndex + ""), "%d", sectionCount + "");

		int secBarLen = 0;
		long length;
		if ((book != null) || (listeningItem != null)) {
			if (sectionEnd != 0L)
			{
				length = sectionEnd - sectionStart;


				// For example, barWidth 170, sectionStart 0, sectionEnd 600000 and position 150000
				// give 170 * 150000 / 600000 = 42 pixels. Values past the end are capped at the
				// full width.
				secBarLen = (int)(barWidth * (position - sectionStart) / length);

				if (secBarLen > barWidth) {
					secBarLen = barWidth;
				}
				g.fillRect(x, y, secBarLen, barHeight);

				// Anchor 17 is TOP|HCENTER; the label is drawn in black first, over the whole bar.
				g.drawString(sectionStr, centerBarStart, y - 2 + Audible.lineSpacing - (Audible.resolution == 176 ? 1 : 0), 17);
			}
		}

		// Elapsed time is shown on the left (TOP|LEFT) and the section end time on the right
		// (anchor 24, TOP|RIGHT).
		g.drawString(formatTime(position), x, y + barHeight - margin + Audible.lineSpacing, 20);

		g.drawString(sectionTimeText, canvasWidth - margin, y + barHeight - margin + Audible.lineSpacing, 24);

		// Redraw the label in white over the filled part of the bar
		g.setClip(x, y, secBarLen, barHeight);
		g.setColor(16777215);
		g.drawString(sectionStr, centerBarStart, y - 2 + Audible.lineSpacing - (Audible.resolution == 176 ? 1 : 0), 17);

		// The stored height is twice the bar height, so the next clipped repaint also covers the
		// time texts under the bar.
		barClipHeight = (barHeight * 2);
	}

	/**
	 * Sets the highlight flag and requests a repaint from a separate thread; keyReleased clears it
	 * again.
	 */
	private void showHighlight() {
		Thread highlighter = new Thread() {
			public final void run() {
				AudiblePlayerCanvas.this.highlighting = true;
				AudiblePlayerCanvas.this.repaint();
			}
		};
		highlighter.start();
	}

	/**
	 * Key codes 48 to 57 are the digit keys, 35 is '#' and 42 is '*'. Game actions 1, 2, 5, 6 and
	 * 8 are UP, LEFT, RIGHT, DOWN and FIRE.
	 */
	public final void keyPressed(int keyCode) {
		Audible.log("keypressed" + keyCode);

		// Only the press time is noted here; keyReleased decides on a short press of this key.
		if (keyCode == -11) {
			keyDownTime = System.currentTimeMillis();
			return;
		}

		if (keyCode == 51) {
			app.showLibraryScreen();
			return;
		}

		// Player keys do nothing without a book or item, while buffering, or while a scrub key is
		// held. gameAction is still recorded while a title is opening.
		if ((book != null) || (listeningItem != null)) {
			Audible.log("buffering=" + buffering);
			Audible.log("keypressed=" + keyHeld);
			if (buffering) {
				return;
			}

			if (keyHeld) {
				return;
			}

			gameAction = getGameAction(keyCode);
			if (opening) {
				return;
			}

			// The default highlight is one grid cell; keys that set a wider or taller one override
			// this.
			highlightWidth = stepWidth;
			highlightHeight = stepHeight;

			if (keyCode == 48) {
				if (book != null) {
					// Key 0 bookmarks the controller's own position, not the displayed one.
					app.addBookmark(book, controller.getPositionMillis(), true);
				} else if (listeningItem != null) {
					app.addIssueBookmark(listeningItem, controller.getPositionMillis(), true);
				}
			} else if (keyCode == 49) {
				// Key 1 jumps back by seekSeconds. For example, with position 100000 and the
				// default 30, the position becomes 70000 and seekRelative gets -30 seconds.
				highlightX = (centerX - playWidth / 2 - paddingWidth - stepWidth * 2);
				highlightY = (canvasHeight - controlHeight * 4 / 5);
				highlightWidth = (stepWidth * 2);

				returnState = controller.getState();
				showHighlight();
				pausePlayback();

				lastPosition = position;
				position -= seekSeconds * 1000;
				// The jump is clamped at the segment start. When it lands before the current
				// section, the section steps back only once.
				if ((position < controller.segmentStart) || (position < 0L)) {
					position = controller.segmentStart;
				}

				if (position < sectionStart) {
					onSectionChanged(-1, true);
				}

				controller.seekRelative((int)((position - lastPosition) / 1000L), returnState);
				if (returnState == 1) {
					app.setPlaying(true);
				}
			} else if ((keyCode == 50) || (gameAction == 1)) {
				highlightX = (centerX - stepWidth / 2);
				highlightY = (canvasHeight - controlHeight + 1);
				showHighlight();
				// Key 2 or UP sends command 4 and wakes the volume bars; keyRepeated repeats this
				// while the key is held.
				controller.runCommand(4);
				refreshThread.wake();
			} else if ((keyCode == 52) || (gameAction == 2)) {
				// Key 4 or LEFT starts a scrub: playback pauses and a thread moves the displayed
				// position until keyReleased applies the total as one relative seek.
				highlightX = (centerX - playWidth / 2);
				highlightY = (canvasHeight - controlHeight + stepHeight);

				returnState = controller.getState();
				showHighlight();
				pausePlayback();

				lastPosition = position;
				keyHeld = true;

				new Thread() {
					private int direction;

					{
						direction = 1;
						// The second assignment wins, so this scrub runs backwards.
						direction = -1;
					}

					public final void run() {
						if (buffering) {
							return;
						}

						long currentTime = 0L;
						long incrementTime = 1000L;
						// Every 150 ms the position moves by the current step. The first 21 steps
						// are 1 s each, later ones 10 s, and once more than 30 s have passed they
						// are 60 s. setPosition moves across section bounds.
						while (keyHeld) {
							setPosition(position + direction * incrementTime);

							needsRepaint = true;
							repaint();
							try {
								Thread.sleep(150L);
								currentTime += 150L;
								if (currentTime > 3000L) {
									incrementTime = 10000L;
								}
								if (currentTime > 30000L)
									incrementTime = 60000L;
							}
							catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				.start();
			} else if ((keyCode == 53) || (gameAction == 8)) {
				// Key 5 or FIRE starts playback.
				highlightX = (centerX - stepWidth / 2);
				highlightY = (canvasHeight - controlHeight + stepHeight);
				showHighlight();
				startPlayback();
			} else if ((keyCode == 54) || (gameAction == 5)) {
				highlightX = (centerX + stepWidth / 2);
				highlightY = (canvasHeight - controlHeight + stepHeight);

				returnState = controller.getState();
				if (updateThread != null)
				{
					// The updater is parked so that polling does not overwrite the scrubbed
					// position; pausePlayback parks it as well.
					updateThread.suspendUpdates();
				}
				showHighlight();
				pausePlayback();

				lastPosition = position;
				keyHeld = true;

				// Same as the backward scrub, but moving forward.
				new Thread()
				{
					private int direction;

					{
						direction = 1;
						direction = 1;
					}

					public final void run() {
						if (buffering) {
							return;
						}

						long elapsed = 0L;
						long increment = 1000L;

						while (keyHeld) {
							setPosition(position + direction * increment);

							needsRepaint = true;
							repaint();
							try {
								Thread.sleep(150L);
								elapsed += 150L;
								if (elapsed > 3000L) {
									increment = 10000L;
								}
								if (elapsed > 30000L)
									increment = 60000L;
							}
							catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				.start();
			} else if (keyCode == 55) {
				// Key 7 returns to the start of the current section when the position is inside
				// it. At the very start of a later section, the position is moved back by the
				// previous chapter's length. Command 3 is sent in both cases.
				highlightX = (centerX - playWidth / 2 - paddingWidth - stepWidth * 2);
				highlightY = (canvasHeight - controlHeight * 2 / 5);
				highlightWidth = (stepWidth * 2);
				showHighlight();
				pausePlayback();

				if (position - sectionStart > 0L) {
					lastPosition = position;
					position = sectionStart;

					controller.runCommand(3);
				} else {
					if (sectionIndex > 1) {
						position -= position - sectionStart;
						position -= 1000 * bookInfo.table.getChapterLength(sectionIndex - 2);

						controller.runCommand(3);
					}

				}

			} else if ((keyCode == 56) || (gameAction == 6)) {
				// Key 8 or DOWN sends command 5 and wakes the volume bars.
				highlightX = (centerX - stepWidth / 2);
				highlightY = (canvasHeight - stepHeight);
				showHighlight();

				controller.runCommand(5);
				refreshThread.wake();
			} else if (keyCode == 57) {
				// Key 9 sends command 2 only before the last section and takes the new position
				// from the controller's start offset.
				highlightX = (centerX + playWidth / 2 + paddingWidth);
				highlightY = (canvasHeight - controlHeight * 2 / 5);
				highlightWidth = (stepWidth * 2);
				showHighlight();
				pausePlayback();

				if (sectionIndex < sectionCount) {
					controller.runCommand(2);
					position = controller.getStartOffset();
				}
			} else if (keyCode == 35) {
				app.skipToNext();
			} else if (keyCode == 42) {
				app.skipToPrevious();
			}
		}
	}

	/**
	 * A release of key -11 within 500 ms of its press exits the app; a longer hold does nothing.
	 */
	public final void keyReleased(int keyCode) {
		if (keyCode == -11) {
			if (System.currentTimeMillis() - keyDownTime < 500L) {
				app.exitApp();
			}
			return;
		}

		if ((book != null) || (listeningItem != null)) {
			// While buffering, or when no scrub is active, a release only removes the highlight.
			if (buffering) {
				if (highlighting) {
					highlighting = false;
					needsRepaint = true;
					repaint();
				}

				return;
			}

			if (!keyHeld)
			{
				if (highlighting) {
					highlighting = false;
					needsRepaint = true;
					repaint();
				}
				return;
			}

			keyHeld = false;
			int gameAction = getGameAction(keyCode);
			// The game action is read again from the released key; only the scrub keys apply the
			// distance moved and restart polling.
			if (((keyCode == 52) || (gameAction == 2) || (keyCode == 54) || (gameAction == 5)) && (controller != null)) {
				long diff = position - lastPosition;

				controller.seekRelative((int)(diff / 1000L), returnState);

				if (updateThread != null) {
					updateThread.resumeUpdates();
				}

				// Playback is reported as running again only if it was in state 1 before the
				// scrub.
				if (returnState == 1) {
					app.setPlaying(true);
				}
			}

			if (highlighting) {
				highlighting = false;
				needsRepaint = true;
				repaint();
			}

			highlighting = false;
		}
	}

	/**
	 * Only the volume keys act on auto-repeat, by repeating their press.
	 */
	public final void keyRepeated(int keyCode) {
		gameAction = getGameAction(keyCode);

		if ((keyCode == 50) || (gameAction == 1)) {
			keyPressed(keyCode);
			return;
		}

		if ((keyCode == 56) || (gameAction == 6))
			keyPressed(keyCode);
	}

	public final void log(String string)
	{
	}

	public final void clear() {
	}

	/**
	 * Clearing the item resets the section display only if an item was set. A different item drops
	 * the cover so the old art is not shown.
	 */
	public final void setListeningItem(Category item) {
		if (item == null) {
			if (listeningItem != null) {
				coverImage = null;
				sectionCount = 1;
				sectionIndex = 1;
				sectionEnd = 0L;
				sectionStart = 0L;
				position = 0L;
				lastPosition = 0L;
				sectionTimeText = "";
			}

			listeningItem = null;
			textLines = null;
		} else {
			if (item != listeningItem) {
				coverImage = null;
			}

			listeningItem = item;
			// textLines is shared with setBook, so whichever setter ran last decides the words
			// drawn.
			textLines = StringUtil.split(item.title, ' ');
		}
	}

	/**
	 * Same rules as setListeningItem, but the displayed words come from the book's author field.
	 */
	public final void setBook(BookInfo newBook) {
		if (newBook == null) {
			if (book != null) {
				coverImage = null;
				sectionCount = 1;
				sectionIndex = 1;
				sectionEnd = 0L;
				sectionStart = 0L;
				position = 0L;
				lastPosition = 0L;
				sectionTimeText = "";
			}

			book = null;
			textLines = null;
		} else {
			if (newBook != book) {
				coverImage = null;
			}

			book = newBook;
			textLines = StringUtil.split(newBook.author, ' ');
		}
	}

	/**
	 * The value is stored even without a controller; loadBook passes it on after each open.
	 */
	public final void setVolume(int vol) {
		volume = vol;
		if (controller != null)
			controller.setVolume(vol);
	}

	public final void startPlayback()
	{
		if (buffering) {
			return;
		}

		// A book in state 2 that is already marked done asks confirmFinished first; a true answer
		// cancels the start.
		if ((book != null) && (controller.getState() == 2)) {
			if (book.isDownloaded) {
				boolean confirm = app.confirmFinished(true);
				if (confirm) {
					return;
				}
			}
		}

		// An unopened title is loaded instead, with play requested, so the start happens when
		// loading ends.
		if (!controller.ready) {
			loadBook(true, false);
			return;
		}
		Audible.log("controller loaded starting...");

		// Worked out before the command, since command 0 may change the state.
		boolean forward = false;
		if ((controller.getState() == 0) || (controller.getState() == 2)) {
			forward = true;
		}

		controller.runCommand(0);

		needsRepaint = true;
		playbackStarted = true;

		// The polling thread is created lazily and reused afterwards; stopPlayback discards it.
		if (updateThread == null) {
			updateThread = new UpdateThread();
			updateThread.start();
		} else {
			updateThread.resumeUpdates();
		}

		repaint();
		app.setPlaying(forward);
	}

	public final void pausePlayback()
	{
		if ((book == null) && (listeningItem == null)) {
			return;
		}

		if (book != null) {
			// The book's saved position is relative to the segment start, taken from
			// getSectionPosition.
			book.setPosition(getSectionPosition());
		}


		// Command 0 is sent only from states other than 0 and 2, whereas startPlayback sends it
		// from any state.
		if ((controller.getState() != 0) && (controller.getState() != 2)) {
			controller.runCommand(0);
		}

		needsRepaint = true;

		if (updateThread != null) {
			updateThread.suspendUpdates();
		}

		app.setPlaying(false);
		needsRepaint = true;
		repaint();
	}

	public final void stopPlayback() {
		// stopping makes the next onPlaybackFinished return before it marks the title done or
		// reloads it.
		stopping = true;
		if (book != null) {
			book.setPosition(getSectionPosition());
		}

		if (listeningItem != null) {
			// Both saved positions are written before the fields are cleared below.
			listeningItem.position = getSectionPosition();
		}

		if ((controller.getState() == 1) || (controller.getState() == 0)) {
			controller.runCommand(11);
		}

		buffering = false;
		position = 0L;

		if (updateThread != null) {
			updateThread.stopUpdates();
		}

		if (controller != null) {
			controller.setActive(false);
		}

		book = null;
		listeningItem = null;

		coverImage = null;
		sectionCount = 1;
		sectionIndex = 1;
		sectionEnd = 0L;
		sectionStart = 0L;
		position = 0L;
		lastPosition = 0L;
		sectionTimeText = "";
		// Dropping the thread reference means the next start creates a new updater, since the old
		// one ends its loop.
		updateThread = null;

		app.setPlaying(false);
	}

	public final void markOpening() {
		opening = true;
	}

	/**
	 * Shrinks the cover when it and the widest status text do not fit across the canvas together.
	 */
	public final void fitCover() {
		if ((book == null) && (listeningItem == null)) {
			return;
		}

		if (coverImage == null) {
			return;
		}

		int canvasWidth = getWidth();
		String on = Audible.localize("ON_DEVICE");

		on = on.substring(on.indexOf("%S"));
		// Filling both %S with 00:00:00 measures the width that the time text will need.
		on = StringUtil.replaceFirst(on, "%S", "00:00:00");
		on = StringUtil.replaceFirst(on, "%S", "00:00:00");
		int timeWidth = Fonts.plainFont.stringWidth(on);

		int imageToTextGap = canvasWidth - coverImage.getWidth() - timeWidth - margin * 2;

		if (imageToTextGap < 0) {
			int imageWidth = coverImage.getWidth();
			int imageHeight = coverImage.getHeight();

			int coverMaxHeight = getHeight() - controlHeight - (Fonts.plainFont.getHeight() - 3) - margin * 2;

			int coverMaxWidth = getWidth() - margin * 2 - Fonts.plainFont.stringWidth(on);

			if (coverMaxHeight < imageHeight) {
				// Scaling keeps the aspect ratio, height first and then width. For example,
				// 120x150 with a height limit of 100 becomes 80x100, and with a width limit of 60
				// becomes 60x75.
				int newWidth = coverMaxHeight * imageWidth / imageHeight;
				imageHeight = coverMaxHeight;
				imageWidth = newWidth;
			}

			if (coverMaxWidth < imageWidth) {
				int newHeight = coverMaxWidth * imageHeight / imageWidth;
				imageWidth = coverMaxWidth;
				imageHeight = newHeight;
			}

			coverImage = scaleImage(coverImage, imageWidth, imageHeight);
		}
	}

	/**
	 * Remembers whether to play and whether this is a resume, then opens the title on a worker
	 * thread. Without a book or item it returns with only these flags set.
	 */
	public final void loadBook(boolean play, boolean resume) {
		stopping = false;

		playWhenOpened = play;
		resumeOnLoad = resume;

		if ((book == null) && (listeningItem == null)) {
			return;
		}

		new Thread() {
			public final void run() {
				try {
					Audible.log("init thread start");
					opening = true;
					AudiblePlayerCanvas.this.repaint();

					int state;
					if (book != null) {
						// openTitle returns -1 for a missing file and -2 for an open error; both
						// end the load with a message.
						state = controller.openTitle(book.genre, resumeOnLoad);
					} else {
						state = controller.openTitle(listeningItem.path, resumeOnLoad);
					}

					if (state == -1) {
						if (book != null) {
							app.showMissingFile(book.genre);
						} else {
							app.showMissingFile(listeningItem.path);
						}

						opening = false;
						return;
					}

					if (state == -2) {
						app.showOpenError(controller.errorMessage);

						opening = false;
						return;
					}

					bookInfo = controller.currentBook;

					// A fresh open rebuilds the cover and section bounds; a resume only copies the
					// controller position into the book.
					if (!resumeOnLoad)
					{
						coverImage = bookInfo.image;

						int imageMaxHeight = getHeight() - controlHeight - (Fonts.plainFont.getHeight() - 3) - margin * 2;

						String on = Audible.localize("ON_DEVICE");

						on = on.substring(on.indexOf("%S"));
						on = StringUtil.replaceFirst(on, "%S", "00:00:00");
						on = StringUtil.replaceFirst(on, "%S", "00:00:00");
						int imageMaxWidth = getWidth() - margin * 2 - Fonts.plainFont.stringWidth(on);

						if (coverImage != null) {
							int imageWidth = coverImage.getWidth();
							int imageHeight = coverImage.getHeight();

							if (imageMaxHeight < imageHeight) {
								int newWidth = imageMaxHeight * imageWidth / imageHeight;
								imageHeight = imageMaxHeight;
								imageWidth = newWidth;
							}

							if (imageMaxWidth < imageWidth) {
								int newHeight = imageMaxWidth * imageHeight / imageWidth;
								imageWidth = imageMaxWidth;
								imageHeight = newHeight;
							}

							if (coverImage != null) {
								// A failed scale returns null, which leaves the screen without a
								// cover.
								coverImage = AudiblePlayerCanvas.scaleImage(coverImage, imageWidth, imageHeight);
							}

						}

						long segmentStart = controller.segmentStart;
						Audible.log("segmentStart:" + segmentStart);

						sectionCount = bookInfo.table.size;
						Audible.log("numChapters:" + sectionCount);

						sectionOffset = 1000 * bookInfo.table.audioOffset / 3982;

						// Chapter lengths are in seconds and are scaled to milliseconds; section 1
						// ends that far past the segment start.
						sectionEnd = (bookInfo.table.getChapterLength(0) * 1000 + segmentStart);

						// The last section is shortened by sectionOffset; here the first section
						// is also the last one.
						if (sectionCount == 1) {
							sectionEnd -= sectionOffset;
						}

						Audible.log("sectionTime:" + sectionEnd);
						Audible.log("offset Time:" + sectionOffset);
						sectionTimeText = formatTime(sectionEnd);

						sectionIndex = 1;
						sectionStart = segmentStart;
						position = segmentStart;

						if ((book != null) && (!ended)) {
							book.fileSize = segmentStart;
							// The saved offset is sought on the controller, then the same offset
							// is applied to the display. The loop walks forward through sections
							// until the position falls inside one, clamping at the end of the
							// last.
							controller.seekRelative((int)(book.position / 1000L), returnState);

							position = (book.position + segmentStart);
							if (position < segmentStart) {
								position = segmentStart;
							}
							while ((position > sectionEnd) && (sectionIndex < sectionCount)) {
								onSectionChanged(1, false);
							}
							if ((sectionIndex == sectionCount) && (position > sectionEnd))
								position = sectionEnd;
						}
						else if (listeningItem != null) {
							controller.seekRelative((int)(listeningItem.position / 1000L), returnState);

							position = (listeningItem.position + segmentStart);
							if (position < segmentStart) {
								position = segmentStart;
							}
							// An unknown duration, 0 or -1, is worked out as the sum of the
							// chapter seconds minus the offset, and formatted for display.
							if ((listeningItem.duration == 0) || (listeningItem.duration == -1))
							{
								int offset = 0;
								for (int i = 0; i < bookInfo.table.size; i++) {
									offset += bookInfo.table.getChapterLength(i);
								}

								offset -= bookInfo.table.audioOffset / 3982;
								listeningItem.duration = offset;
								listeningItem.durationText = Audible.formatTime(offset);
							}
							while ((position > sectionEnd) && (sectionIndex < sectionCount)) {
								onSectionChanged(1, false);
							}
							if ((sectionIndex == sectionCount) && (position > sectionEnd)) {
								position = sectionEnd;
							}
						}
					}
					else if (book != null) {
						book.setPosition(controller.getPositionMillis());
					}

					if (book != null)
					{
						// Total length in milliseconds, shown as the first time in the book status
						// line.
						long c = 0L;
						for (int i = 0; i < bookInfo.table.size; i++) {
							c += 1000 * bookInfo.table.getChapterLength(i);
						}

						c -= 1000 * bookInfo.table.audioOffset / 3982;
						book.startTime = c;
					}

					controller.setVolume(volume);

					// Playback starts when it was requested, or when ended was set by
					// onPlaybackFinished.
					if (playWhenOpened || ended) {
						controller.runCommand(0);

						playbackStarted = true;

						if (updateThread == null) {
							updateThread = new UpdateThread();
							updateThread.start();
						} else {
							updateThread.resumeUpdates();
						}

						playWhenOpened = false;
						app.setPlaying(true);
					} else {
						buffering = false;
					}

					Audible.log("init thread end");

					needsRepaint = true;
					repaint();

					opening = false;
					skipInit = true;
					ended = false;
					resumeOnLoad = false;

					// After any successful load a polling thread exists, even when playback was
					// not started.
					if (updateThread == null) {
						updateThread = new UpdateThread();
						updateThread.start();
					}
				} catch (Exception e) {
					Audible.log(e.toString());
					app.showOpenError(null);

					opening = false;
				}
			}
		}
		.start();
	}

	/**
	 * Restarts position polling unless the controller state is 0; the controller itself is not
	 * sent a command.
	 */
	public final void resumePlayback()
	{
		if (controller.getState() == 0) {
			return;
		}
		if (updateThread == null) {
			updateThread = new UpdateThread();
			updateThread.start();
		} else {
			updateThread.resumeUpdates();
		}
	}

	/**
	 * Called at the end of a title. It moves the display to the segment start and section 1 and
	 * parks polling. A stop consumes the stopping flag and returns; otherwise the title is marked
	 * done and, unless confirmFinished answers true, reopened paused.
	 */
	public final void onPlaybackFinished()
	{
		Audible.log("playback Finished called");
		position = controller.segmentStart;
		sectionIndex = 1;

		if (updateThread != null) {
			updateThread.suspendUpdates();
		}

		playbackStarted = false;
		needsRepaint = true;

		repaint();

		if (stopping) {
			stopping = false;
			return;
		}

		if (book != null) {
			Audible.log("set listened");
			book.isDownloaded = true;
			book.setPosition(0L);
			ended = app.confirmFinished(true);
		} else {
			ended = false;
		}

		if (listeningItem != null) {
			listeningItem.position = 0L;
		}

		if (!ended) {
			loadBook(false, false);
			app.setPlaying(false);
		}
	}

	/**
	 * Moves the section bounds by one chapter in either direction. For example, chapters of 600 s
	 * and 900 s with segment start 2000 give section 1 as 2000 to 602000; a forward step gives
	 * 602000 to 1502000, less sectionOffset if section 2 is the last.
	 */
	public final void onSectionChanged(int direction, boolean repaint)
	{
		Audible.log("sectionChanged " + direction);
		sectionIndex += direction;

		if (direction == -1) {
			sectionEnd -= 1000 * bookInfo.table.getChapterLength(sectionIndex);
			sectionStart -= 1000 * bookInfo.table.getChapterLength(sectionIndex - 1);
			// Stepping back out of the last section adds back the offset that was taken off on
			// entering it.
			if (sectionIndex + 1 == sectionCount) {
				sectionEnd += sectionOffset;
			}
		}
		else
		{
			sectionEnd += 1000 * bookInfo.table.getChapterLength(sectionIndex - 1);
			sectionStart += 1000 * bookInfo.table.getChapterLength(sectionIndex - 2);
			if (sectionIndex == sectionCount) {
				sectionEnd -= sectionOffset;
			}
		}
		Audible.log("sectionStart=" + sectionStart);
		Audible.log("sectionEnd=" + sectionEnd);

		sectionTimeText = formatTime(sectionEnd);

		if (repaint)
			requestRepaint();
	}

	public final void requestRepaint()
	{
		needsRepaint = true;
		repaint();
	}

	public final void onBufferingStarted()
	{
		if (updateThread != null)
		{
			updateThread.suspendUpdates();
		}
		needsRepaint = true;
		buffering = true;
		repaint();
	}

	public final void onBufferingEnded()
	{
		// Polling is resumed both before and after the flag is cleared, so the updater is not left
		// parked.
		if (updateThread != null)
		{
			updateThread.resumeUpdates();
		}
		needsRepaint = true;
		buffering = false;
		repaint();
		if (updateThread != null)
		{
			updateThread.resumeUpdates();
		}
	}

	public final void hideNotify()
	{
		needsRepaint = true;
		// Clearing keyHeld ends any scrub thread's loop and lets the next key press through.
		keyHeld = false;
	}

	public final void showNotify()
	{
		// callSerially runs this on the UI thread after pending events, so the details command is
		// updated and the screen repainted there.
		Display.getDisplay(app).callSerially(new Runnable()
		{
			public final void run() {
				app.updateDetailsCommand();
				needsRepaint = true;

				AudiblePlayerCanvas.this.repaint();
			}
		});

		needsRepaint = true;
		repaint();

		// Polling restarts on return only if the controller is in state 1.
		if ((controller.getState() == 1) &&
				(updateThread != null)) {
			updateThread.resumeUpdates();
		}
	}

	/**
	 * Offset from the segment start, not from the start of the current section; this is the value
	 * saved as the resume position.
	 */
	public final long getSectionPosition()
	{
		return position - controller.segmentStart;
	}

	/**
	 * Reports idle for controller states 0 and 2, and never when there is no controller.
	 */
	public final boolean isIdle()
	{
		if (controller == null) {
			return false;
		}
		return (controller.getState() == 0) || (controller.getState() == 2);
	}

	public final long getSegmentStart()
	{
		return controller.segmentStart;
	}

	public final Image getCoverArt()
	{
		return controller.currentBook.image;
	}

	public final String getBookTitle()
	{
		return controller.currentBook.getDescription();
	}

	/**
	 * Nearest-neighbour scaling through ARGB arrays, keeping alpha. Each target pixel takes the
	 * source pixel at the proportional row and column; for example, shrinking 4x4 to 2x2 maps
	 * target (1,1) to source (2,2). It returns null if an exception occurs.
	 */
	public static Image scaleImage(Image im, int scaledWidth, int scaledHeight)
	{
		try
		{
			int origWidth = im.getWidth();
			int origHeight = im.getHeight();

			int[] origRGB = new int[origWidth * origHeight];

			int[] newRGB = new int[scaledWidth * scaledHeight];

			im.getRGB(origRGB, 0, origWidth, 0, 0, origWidth, origHeight);

			for (int i = 0; i < scaledHeight; i++) {
				int destIndex = i * scaledWidth;
				int srcIndex = i * origHeight / scaledHeight * origWidth;
				for (int j = 0; j < scaledWidth; j++)
					newRGB[(destIndex + j)] = origRGB[(srcIndex + j * origWidth / scaledWidth)];
			}
			// The source array is released and collected before the output image is created, so
			// both copies do not stay in memory at once.
			origRGB = null;

			System.gc();

			Image out = Image.createRGBImage(newRGB, scaledWidth, scaledHeight, true);

			newRGB = null;

			System.gc();

			return out;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Formats milliseconds as mm:ss below one hour and as hh:mm:ss otherwise. For example, 3725000
	 * gives hrs 1, then 125 seconds remain, giving 2 minutes 5 seconds and "01:02:05".
	 */
	private static String formatTime(long time) {
		int secs = (int)(time / 1000L);

		int mins = secs / 60;
		int hrs = mins / 60;

		// This sets both secs and mins to the seconds left after whole hours are removed; the next
		// line turns mins into minutes.
		mins = secs -= hrs * 60 * 60;
		mins /= 60;

		secs -= mins * 60;

		String s = "";
		String m = "";

		if (hrs == 0)
		{
			m = mins < 10 ? "0" : "";
			s = secs < 10 ? "0" : "";
			return m + mins + ":" + s + secs;
		}

		m = hrs < 10 ? "0" : "";
		s = mins < 10 ? "0" : "";
		String ss = secs < 10 ? "0" : "";
		return m + hrs + ":" + s + mins + ":" + ss + secs;
	}

	/**
	 * Synchronized because scrub threads call it. It ignores calls while buffering and otherwise
	 * keeps the position inside the current section bounds, moving one section at a time.
	 */
	private synchronized void setPosition(long pos) {
		if (buffering) {
			return;
		}

		position = pos;

		// Going past the end moves to the next section and snaps to its start; past the end of the
		// last section it stops at the end.
		if (position > sectionEnd) {
			if (sectionIndex < sectionCount) {
				sectionIndex += 1;
				sectionEnd += 1000 * bookInfo.table.getChapterLength(sectionIndex - 1);
				sectionStart += 1000 * bookInfo.table.getChapterLength(sectionIndex - 2);
				position = sectionStart;
				sectionTimeText = formatTime(sectionEnd);
			}
			else {
				position = sectionEnd;
			}
		}

		// Going before the start moves to the previous section and snaps to its end; section 1
		// starts again at the controller's segment start.
		if (position < sectionStart) {
			if (sectionIndex > 1) {
				sectionIndex -= 1;
				sectionEnd -= 1000 * bookInfo.table.getChapterLength(sectionIndex);
				sectionTimeText = formatTime(sectionEnd);
				position = sectionEnd;
				if (sectionIndex == 1)
					sectionStart = controller.segmentStart;
				else
					sectionStart -= 1000 * bookInfo.table.getChapterLength(sectionIndex - 1);
			}
			else
			{
				position = controller.segmentStart;
			}
		}
	}
}
