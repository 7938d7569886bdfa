/*
 * Draws a scrollable list on a Canvas under a title bar. The list holds either book entries (mode
 * 0) or subscriptions with their issue arrays (mode 1), and the canvas can also switch to a plain
 * text log view. Selection and top-of-window indices are kept separately for the main list and for
 * the issue list; keyPressed moves them and paint reads them, handing off to paintTracks,
 * paintItems or paintSubItems. A filter mode makes the main list read from a filtered copy that
 * setFilterMode builds. An inner background thread scrolls the highlighted row's text sideways
 * once no key has been pressed for two seconds; it shares m_scrollOffset and m_scrolling with the
 * paint code, and key handlers and show/hide callbacks pause or wake it.
 */
package unnamed;

import com.renvovia.Audible;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * As a Logger, each log call switches the canvas into text mode and appends a line; the list
 * methods manage the element vector.
 */
public final class TrackListCanvas extends Canvas implements Logger
{
	/**
	 * Elements are cast to BookInfo or to Subscription depending on the method called, so the
	 * vector must hold the type that the caller's methods expect.
	 */
	public Vector items;
	/**
	 * In mode 1, true means the list shows the issues of the selected subscription, using its own
	 * selection and top indices.
	 */
	public boolean subMode;
	/**
	 * A value of 3 draws each row on two lines at double height; key '1' sets 2 and key '2' sets
	 * 3, and any value other than 3 gives single-line rows.
	 */
	public int layoutStyle;
	public DisplayListener listener;
	public StringBuffer textBuffer;
	/**
	 * Recomputed on each full paint as the number of lines that fit, minus 2; log uses it to
	 * decide when to start scrolling.
	 */
	public int visibleLines;
	public int textLineCount;
	public int textScrollOffset;
	/**
	 * A snapshot subset of items built by setFilterMode; while m_filterMode is nonzero,
	 * m_selectedIndex and m_topIndex index into this vector instead of items.
	 */
	private Vector m_filteredItems;
	/**
	 * Set to -1 by removeAllItems and by removing the last item; addItem turns -1 back into 0.
	 */
	private int m_selectedIndex;
	private Category[] m_subItems;
	private int m_selectedSubIndex;
	/**
	 * Index of the first row painted; the key handlers keep the selection between this and
	 * m_topIndex + m_visibleItems - 1.
	 */
	private int m_topIndex;
	private int m_topSubIndex;
	/**
	 * Computed in paint and then used by the key handlers, so window scrolling depends on at least
	 * one paint having run.
	 */
	private int m_visibleItems;
	/**
	 * The row count that the paint loops use: the filtered count when filtering, or the issue
	 * count in sub mode.
	 */
	private int m_itemCount;
	private boolean m_paintScrollbar;
	private int m_scrollbarWidth;
	private int m_lineHeight;
	private int m_itemHeight;
	/**
	 * The y of the selected row, recorded during a full repaint so that a partial repaint can
	 * redraw only the highlight at the same place.
	 */
	private int m_listTop;
	private Image m_ok;
	private Image m_clock;
	private int m_mode;
	private int m_filterMode;
	private String m_title;
	public String filterLabel;
	private String m_strSubNextIssue;
	private String m_strDuration;
	private boolean m_textMode;
	private Audible midlet;
	/**
	 * A pixel shift, zero or negative, added to the highlighted text's x; the scroller decrements
	 * it.
	 */
	private int m_scrollOffset;
	/**
	 * True while the scroller is animating; the paint methods clear it when the highlighted text
	 * fits without scrolling.
	 */
	private boolean m_scrolling;
	private long m_lastInputTime;
	private ScrollTimer m_scroller;
	/**
	 * True from keyRepeated until keyReleased; it holds back selectionChanged callbacks so a held
	 * key reports once, on release.
	 */
	private boolean m_repeating;
	/**
	 * Set around the repaint in refresh so that paint redraws the whole list even during
	 * scrolling.
	 */
	private boolean m_forcePaint;
	private int m_iconHeight;

	/**
	 * Polling thread that advances the marquee offset and requests repaints; the outer canvas
	 * controls it through pause, resumeScrolling, wake, reset and requestReset.
	 */
	private final class ScrollTimer extends Thread
	{
		/**
		 * While true, the loop only sleeps; pause sets it, and resumeScrolling or wake clear it
		 * only when the list to be shown has entries.
		 */
		private boolean m_idle;
		/**
		 * A one-shot flag, consumed on the next tick, that makes that tick report scrolling as
		 * off.
		 */
		private boolean m_requestReset;
		private int m_scrollSpeed;
		private long m_sleep;

		public ScrollTimer()
		{
			m_idle = true;
			m_requestReset = false;
			m_scrollSpeed = 1;
			m_sleep = 30;

			// With the static model flag set, the speed is 2 px every 40 ms instead of 1 px every
			// 30 ms, about 50 px/s against 33 px/s.
			if (Audible.motorolaModel)
			{
				m_scrollSpeed = 2;
				m_sleep = 40;
			}
		}

