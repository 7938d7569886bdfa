package unnamed;

import com.renvovia.Audible;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ProgramDetailsCanvas shows the details of the program.
 */
public final class ProgramDetailsCanvas extends Canvas
{	/** The program whose details should be shown, or null to show a summary. */
	private BookInfo program;

	/** 
	 * A summary of the program whose program details should be shown. If {@link 
	 * #program} is non-null, this is ignored.
	 */
	private Category summary;

	/** The image for the cover of the program. */
	public Image coverImage;

	/** The first row that should be drawn. */
	private int scrollOffset = 0;

	/** Total amount of rows to draw when it comes to scrolling the canvas. */
	private int totalRows = 0;

	/** Amount of rows shown on a page. */
	private int visibleRows = 0;

	/** Width of the scroll bar, 0 when everything fits on one page. */
	private int scrollBarWidth = 0;

	/** The program description formatted as a string array, each item being a word. */
	private String [] descriptionWords;
	
	public ProgramDetailsCanvas()
	{
		setTitle("AudibleAir");		
	}
	
	/** 
	 * Draws the program details, with the cover image if provided, followed by the 
	 * program description.
	 */
	public final void paint( final Graphics g )
	{
		// Row height for every line on the page, two pixels less than the plain font height.
		int tick = Fonts.plainFont.getHeight() - 2;
		int screenHeight = getHeight();
		final int screenWidth = this.getWidth();
		
		// Determine how many lines fit on the screen
		this.visibleRows = screenHeight / tick;
		
		// Determine y-offset for drawing; coverBottom ends below the cover image
		int y = 2 - ( this.scrollOffset * tick );
		// Taken before any text is drawn so the description can later be pushed below the cover
		// when the fields beside it end higher.
		int coverBottom = y;
		if (coverImage != null)
		{
			coverBottom += coverImage.getHeight();
		}
		// Draw background
		g.setColor(0xffffff);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

		g.setColor(0);

		// The scroll bar width follows the row height with a 5 px minimum: a 14 px row gives 2,
		// raised to 5.
		this.scrollBarWidth = tick - 12;
		if( this.scrollBarWidth < 5 )
		{
			this.scrollBarWidth = 5;
		}

		// totalRows comes from the previous paint, so the first paint after a reset draws no bar.
		if( visibleRows < totalRows )
		{
			// Draw the background
			g.setColor(0x00accdff);
			g.fillRect(screenWidth - this.scrollBarWidth, 0, scrollBarWidth, screenHeight);

			// Draw the scrollbar
			int barHeight = ( visibleRows * screenHeight ) / totalRows;
			int barTop = ( this.scrollOffset * screenHeight ) / totalRows;

			// Draw the bar
			g.setColor(0x000045AC);
			g.fillRect(screenWidth - this.scrollBarWidth, barTop, scrollBarWidth, barHeight);

			// Adjust the canvas
			g.setClip(0,0,screenWidth - this.scrollBarWidth, screenHeight); 
		}	
		else
		{
			this.scrollBarWidth = 0;
		}
		g.setColor(0);

		int canvasWidth = screenWidth - this.scrollBarWidth;
		
		int coverSpaceWidth = canvasWidth - 2;
		
		if (coverImage != null)
		{
			// If less than a third of the width would remain beside the cover, it gets its own
			// rows: 120 px with a 90 px image leaves 30 < 40.
			if (coverSpaceWidth - coverImage.getWidth() < coverSpaceWidth / 3)
			{
				// the space for the image becomes very limited, show the image first on its own line
				g.drawImage(coverImage, 2, y, Graphics.TOP|Graphics.LEFT);
				y += coverImage.getHeight();
			}
			else
			{
				// the space for the image is left on the right side of canvas
				g.drawImage(coverImage, coverSpaceWidth - 2, y, Graphics.TOP|Graphics.RIGHT);
				// Text beside the cover wraps at the cover's left edge minus a 2 px gap.
				coverSpaceWidth -= coverImage.getWidth() + 2;
			}
		}
		//
		// Draw program/book title
		//
		g.setFont(Fonts.boldFont);
		g.drawString(Audible.localize("PROGRAM_DETAILS_TITLE_CAPTION"), 2, y, Graphics.TOP|Graphics.LEFT);
		y += tick;
		g.setFont(Fonts.plainFont);
		int wordPixelWidth = 0;
		int wordX = 2;
		String spaceChar = " ";
		
		// With no program set, summary must be non-null or this throws.
		String [] valueWords = StringUtil.split(program != null ? program.author : summary.title, ' ');
		int valueWordCount = valueWords.length;
		int spaceWidth = Fonts.plainFont.stringWidth(spaceChar);
		
		try
		{
			for( int i = 0; ( i < valueWordCount ) && ( y <= y + tick ); i++ )
			{
				wordPixelWidth = Fonts.plainFont.stringWidth(valueWords[i]);
				// A word only wraps when the row already holds text, so a word wider than the row
				// is drawn alone rather than after a blank row.
				if( ( wordX + wordPixelWidth > coverSpaceWidth ) && ( wordX != 2 ) )
				{
					y += tick;
					wordX = 2;
				}
				g.drawString( valueWords[i], wordX, y, Graphics.TOP|Graphics.LEFT );
				wordX += wordPixelWidth + spaceWidth;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		y += tick;
		//
		// Draw program/book author
		//
		g.setFont(Fonts.boldFont);
		g.drawString(Audible.localize("PROGRAM_DETAILS_AUTHOR_CAPTION"), 2, y, Graphics.TOP|Graphics.LEFT);
		y += tick;
		// A summary shows the caption with no value under it.
		if( program != null)
		{
			valueWords = StringUtil.split(program.narrator, ' ');
			g.setFont(Fonts.plainFont);
			wordPixelWidth = 0;
			wordX = 2;
			valueWordCount = valueWords.length;
		
			try
			{
				for( int i = 0; ( i < valueWordCount ) && ( y <= y + tick ); i++ )
				{
					wordPixelWidth = Fonts.plainFont.stringWidth(valueWords[i]);
					if( ( wordX + wordPixelWidth > coverSpaceWidth ) && ( wordX != 2 ) )
					{
						y += tick;
						wordX = 2;
					}
					g.drawString( valueWords[i], wordX, y, Graphics.TOP|Graphics.LEFT );
					wordX += wordPixelWidth + spaceWidth;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		y += tick;
		//
		// Draw program/book duration
		//
		g.setFont(Fonts.boldFont);
		g.drawString(Audible.localize("PROGRAM_DETAILS_DURATION_CAPTION"), 2, y, Graphics.TOP|Graphics.LEFT);
		y += tick;
		g.setFont(Fonts.plainFont);
		// durationMillis is turned into whole seconds for formatTime; a summary supplies its text
		// already formatted.
		g.drawString(program != null ? Audible.formatTime((int)(program.durationMillis / 1000L)) : summary.durationText, 2, y, Graphics.TOP|Graphics.LEFT);
		y += tick;
		
		//
		// Draw program/book location
		//
		if( program != null )
		{
			if( ( program.genre != null ) && !program.genre.equals("") )
			{
				g.setFont(Fonts.boldFont);
				g.drawString(Audible.localize("PROGRAM_DETAILS_LOCATION"), 2, y, Graphics.TOP|Graphics.LEFT);
				y += tick;
				g.setFont(Fonts.plainFont);
				if (program.genre.startsWith("file:///c") || program.genre.startsWith("file:///C") || 
					program.genre.startsWith("file:///a") || program.genre.startsWith("file:///A"))
				{
					g.drawString(Audible.localize("DEVICE_MEMORY"), 2, y, Graphics.TOP|Graphics.LEFT);
				}
				else if (program.genre.startsWith("file:///e") || program.genre.startsWith("file:///E") || 
							program.genre.startsWith("file:///b") || program.genre.startsWith("file:///B"))
				{
					g.drawString(Audible.localize("MEMORY_CARD"), 2, y, Graphics.TOP|Graphics.LEFT);
				}
				else
				{
					g.drawString(Audible.localize("DEVICE_MEMORY"), 2, y, Graphics.TOP|Graphics.LEFT);
				}
				y += tick;
			}
		}
		else
		{
			if( ( summary.path != null ) && !summary.path.equals("") )
			{
				g.setFont(Fonts.boldFont);
				g.drawString(Audible.localize("PROGRAM_DETAILS_LOCATION"), 2, y, Graphics.TOP|Graphics.LEFT);
				y += tick;
				g.setFont(Fonts.plainFont);
				// The summary path is checked on its first character only, with the same mapping
				// as the program location.
				if (summary.path.startsWith("c") || summary.path.startsWith("C") || 
					summary.path.startsWith("a") || summary.path.startsWith("A"))
				{
					g.drawString(Audible.localize("DEVICE_MEMORY"), 2, y, Graphics.TOP|Graphics.LEFT);
				}
				else if (summary.path.startsWith("e") || summary.path.startsWith("E") || 
							summary.path.startsWith("b") || summary.path.startsWith("B"))
				{
					g.drawString(Audible.localize("MEMORY_CARD"), 2, y, Graphics.TOP|Graphics.LEFT);
				}
				else
				{
					g.drawString(Audible.localize("DEVICE_MEMORY"), 2, y, Graphics.TOP|Graphics.LEFT);
				}
				y += tick;
			}
		}
		y += tick;

		//
		// Draw program description
		//
		canvasWidth = this.getWidth();
		canvasWidth -= this.scrollBarWidth;
		coverSpaceWidth = canvasWidth - 2;
		
		// Start the description 2 px below the cover if the fields ended beside it.
		if( y < coverBottom )
		{
			y = coverBottom + 2;
		}
		
		wordPixelWidth = 0;
		wordX = 2;
		g.setFont(Fonts.plainFont);
		if (descriptionWords != null)
		{
			int descriptionWordCount = descriptionWords.length;

			for( int i = 0; i < descriptionWordCount; i++ )
			{
				wordPixelWidth = Fonts.plainFont.stringWidth(descriptionWords[i]);
				if( wordX + wordPixelWidth > coverSpaceWidth )
				{
					y += tick;
					wordX = 2;
				}
				g.drawString(descriptionWords[i], wordX, y, Graphics.TOP|Graphics.LEFT);
				wordX += wordPixelWidth + spaceWidth;
			}
		}
		y += tick;
		
		// Adding back the scroll offset makes the count independent of scrolling; with a 14 px row
		// and text ending at 300 px it is (300 + 12) / 14 = 22.
		this.totalRows = ( y + tick - 2 + ( this.scrollOffset * tick ) ) / tick;
		System.gc();
	}

	/**
	 * Sets the program to be displayed on the canvas. Any previous program setting is 
	 * replaced with it.
	 * 
	 * @param program BookInfo to show on canvas.
	 */
	public final void setProgram( BookInfo program )
	{
		// A null program returns before the reset, keeping the old description and scroll
		// position; a program, once set, hides any summary.
		this.program = program;
		if( this.program == null )
		{
			return;
		}
		if( this.program.series != null )
		{
			parseDescription(this.program.series);
		}
		else
		{
			descriptionWords = null;
		}
		//
		// Reset repaint values
		//
		this.visibleRows = 0;		// Force repaint calculation
		this.totalRows = 0;			// Reset calculated rows
		this.scrollOffset = 0;		// Scroll back to the top
	}

	/**
	 * Sets the summary of the program whose details are to be viewed. The summary 
	 * contains less information than a complete program object. Any previous summary 
	 * setting is replaced with the given one.
	 * 
	 * @param summary Category to show on canvas.
	 */
	public final void setSummary( Category summary )
	{
		// Does not clear program, so the summary shows only while program is null.
		this.summary = summary;
		if( this.summary == null )
		{
			return;
		}
		if( this.summary.description != null )
		{
			parseDescription(this.summary.description);
		}
		else
		{
			descriptionWords = null;
		}
		//
		// Reset repaint values
		//
		this.visibleRows = 0;		// Force repaint calculation
		this.totalRows = 0;			// Reset calculated rows
		this.scrollOffset = 0;		// Scroll back to the top
	}
	
	/**
	 * Strips markup from the description string and splits it into words.
	 * 
	 * @param description String which description is to be set
	 */
	private void parseDescription( String description )
	{
		// Paragraph tags become spaces so words around them stay apart; the other tags and line
		// breaks are removed, joining text across a line break.
		descriptionWords = StringUtil.split(StringUtil.removeBetween(
		                   StringUtil.removeBetween(
						   StringUtil.replaceAll(
						   StringUtil.replaceAll(
						   StringUtil.replaceAll(
						   StringUtil.replaceAll(
						   StringUtil.replaceAll(
						   StringUtil.replaceAll(
						   StringUtil.replaceAll(
						   StringUtil.replaceAll(
						   StringUtil.replaceAll(
						   StringUtil.replaceAll(
						   StringUtil.replaceAll(
						   StringUtil.replaceAll(
						   StringUtil.replaceAll(
						   StringUtil.replaceAll(
						   StringUtil.replaceAll(
						   StringUtil.replaceAll(
						   StringUtil.replaceAll(description,
											"<p>", " "), "</p>", ""),
											"<i>", ""), "</i>", ""),
											"<b>", ""), "</b>", ""),
											"<P>", " "), "</P>", ""),
											"<I>", ""), "</I>", ""),
											"<B>", ""), "</B>", ""),
											"</B>", ""), "<br>", ""),
											"<BR>", ""), "\n", ""),
											"\r", ""), "<a href", "</a>"),
											"<ahref", "</a>"), ' ');
		repaint();
		repaint();
	}

	/**
	 * Handles keys arrow up (scroll up) and arrow down (scroll down).
	 * 
	 * @param keyCode the keyCode that was pressed
	 */
	public final void keyPressed( int keyCode )
	{
		int action = getGameAction(keyCode);

		if( action == Canvas.UP )
		{
			if( this.scrollOffset == 0 )
			{
				return;
			}
			this.scrollOffset -= 1;
		}
		else if( action == Canvas.DOWN )
		{
			//
			// Scroll down
			//
			if( this.totalRows - this.scrollOffset <= this.visibleRows )
			{
				return;
			}
			this.scrollOffset += 1;
		}
		else
		{
			return;
		}
		repaint();
	}
	

	/**
	 * Calls keyPressed when key is repeated (by holding it down).
	 * 
	 * @param keyCode the keyCode of the key that is pressed
	 */
	public final void keyRepeated( int keyCode )
	{
		keyPressed(keyCode);
	}
	
	/**
	 * Initialize and repaint.
	 */
	public final void showNotify()
	{
		// The scroll bar depends on totalRows from the previous paint, so a second paint 50 ms
		// later lets it match the content.
		new Thread()
		{
			public final void run()
			{
				ProgramDetailsCanvas.this.repaint();
				try
				{
					sleep(50);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}		
				ProgramDetailsCanvas.this.repaint();
			}
		}.start();
		this.repaint();
		this.repaint();
	}
}