		public final void run()
		{
			// The loop has no exit condition, so the thread runs for the life of the process and
			// polls every 100 ms while idle.
			while (true)

				if (!m_idle && System.currentTimeMillis() - m_lastInputTime > 2000)
				{
					m_scrolling = true;
					m_scrollOffset -= m_scrollSpeed;

					// Clearing the flag before the repaint means a paint that runs before the next
					// tick sees scrolling off and redraws the whole screen, not just the
					// highlighted row.
					if (m_requestReset)
						m_scrolling = false;

					repaint();
					m_requestReset = false;

					try
					{
						Thread.sleep(m_sleep);
					}
					catch (InterruptedException x)
					{
						x.printStackTrace();
					}
				}
				else
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException x)
					{
						x.printStackTrace();
					}
				}
		}

		public final void requestReset()
		{
			m_requestReset = true;
		}

		/**
		 * Restarts the two-second idle delay, returns the text to its resting position and stops
		 * ticking until resumed.
		 */
		public final void pause()
		{
			m_lastInputTime = System.currentTimeMillis();
			m_scrolling = false;
			m_scrollOffset = 0;
			m_idle = true;
		}

		/**
		 * Leaves the idle state only if the list in view is non-empty; in mode 1 sub mode that
		 * means the selected group's issue array. The two-second delay from m_lastInputTime still
		 * applies before movement.
		 */
		public final void resumeScrolling()
		{
			if (m_mode == 1)
			{
				if (subMode)
				{
					if (m_subItems != null && m_subItems.length != 0)
						m_idle = false;
				}
				else
				{
					if (getItemCount() != 0)
						m_idle = false;
				}
			}
			else
			{
				if (getItemCount() != 0)
					m_idle = false;
			}
		}

		/**
		 * Same checks as resumeScrolling, but first clears the scrolling flag and repaints so the
		 * screen starts from a still frame.
		 */
		public final void wake()
		{
			m_scrolling = false;
			repaint();

			if (m_mode == 1)
			{
				if (subMode)
				{
					if (m_subItems != null && m_subItems.length != 0)
						m_idle = false;
				}
				else
				{
					if (getItemCount() != 0)
						m_idle = false;
				}
			}
			else
			{
				if (getItemCount() != 0)
					m_idle = false;
			}
		}

		/**
		 * Called by the paint methods once the first copy of the text has scrolled fully out,
		 * which restarts the loop from offset 0.
		 */
		public final void reset()
		{
			m_scrollOffset = 0;
		}
	}

	public TrackListCanvas(int mode, int mask, Audible midlet)
	{
		items = new Vector();
		m_filteredItems = new Vector();
		m_selectedIndex = 0;
		m_selectedSubIndex = -1;
		m_topIndex = 0;
		m_topSubIndex = 0;
		m_visibleItems = 0;
		m_itemCount = 0;
		m_paintScrollbar = false;
		subMode = false;
		m_scrollbarWidth = 0;
		m_lineHeight = 0;
		m_itemHeight = 0;
		m_listTop = 0;
		m_mode = 0;
		layoutStyle = 3;
		m_filterMode = 0;
		m_title = "Books";
		filterLabel = "All";
		m_strSubNextIssue = null;
		m_strDuration = null;
		m_textMode = false;
		textBuffer = new StringBuffer();
		textScrollOffset = 0;
		textLineCount = 0;
		visibleLines = 5;
		m_scrollOffset = 0;
		m_scrolling = false;
		m_lastInputTime = 0;
		m_scroller = null;
		m_repeating = false;
		m_forcePaint = false;
		m_iconHeight = 0;

		m_mode = mode;
		this.midlet = midlet;

		try
		{
			// Icons load from a resource folder named by the resolution; on IOException the stack
			// trace is printed, the images stay null and m_iconHeight stays 0.
			m_ok = Image.createImage("/" + Audible.resolution + "/ok.png");
			m_clock = Image.createImage("/" + Audible.resolution + "/clock.png");
			m_iconHeight = m_ok.getHeight();
		}
		catch (IOException x)
		{
			x.printStackTrace();
		}

		// The thread starts idle and moves nothing until resumeScrolling or wake runs.
		m_scroller = new ScrollTimer();
		m_scroller.start();
	}

	/**
	 * paintItems and paintSubItems put these captions in front of their second lines, so in mode 1
	 * this must run before the first paint.
	 */
	public final void loadLabels()
	{
		if (m_mode == 1)
		{
			m_strSubNextIssue = Audible.localize("SUBS_NEXT_ISSUE");
			m_strDuration = Audible.localize("PROGRAM_DETAILS_DURATION_CAPTION");
		}
	}

	/**
	 * While the marquee runs, the scroller's one-shot reset is used instead, so the next tick
	 * produces the full redraw.
	 */
	public final void refresh()
	{
		if (m_scrolling)
			m_scroller.requestReset();
		else
		{
			m_forcePaint = true;
			repaint();
			m_forcePaint = false;
		}
	}

	public final void paint(Graphics g)
	{
		int width = getWidth();
		int height = getHeight();

		// With the model flag set, a marquee tick clips painting to the highlighted row so only
		// that row is repainted.
		if (Audible.motorolaModel && m_scrolling && !m_forcePaint && !m_textMode)
			g.setClip(0, m_listTop, width - m_scrollbarWidth, m_itemHeight);

		g.setColor(0xFF_FF_FF);
		g.fillRect(0, 0, width, height);

		int n = 0;
		g.setFont(Fonts.plainFont);

		// In that partial case the header and all metrics are not recomputed, so the values from
		// the last full paint are reused.
		if (!(Audible.motorolaModel && m_scrolling && !m_forcePaint && !m_textMode))
		{
			m_lineHeight = g.getFont().getHeight();
			// Lines are packed 3 px tighter than the font height.
			m_lineHeight -= 3;
			m_itemHeight = m_lineHeight;

			if (layoutStyle == 3)
				m_itemHeight *= 2;

			// Example: a height of 320 with a 19 px font gives m_lineHeight 16, so 320/16 - 2 = 18
			// log lines.
			visibleLines = height / m_lineHeight;
			visibleLines = visibleLines - 2;
			int arrowYOffset = 0;

			int spacing = 3;
			int arrowHeight;
			// Title.
			g.setColor(0x8E_A5_4D);
			g.fillRect(0, 0, width, m_lineHeight + 2);
			g.setColor(0xFF_FF_FF);
			// The arrow height is forced to be odd so the tip at arrowHeight/2 falls on a whole
			// pixel, and the arrow moves up 1 px to stay centred. Example: lineHeight 16 gives 7
			// at offset 5; lineHeight 17 gives 8, which becomes 9 at offset 4. The minimum is 5.
			arrowHeight = m_lineHeight - 9;
			arrowYOffset = 5;

			if (arrowHeight % 2 == 0)
			{
				arrowHeight++;
				arrowYOffset = 4;
			}

			if (arrowHeight <= 4)
				arrowHeight = 5;

			g.fillTriangle(spacing, arrowYOffset + arrowHeight / 2, spacing + arrowHeight - 2, arrowYOffset, spacing + arrowHeight - 2, arrowYOffset + arrowHeight);
			spacing += arrowHeight + 1;
			g.setColor(0xFF_FF_FF);
			g.setFont(Fonts.boldFont);
			g.drawString(m_title, spacing, n, Graphics.LEFT | Graphics.TOP);
			spacing += g.getFont().stringWidth(m_title) + 3;
			g.fillTriangle(spacing, arrowYOffset, spacing, arrowYOffset + arrowHeight, spacing + arrowHeight - 2, arrowYOffset + arrowHeight / 2);
			g.setColor(0x00_00_00);

			if (filterLabel != null)
			{
				g.setFont(Fonts.plainFont);
				g.drawString(filterLabel, width - 3, n, Graphics.RIGHT | Graphics.TOP);
				// A right-pointing arrow placed just to the left of the right-aligned filter
				// label.
				g.fillTriangle(width - 3 - g.getFont().stringWidth(filterLabel) - arrowHeight + 2, arrowYOffset, width - 3 - g.getFont().stringWidth(filterLabel) - arrowHeight + 2, arrowYOffset + arrowHeight, width - 3 - g.getFont().stringWidth(filterLabel), arrowYOffset + arrowHeight / 2);
			}

			g.drawLine(0, m_lineHeight + 2, width, m_lineHeight + 2);
		}

		// From here n is the top of the content area, one pixel below the header separator drawn
		// at m_lineHeight + 2.
		n += m_lineHeight + 3;

		if (m_textMode)
		{
			String[] strings = StringUtil.split(textBuffer.toString(), '\n');
			int count = strings.length;
			g.setColor(0x00_00_00);

			// Keeps the first drawn log line within 0 to count-1; lines past the bottom of the
			// screen are simply drawn off the canvas.
			if (textScrollOffset < 0)
				textScrollOffset = 0;

			if (textScrollOffset >= count)
				textScrollOffset = count - 1;

			int y = 0;

			for (int i = textScrollOffset; i < count; i++)
			{
				g.drawString(strings[i], 2, n + y * m_lineHeight, Graphics.LEFT | Graphics.TOP);
				y++;
			}

			return;
		}

		if (items == null)
			return;
		else if (items.size() == 0)
			return;

		// An icon taller than a row forces the row height to the icon height plus 2.
		if (m_iconHeight > m_itemHeight)
			m_itemHeight = m_iconHeight + 2;

		// Example: height 320, lineHeight 16 and itemHeight 32 give (320-2-16)/32 = 9 whole rows.
		m_visibleItems = (height - 2 - m_lineHeight) / m_itemHeight;
		m_itemCount = getItemCount();

		if (m_filterMode != 0)
			m_itemCount = getFilteredCount();

		if (m_itemCount == 0)
			return;

		// In sub mode the selected group's issue count replaces the book count for the scrollbar
		// and the loops.
		if (subMode)
		{
			Subscription group = (Subscription) getSelectedItem();
			m_itemCount = group.issues.length;
		}

		m_paintScrollbar = false;
		m_scrollbarWidth = m_lineHeight - 12;

		if (m_scrollbarWidth < 5)
			m_scrollbarWidth = 5;

		if (m_visibleItems < m_itemCount)
		{
			m_paintScrollbar = true;
			int trackHeight = height - m_lineHeight - 2;
			// Draw the scroll position.
			g.setColor(0xAC_CD_FF);
			g.fillRect(width - m_scrollbarWidth, n, m_scrollbarWidth, trackHeight);
			// The thumb is sized in proportion to the visible rows, at least 1 px. Example: a 302
			// px track with 9 of 30 rows visible gives 90 px, and top index 6 places the thumb at
			// 302*6/30 = 60.
			int barHeight = trackHeight * m_visibleItems / m_itemCount;

			if (barHeight == 0)
				barHeight = 1;

			g.setColor(0x00_45_AC);
			int barY = trackHeight * (subMode ? m_topSubIndex : m_topIndex) / m_itemCount;
			g.fillRect(width - m_scrollbarWidth, n + barY, m_scrollbarWidth, barHeight);
			// Clips out the scrollbar column so the rows cannot draw over it.
			g.setClip(0, 0, width - m_scrollbarWidth, height);
		}
		else
			m_scrollbarWidth = 0;

		if (m_mode == 0)
			paintTracks(g, 2, n, width);
		else if (m_mode == 1)
			paintItems(g, 2, n, width);

		System.gc();
	}

	/**
	 * Works in two passes. The first draws every visible row except the selected one, leaving a
	 * gap and recording its y in m_listTop; the second draws the selected row highlighted. During
	 * model-flag marquee ticks only the second pass runs, inside the clip that paint set.
	 */
	private void paintTracks(Graphics g, int x, int y, int width)
	{
		BookInfo track = null;
		String duration = null;

		if (!Audible.motorolaModel || !m_scrolling || m_forcePaint)
		{
			m_listTop = y;

			// Uses <= so one extra, partly visible row is drawn at the bottom.
			for (int i = 0; i <= m_visibleItems; i++)
			{
				if (i + m_topIndex >= m_itemCount)
					break;

				track = (BookInfo) (m_filterMode == 0 ? items : m_filteredItems).elementAt(i + m_topIndex);
				long seconds = track.durationMillis / 1000;
				duration = Audible.formatShortTime((int) seconds);
				g.setColor(0x00_00_00);
				x = 2;

				// The selected row only reserves its space here; the highlight pass draws it.
				if (m_topIndex + i == m_selectedIndex)
				{
					m_listTop = y;

					if (layoutStyle == 3)
					{
						y += m_lineHeight;
						y += m_lineHeight;
					}
					else
						y += m_itemHeight;
				}
				else
				{
					// A nonzero startTime shows the check icon and indents the text by the icon's
					// width.
					if (track.startTime != 0)
					{
						g.drawImage(m_ok, x, y + 1 + m_itemHeight / 2, Graphics.LEFT | Graphics.VCENTER);
						x += m_ok.getWidth();
					}

					g.setFont(Fonts.boldFont);
					g.drawString(track.author, x, y - 1, Graphics.LEFT | Graphics.TOP);

					if (layoutStyle == 3)
					{
						y += m_lineHeight;

						try
						{
							// Narrator //
							g.setFont(Fonts.plainFont);
							if (track.narrator != null)
								g.drawString(track.narrator, x, y - 1, Graphics.LEFT | Graphics.TOP);
							// Duration is right-aligned against the scrollbar, and the publisher
							// is right-aligned just to its left. The strip beneath both is cleared
							// first so a long narrator string is covered rather than overlapping
							// them.
							int durationX = width - 2 - (m_paintScrollbar ? m_scrollbarWidth : 0) - g.getFont().stringWidth("  " + duration);
							g.setColor(0xFF_FF_FF);
							g.fillRect(durationX - 3 - g.getFont().stringWidth(track.publisher), y, width, m_lineHeight);
							// Publisher //
							g.setColor(0x00_00_00);
							g.drawString(track.publisher, durationX, y - 1, Graphics.RIGHT | Graphics.TOP);
							g.drawString(duration, width - 2 - (m_paintScrollbar ? m_scrollbarWidth : 0), y - 1, Graphics.RIGHT | Graphics.TOP);
						}
						catch (Exception x2)
						{
						}

						y += m_lineHeight;
					}
					else
						y += m_itemHeight;

					// A separator line below every non-selected row.
					g.setColor(0x8E_8E_8E);
					g.drawLine(0, y, width, y);
				}
			}
		}

		int savedY = m_listTop;
		x = 2;
		track = getSelectedItem();

		if (track == null)
			return;

		duration = Audible.formatShortTime((int) (track.durationMillis / 1000));
		g.setColor(0x00_00_00);
		// The highlight band is one pixel taller than a row; the text that follows uses the
		// contrasting color.
		g.fillRect(0, savedY, width, m_itemHeight + 1);
		g.setColor(0xFF_FF_FF);

		if (track.startTime != 0)
		{
			g.drawImage(m_ok, x, savedY + 1 + m_itemHeight / 2, Graphics.LEFT | Graphics.VCENTER);
			x += m_ok.getWidth();
		}

		g.setFont(Fonts.boldFont);
		int authorWidth = g.getFont().stringWidth(track.author);
		int narratorWidth = (track.narrator != null) ? g.getFont().stringWidth(track.narrator) : 0;
		int maxWidth = authorWidth;

		if (narratorWidth > maxWidth)
			maxWidth = narratorWidth;

		// The marquee applies only if the author or narrator exceeds the free width, or the
		// narrator exceeds the space left after the publisher, duration and a 3 px gap. Otherwise
		// scrolling is switched off and the text is drawn still.
		if (m_scrolling && (maxWidth > width - x - m_scrollbarWidth || narratorWidth > width - x - m_scrollbarWidth - g.getFont().stringWidth(track.publisher) - g.getFont().stringWidth("  " + duration) - 3))
		{
			g.setClip(x, savedY, width - x - m_scrollbarWidth, m_itemHeight + 2);
			x += m_scrollOffset;

			// Once the offset reaches maxWidth + 10, the trailing copy sits exactly where the
			// first began. Example: with maxWidth 150 the reset comes at -160, where the copy is
			// at x+160-160 = x, so the loop looks seamless.
			if (-m_scrollOffset >= maxWidth + 10)
				m_scroller.reset();
		}
		else
			m_scrolling = false;

		g.drawString(track.author, x, savedY - 1, Graphics.LEFT | Graphics.TOP);

		// A second copy trails 10 px behind the first to fill the gap as the text scrolls out.
		if (m_scrolling)
			g.drawString(track.author, x + maxWidth + 10, savedY - 1, Graphics.LEFT | Graphics.TOP);

		if (layoutStyle == 3)
		{
			savedY += m_lineHeight;

			try
			{
				g.setFont(Fonts.plainFont);
				// Narrator //
				if (track.narrator != null)
					g.drawString(track.narrator, x, savedY - 1, Graphics.LEFT | Graphics.TOP);

				if (m_scrolling && track.narrator != null)
					g.drawString(track.narrator, x + maxWidth + 10, savedY - 1, Graphics.LEFT | Graphics.TOP);

				int durationX = width - 2 - (m_paintScrollbar ? m_scrollbarWidth : 0) - g.getFont().stringWidth("  " + duration);
				// Publisher //
				g.setColor(0x00_00_00);
				// The right-hand strip is refilled so the scrolling narrator passes under the
				// publisher and duration.
				g.fillRect(durationX - 3 - g.getFont().stringWidth(track.publisher), savedY, width, m_lineHeight + 1);
				g.setColor(0xFF_FF_FF);
				g.drawString(track.publisher, durationX, savedY - 1, Graphics.RIGHT | Graphics.TOP);
				g.drawString(duration, width - 2 - (m_paintScrollbar ? m_scrollbarWidth : 0), savedY - 1, Graphics.RIGHT | Graphics.TOP);
			}
			catch (Exception x2)
			{
			}
		}
	}

	/**
	 * The same two-pass layout for subscription rows, handing off to paintSubItems in sub mode.
	 */
	private void paintItems(Graphics g, int x, int y, int width)
	{
		if (subMode)
		{
			paintSubItems(g, x, y, width);
			return;
		}

		Subscription group = null;

		if (!Audible.motorolaModel || !m_scrolling || m_forcePaint)
		{
			m_listTop = y;

			for (int i = 0; i <= m_visibleItems; i++)
			{
				if (i + m_topIndex >= m_itemCount)
					break;

				group = (Subscription) items.elementAt(i + m_topIndex);
				g.setColor(0x00_00_00);
				x = 2;

				if (m_topIndex + i == m_selectedIndex)
				{
					m_listTop = y;

					if (layoutStyle == 3)
					{
						y += m_lineHeight;
						y += m_lineHeight;
					}
					else
						y += m_itemHeight;
				}
				else
				{
					// Groups with autoDownload show the clock icon, with the text indented by the
					// width of m_ok.
					if (group.autoDownload)
					{
						g.drawImage(m_clock, x, y + 1 + m_itemHeight / 2, Graphics.LEFT | Graphics.VCENTER);
						x += m_ok.getWidth();
					}

					g.setFont(Fonts.boldFont);

					if (group.enabled)
						g.setColor(0xFF_00_00);

					g.drawString(group.author, x, y - 1, Graphics.LEFT | Graphics.TOP);

					if (layoutStyle == 3)
					{
						y += m_lineHeight;
						g.setFont(Fonts.plainFont);

						// The second line shows the localized expiry caption for enabled groups,
						// otherwise the next-issue caption plus the publisher. Paused groups
						// prefix "FREE", with the gap measured as the width of "FREE  ".
						if (group.enabled)
						{
							if (group.paused)
							{
								g.drawString("FREE", x, y - 1, Graphics.LEFT | Graphics.TOP);
								g.drawString(Audible.localize("EXPIRED"), x + g.getFont().stringWidth("FREE  "), y - 1, Graphics.LEFT | Graphics.TOP);
							}
							else
								g.drawString(Audible.localize("EXPIRED"), x, y - 1, Graphics.LEFT | Graphics.TOP);
						}
						else
						{
							if (group.paused)
							{
								g.drawString("FREE", x, y - 1, Graphics.LEFT | Graphics.TOP);
								g.drawString(m_strSubNextIssue + " " + group.publisher, x + g.getFont().stringWidth("FREE  "), y - 1, Graphics.LEFT | Graphics.TOP);
							}
							else
								g.drawString(m_strSubNextIssue + " " + group.publisher, x, y - 1, Graphics.LEFT | Graphics.TOP);
						}

						y += m_lineHeight;
					}
					else
						y += m_itemHeight;

					x = 2;
					g.setColor(0x8E_8E_8E);
					g.drawLine(0, y, width, y);
				}
			}
		}

		group = (Subscription) getSelectedItem();
		int savedY = m_listTop;
		// savedX keeps the icon-indented x so the second line does not move with the marquee
		// offset.
		int savedX = x;
		g.setColor(0x00_00_00);
		g.fillRect(0, savedY, width, m_itemHeight + 1);
		g.setColor(0xFF_FF_FF);

		if (group.autoDownload)
		{
			g.drawImage(m_clock, x, savedY + 1 + m_itemHeight / 2, Graphics.LEFT | Graphics.VCENTER);
			x += m_ok.getWidth();
			savedX += m_ok.getWidth();
		}

		g.setFont(Fonts.boldFont);
		int nameWidth = g.getFont().stringWidth(group.author);

		if (m_scrolling && nameWidth > width - x - m_scrollbarWidth)
		{
			g.setClip(x, savedY, width - x - m_scrollbarWidth, m_itemHeight + 2);
			x += m_scrollOffset;

			// The marquee restarts when the name has moved its width plus the 10 px gap.
			if (-m_scrollOffset >= nameWidth + 10)
				m_scroller.reset();
		}
		else
			m_scrolling = false;

		if (group.enabled)
			g.setColor(0xFF_00_00);

		g.drawString(group.author, x, savedY - 1, Graphics.LEFT | Graphics.TOP);

		if (m_scrolling)
			g.drawString(group.author, x + nameWidth + 10, savedY - 1, Graphics.LEFT | Graphics.TOP);

		if (layoutStyle == 3)
		{
			savedY += m_lineHeight;
			x = savedX;
			g.setFont(Fonts.plainFont);

			if (group.enabled)
			{
				if (group.paused)
				{
					g.drawString("FREE", x, savedY - 1, Graphics.LEFT | Graphics.TOP);
					g.drawString(Audible.localize("EXPIRED"), x + g.getFont().stringWidth("FREE  "), savedY - 1, Graphics.LEFT | Graphics.TOP);
				}
				else
					g.drawString(Audible.localize("EXPIRED"), x, savedY - 1, Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				if (group.paused)
				{
					g.drawString("FREE", x, savedY - 2, Graphics.LEFT | Graphics.TOP);
					g.drawString(m_strSubNextIssue + " " + group.publisher, x + g.getFont().stringWidth("FREE  "), savedY - 1, Graphics.LEFT | Graphics.TOP);
				}
				else
					g.drawString(m_strSubNextIssue + " " + group.publisher, x, savedY - 1, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Draws the selected group's issues with the same two passes; downloaded issues show the check
	 * icon, and the second line pairs the duration caption with durationText.
	 */
	private void paintSubItems(Graphics g, int x, int y, int width)
	{
		Category item = null;

		if (m_subItems == null)
			return;
		else if (m_subItems.length == 0)
			return;

		if (!Audible.motorolaModel || !m_scrolling || m_forcePaint)
		{
			m_listTop = y;

			for (int i = 0; i <= m_visibleItems; i++)
			{
				// In sub mode paint has already set m_itemCount to the issue count.
				if (i + m_topSubIndex >= m_itemCount)
					break;

				item = m_subItems[i + m_topSubIndex];
				g.setColor(0x00_00_00);
				x = 2;

				if (m_topSubIndex + i == m_selectedSubIndex)
				{
					m_listTop = y;

					if (layoutStyle == 3)
					{
						y += m_lineHeight;
						y += m_lineHeight;
					}
					else
						y += m_itemHeight;
				}
				else
				{
					if (item.downloaded)
					{
						g.drawImage(m_ok, x, y + 1 + m_itemHeight / 2, Graphics.LEFT | Graphics.VCENTER);
						x += m_ok.getWidth();
					}

					g.setFont(Fonts.boldFont);
					g.drawString(item.title, x, y - 1, Graphics.LEFT | Graphics.TOP);

					if (layoutStyle == 3)
					{
						y += m_lineHeight;
						g.setFont(Fonts.plainFont);
						g.drawString(m_strDuration + " " + item.durationText, x, y - 1, Graphics.LEFT | Graphics.TOP);
						y += m_lineHeight;
					}
					else
						y += m_itemHeight;

					x = 2;
					g.setColor(0x8E_8E_8E);
					g.drawLine(0, y, width, y);
				}
			}
		}

		int savedY = m_listTop;
		int savedX = x;
		item = getSelectedSubItem();

		if (item == null)
			return;

		g.setColor(0x00_00_00);
		g.fillRect(0, savedY, width, m_itemHeight + 1);
		g.setColor(0xFF_FF_FF);

		if (item.downloaded)
		{
			g.drawImage(m_ok, x, savedY + 1 + m_itemHeight / 2, Graphics.LEFT | Graphics.VCENTER);
			x += m_ok.getWidth();
			savedX += m_ok.getWidth();
		}

		g.setFont(Fonts.boldFont);
		int labelWidth = g.getFont().stringWidth(item.title);

		if (m_scrolling && labelWidth > width - x - m_scrollbarWidth)
		{
			g.setClip(x, savedY, width - x - m_scrollbarWidth, m_itemHeight + 2);
			x += m_scrollOffset;

			if (-m_scrollOffset >= labelWidth + 10)
				m_scroller.reset();
		}
		else
			m_scrolling = false;

		g.drawString(item.title, x, savedY - 1, Graphics.LEFT | Graphics.TOP);

		if (m_scrolling)
			g.drawString(item.title, x + labelWidth + 10, savedY - 1, Graphics.LEFT | Graphics.TOP);

		if (layoutStyle == 3)
		{
			savedY += m_lineHeight;
			x = savedX;
			g.setFont(Fonts.plainFont);
			g.drawString(m_strDuration + " " + item.durationText, x, savedY - 1, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * A null item is skipped, but a selection of -1 still becomes 0, so the first add after
	 * clearing selects the top row.
	 */
	public final void addItem(BookInfo item)
	{
		if (item != null)
			items.addElement(item);

		if (m_selectedIndex == -1)
			m_selectedIndex = 0;
	}

	public final void addItems(BookInfo[] items)
	{
		if (items != null)
			for (int i = 0; i < items.length; i++)
				addItem(items[i]);

		repaint();
	}

	/**
	 * The selection index is not adjusted, so inserting at or before it changes which item is
	 * selected.
	 */
	public final void insertItem(BookInfo item, int index)
	{
		items.insertElementAt(item, index);
		repaint();
	}

	public final void removeItem(BookInfo item)
	{
		if (item == null)
			return;

		// removeElement removes only the first equal element; the selection is then clamped to the
		// last row, or -1 if the list is now empty.
		items.removeElement(item);

		if (m_selectedIndex > items.size() - 1)
			m_selectedIndex = items.size() - 1;

		repaint();
	}

	public final void removeAllItems()
	{
		items.removeAllElements();
		m_selectedIndex = -1;
		m_topIndex = 0;
		repaint();
	}

	/**
	 * Returns -1 when no item exists at the stored index; in sub mode the sub index is returned as
	 * is.
	 */
	public final int getSelectedIndex()
	{
		if (!subMode)
			return getSelectedItem() == null ? -1 : m_selectedIndex;

		return m_selectedSubIndex;
	}

	/**
	 * Clamps against the unfiltered count; on an empty list the result is 0 then -1.
	 */
	public final void setSelectedIndex(int index)
	{
		if (index < 0)
			index = 0;

		if (index >= getItemCount())
			index = getItemCount() - 1;

		m_selectedIndex = index;
	}

	public final void setSelectedSubIndex(int index)
	{
		if (index < 0)
			index = 0;

		if (index >= m_subItems.length)
			index = m_subItems.length - 1;

		m_selectedSubIndex = index;
	}

	/**
	 * With a filter active, the index is looked up in the filtered vector.
	 */
	public final BookInfo getSelectedItem()
	{
		if (items == null)
			return null;
		else if (items.size() == 0)
			return null;

		if (m_filterMode == 0)
		{
			if (m_selectedIndex >= 0 && m_selectedIndex < items.size())
				return ((BookInfo) items.elementAt(m_selectedIndex));
			else
				return null;
		}
		else
		{
			if (m_selectedIndex >= 0 && m_selectedIndex < m_filteredItems.size())
				return ((BookInfo) m_filteredItems.elementAt(m_selectedIndex));
			else
				return null;
		}
	}

	public final void setSelectedItem(BookInfo item)
	{
		// indexOf gives -1 for an absent item, after which getSelectedItem returns null.
		m_selectedIndex = (m_filterMode == 0 ? items : m_filteredItems).indexOf(item);
	}

	/**
	 * Matches by identity; if nothing matches, the selection is left unchanged.
	 */
	public final void selectSubItem(Category item)
	{
		for (int i = 0; i < m_subItems.length; i++)
		{
			Category temp = m_subItems[i];

			if (item == temp)
			{
				m_selectedSubIndex = i;
				return;
			}
		}
	}

	public final Category getSelectedSubItem()
	{
		if (m_subItems == null)
			return null;

		return m_subItems[m_selectedSubIndex];
	}

	/**
	 * Issues are matched by key and title through indexOfSubItem, and the first group containing
	 * one wins.
	 */
	public final Subscription findGroupBySubItem(Category item)
	{
		if (items == null)
			return null;
		else if (items.size() == 0)
			return null;

		for (int i = 0; i < items.size(); i++)
		{
			Subscription group = (Subscription) items.elementAt(i);

			if (indexOfSubItem(item, group.issues) != -1)
				return group;
		}

		return null;
	}

	/**
	 * Looks ahead without moving the selection, wrapping past the end. Example: with 5 items and
	 * index 4 selected, it returns the item at 0.
	 */
	public final BookInfo getNextItem()
	{
		int nextIndex = m_selectedIndex + 1;

		if (m_filterMode == 0)
		{
			if (nextIndex == getItemCount())
				nextIndex = 0;

			return getItemAt(nextIndex);
		}
		else
		{
			if (nextIndex == getFilteredCount())
				nextIndex = 0;

			return getItemAt(nextIndex);
		}
	}

	public final BookInfo getPreviousItem()
	{
		int previousIndex = m_selectedIndex - 1;

		// Wraps only from exactly -1 to the last entry.
		if (previousIndex == -1)
			previousIndex = (m_filterMode == 0 ? getItemCount() : getFilteredCount()) - 1;

		return getItemAt(previousIndex);
	}

	/**
	 * Walks forward with wraparound, skipping issues not downloaded, and checks at most length
	 * entries. Example: with length 4 and index 3 selected, it checks 0, 1, 2, 3. It returns null
	 * when no issue is downloaded.
	 */
	public final Category getNextSubItem()
	{
		int nextSubIndex = m_selectedSubIndex + 1;

		if (nextSubIndex == m_subItems.length)
			nextSubIndex = 0;

		for (int i = 0; i < m_subItems.length; i++)
		{
			Category next = m_subItems[nextSubIndex];

			if (next.downloaded)
				return next;

			nextSubIndex++;

			if (nextSubIndex == m_subItems.length)
				nextSubIndex = 0;
		}

		return null;
	}

	/**
	 * The backward counterpart of getNextSubItem, with the same single-lap limit.
	 */
	public final Category getPreviousSubItem()
	{
		int nextSubIndex = m_selectedSubIndex - 1;

		if (nextSubIndex == -1)
			nextSubIndex = m_subItems.length - 1;

		for (int i = 0; i < m_subItems.length; i++)
		{
			Category next = m_subItems[nextSubIndex];

			if (next.downloaded)
				return next;

			nextSubIndex--;

			if (nextSubIndex == -1)
				nextSubIndex = m_subItems.length - 1;
		}

		return null;
	}

	/**
	 * Out-of-range indices, including -1, give null.
	 */
	private BookInfo getItemAt(int index)
	{
		if (m_filterMode == 0)
		{
			if (index < 0 || items.size() - 1 < index)
				return null;
			else
				return ((BookInfo) items.elementAt(index));
		}
		else
		{
			if (index < 0 || m_filteredItems.size() - 1 < index)
				return null;
			else
				return ((BookInfo) m_filteredItems.elementAt(index));
		}
	}

	public final BookInfo[] getItems()
	{
		BookInfo[] itemArray = new BookInfo[items.size()];
		items.copyInto(itemArray);
		return itemArray;
	}

	/**
	 * Unlike getItems, an empty list gives null rather than an empty array.
	 */
	public final Subscription[] getGroups()
	{
		if (items == null)
			return null;
		else if (items.size() == 0)
			return null;

		Subscription[] groups = new Subscription[items.size()];
		items.copyInto(groups);
		return groups;
	}

	public final void setHeaderTitle(String title)
	{
		m_title = title;
		repaint();
	}

	/**
	 * Pauses the marquee, then rebuilds the filtered snapshot; items added afterwards appear in it
	 * only when this runs again. Modes 3 and 4 keep entries with a nonzero startTime, mode 2 keeps
	 * downloaded entries, and any other nonzero mode leaves the filtered list empty.
	 */
	public final void setFilterMode(int mode)
	{
		m_scroller.pause();
		m_filterMode = mode;
		m_filteredItems.removeAllElements();

		// Filter off just re-clamps the existing index into the full list.
		if (m_filterMode == 0)
			setSelectedIndex(m_selectedIndex);
		else if (mode == 4 || mode == 3)
		{
			BookInfo item = null;

			for (int i = 0; i < getItemCount(); i++)
			{
				item = (BookInfo) items.elementAt(i);

				if (item.startTime != 0)
					m_filteredItems.addElement(item);
			}

			m_selectedIndex = 0;
			m_topIndex = 0;

			if (m_topIndex < 0)
				m_topIndex = 0;
		}
		else if (mode == 2)
		{
			BookInfo item = null;

			for (int i = 0; i < getItemCount(); i++)
			{
				item = (BookInfo) items.elementAt(i);

				if (item.isDownloaded)
					m_filteredItems.addElement(item);
			}

			m_selectedIndex = 0;
			m_topIndex = 0;

			if (m_topIndex < 0)
				m_topIndex = 0;
		}
	}

	public final void keyPressed(int keyCode)
	{
		// Any key stops the marquee and restarts the two-second idle delay.
		m_lastInputTime = System.currentTimeMillis();
		m_scroller.pause();

		// Key code -11 gets no press handling; keyReleased acts on it.
		if (keyCode == -11)
			return;

		int action = getGameAction(keyCode);
		int count = getItemCount();

		// Text mode ignores keys and returns before resumeScrolling, so the marquee stays paused.
		if (m_textMode)
			return;

		if (keyCode == '1')
		{
			layoutStyle = 2;
			repaint();
		}
		else if (keyCode == '2')
		{
			layoutStyle = 3;
			repaint();
		}
		else if (action == LEFT)
		{
			if (listener != null)
				listener.previousTab();
		}
		else if (action == RIGHT)
		{
			if (listener != null)
				listener.nextTab();
		}
		else if (keyCode == -8)
			midlet.showStartTimePicker();
		else if (count > 0 && !subMode)
		{
			if (action == UP)
			{
				m_selectedIndex--;

				if (m_filterMode != 0)
					count = getFilteredCount();

				// Wraps to the last row and shows the final page. Example: with count 12 and 9
				// visible, the selection becomes 11 and the top 3, showing rows 3 to 11.
				if (m_selectedIndex < 0)
				{
					m_selectedIndex = count - 1;
					m_topIndex = count - m_visibleItems;

					if (m_topIndex < 0)
						m_topIndex = 0;
				}

				// Moving above the first visible row scrolls the window up by one.
				if (count > m_visibleItems)
				{
					if (m_topIndex > m_selectedIndex)
						m_topIndex--;

					if (m_topIndex < 0)
						m_topIndex = 0;
				}

				repaint();

				// Repeats skip the callback; keyReleased sends a single one afterwards.
				if (listener != null && !m_repeating)
					listener.selectionChanged();
			}
			else if (action == DOWN)
			{
				m_selectedIndex++;

				if (m_filterMode != 0)
					count = getFilteredCount();

				// Wraps to the first row; otherwise moving past the last visible row scrolls by
				// one. Example: with top 0 and 9 visible, selecting 9 tests 0+9-1 = 8 < 9, so the
				// top becomes 1.
				if (m_selectedIndex == count)
				{
					m_selectedIndex = 0;
					m_topIndex = 0;
				}
				else if (count > m_visibleItems)
					if (m_topIndex + m_visibleItems - 1 < m_selectedIndex)
						m_topIndex++;

				repaint();

				if (listener != null && !m_repeating)
					listener.selectionChanged();
			}
			else if (action == FIRE)
			{
				if (m_filterMode != 0)
					count = getFilteredCount();

				// FIRE is reported only when the active, possibly filtered, list has entries.
				if (listener != null && count > 0)
					listener.itemChosen(this);
			}
		}
		else if (subMode)
		{
			if (action == UP)
			{
				m_selectedSubIndex--;

				if (m_selectedSubIndex < 0)
				{
					m_selectedSubIndex = m_subItems.length - 1;
					m_topSubIndex = m_subItems.length - m_visibleItems;

					if (m_topSubIndex < 0)
						m_topSubIndex = 0;
				}

				if (m_subItems.length > m_visibleItems)
				{
					if (m_topSubIndex > m_selectedSubIndex)
						m_topSubIndex--;

					if (m_topSubIndex < 0)
						m_topSubIndex = 0;
				}

				repaint();

				if (listener != null && !m_repeating)
					listener.selectionChanged();
			}
			else if (action == DOWN)
			{
				m_selectedSubIndex++;

				if (m_selectedSubIndex == m_subItems.length)
				{
					m_selectedSubIndex = 0;
					m_topSubIndex = 0;
				}
				else if (m_subItems.length > m_visibleItems)
					if (m_topSubIndex + m_visibleItems - 1 < m_selectedSubIndex)
						m_topSubIndex++;

				repaint();

				if (listener != null && !m_repeating)
					listener.selectionChanged();
			}
			else if (action == FIRE)
			{
				if (listener != null)
					listener.itemChosen(this);
			}
		}

		m_lastInputTime = System.currentTimeMillis();

		// Only a non-repeated press wakes the marquee.
		if (!m_repeating)
			m_scroller.resumeScrolling();
	}

	public final void keyReleased(int keyCode)
	{
		// Ends a repeat burst with one selectionChanged.
		if (m_repeating)
			if (listener != null)
				listener.selectionChanged();

		m_repeating = false;

		if (keyCode == -11)
		{
			// Key -11 leaves the list only if released within 500 ms of the last handled press; a
			// longer hold does nothing.
			if (System.currentTimeMillis() - m_lastInputTime < 500)
				midlet.leaveList();

			return;
		}
	}

	public final void keyRepeated(int keyCode)
	{
		// Marks the press as repeated before reusing keyPressed, so the callbacks are held back.
		m_repeating = true;
		keyPressed(keyCode);
	}

	public final void log(String msg)
	{
		m_textMode = true;
		textBuffer.append(msg + "\n");
		textLineCount++;

		// Once the line count exceeds visibleLines, each new line advances the view by one.
		// Example: with visibleLines 18, the 19th line sets the offset to 1.
		if (textLineCount > visibleLines)
			textScrollOffset++;

		repaint();
	}

	/**
	 * Only empties the log; it does not leave text mode or repaint.
	 */
	public final void clear()
	{
		textScrollOffset = 0;
		textBuffer.setLength(0);
		textLineCount = 0;
	}

	public final void setTextMode(boolean textMode)
	{
		clear();
		m_textMode = textMode;
		m_scroller.pause();

		repaint();
	}

	/**
	 * Takes the issues of the group at m_selectedIndex in the unfiltered items; the issue
	 * selection and top indices are left as they were.
	 */
	public final void setSubMode(boolean on)
	{
		subMode = on;

		if (subMode)
		{
			Subscription group = (Subscription) items.elementAt(m_selectedIndex);
			m_subItems = group.issues;
		}

		repaint();
	}

	public final int getItemCount()
	{
		if (items == null)
			return 0;

		return items.size();
	}

	private int getFilteredCount()
	{
		if (m_filteredItems == null)
			return 0;

		return m_filteredItems.size();
	}

	/**
	 * Matches by title equality, not by identity.
	 */
	public final boolean containsItem(BookInfo item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			BookInfo temp = (BookInfo) items.elementAt(i);

			if (temp.title.equals(item.title))
				return true;
		}

		return false;
	}

	/**
	 * Finds the group by author and copies enabled and lastCheckTime. It then merges the issues:
	 * first the new issues in their order, each replaced by an existing issue with the same key
	 * and title so that object's state is kept, then any existing issues missing from the new
	 * list. Example: current [A,B] and new [B',C] give [B,C,A].
	 */
	public final boolean updateGroup(Subscription newGroup)
	{
		if (items == null)
			return false;

		for (int i = 0; i < items.size(); i++)
		{
			Subscription currentGroup = (Subscription) items.elementAt(i);
			int groupIndex = items.indexOf(currentGroup);

			if (currentGroup.author.equals(newGroup.author))
			{
				currentGroup.enabled = newGroup.enabled;
				currentGroup.lastCheckTime = newGroup.lastCheckTime;
				Vector subItems = new Vector();

				for (int n = 0; n < newGroup.issues.length; n++)
					subItems.addElement(newGroup.issues[n]);

				for (int n = 0; n < currentGroup.issues.length; n++)
				{
					int subIndex = indexOfSubItem(currentGroup.issues[n], newGroup.issues);

					if (subIndex != -1)
						subItems.setElementAt(currentGroup.issues[n], subIndex);
					else
						subItems.addElement(currentGroup.issues[n]);
				}

				Category[] subs = new Category[subItems.size()];
				subItems.copyInto(subs);
				currentGroup.issues = subs;
				items.setElementAt(currentGroup, groupIndex);
				return true;
			}
		}

		return false;
	}

	/**
	 * Both key and title must match; the first match wins.
	 */
	private static int indexOfSubItem(Category item, Category[] items)
	{
		for (int i = 0; i < items.length; i++)
			if (items[i].key.equals(item.key))
				if (items[i].title.equals(item.title))
					return i;

		return -1;
	}

	public final BookInfo findItemByKey(String key)
	{
		if (items == null)
			return null;
		else if (items.size() == 0)
			return null;

		BookInfo item = null;

		for (int i = 0; i < items.size(); i++)
		{
			item = (BookInfo) items.elementAt(i);

			// Compares the key against each item's title.
			if (key.equals(item.title))
				return item;
		}

		return null;
	}

	/**
	 * Searches every group's issues in order and returns the first issue whose key matches.
	 */
	public final Category findSubItemByKey(String key)
	{
		if (items == null)
			return null;
		else if (items.size() == 0)
			return null;

		Category issue = null;

		for (int i = 0; i < items.size(); i++)
		{
			Subscription group = (Subscription) items.elementAt(i);

			for (int n = 0; n < group.issues.length; n++)
			{
				issue = group.issues[n];

				if (key.equals(issue.key))
					return issue;
			}
		}

		return null;
	}

	public final void showNotify()
	{
		// Restarts the idle delay so the marquee waits two seconds after the canvas appears;
		// scrolling is cleared on a helper thread and directly before the scroller is woken.
		m_lastInputTime = System.currentTimeMillis();

		Thread reset = new Thread()
		{
			public final void run()
			{
				m_scrolling = false;
				repaint();
			}
		};

		reset.start();
		m_scrolling = false;
		repaint();
		m_scroller.wake();
		super.showNotify();
	}

	public final void hideNotify()
	{
		// Stops the marquee while the canvas is hidden.
		m_scroller.pause();
		super.hideNotify();
	}
}
