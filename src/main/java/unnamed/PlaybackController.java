package unnamed;

import com.renvovia.Audible;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Plays the title of the player screen: opens its .aa file, decrypts it for
 * the activated player, runs the audio engine on it, carries out the screen's
 * commands and tells the screen what the engine does.
 */
public final class PlaybackController
{
	/** where (ms) the open file starts in its title; above 0 for a part of a title */
	public long segmentStart;
	/** user name of the account */
	public String accountName;
	/** activation code of the player (record store "AR"), the key to the files */
	public String activationCode;
	/** a file is open */
	public boolean ready;
	/** message to show when openTitle() answered -2; null for the usual one */
	public String errorMessage;
	/** the sections of the open file */
	public SectionedFileReader currentBook;

	private AudiblePlayerCanvas view;
	private PlaybackControl engine;
	private boolean complete;
	private int volume;

	public PlaybackController(AudiblePlayerCanvas view)
	{
		this.view = view;
		volume = 50;
	}

	/**
	 * Opens a title's file for playing, in place of the one open before.
	 * 
	 * @param url file URL of the .aa file
	 * @param resume start where the file open before was
	 * @return 0, -1 if the file is not there, -2 if it can't be opened
	 */
	public final int openTitle(String url, boolean resume)
	{
		long at = resume ? getPositionMillis() - segmentStart : 0;
		setActive(false);
		complete = false;
		errorMessage = null;

		FileConnection file;
		try
		{
			file = (FileConnection)Connector.open(url, Connector.READ);
			if(!file.exists())
			{
				file.close();
				return -1;
			}
		}
		catch(Exception e)
		{
			return -1;
		}

		DrmAudioStream stream;
		try
		{
			currentBook = new SectionedFileReader(file.openInputStream(), (int)file.fileSize(), 0);
			if(!currentBook.loaded)
				throw new IOException("not an audio file");
			segmentStart = Audible.bytesToMillis(currentBook.table.partStart);
			stream = new DrmAudioStream(file, currentBook, activationCode);
		}
		catch(Exception e)
		{
			Audible.log("openTitle: " + e);
			if(e instanceof AudibleException)
				errorMessage = e.getMessage();
			try
			{
				file.close();
			}
			catch(IOException e2)
			{
				e2.printStackTrace();
			}
			return -2;
		}

		engine = PlaybackControl.create(stream, this, view);
		if(resume)
			engine.seekBy((int)(at / 1000), 2);
		ready = true;
		return 0;
	}

	/** @return 0 paused, 1 playing, 2 stopped */
	public final int getState()
	{
		return engine == null ? 2 : engine.getState();
	}

	/**
	 * Carries out a command of the screen.
	 * 
	 * @param command 0 play/pause, 2 next section, 3 start of the section or
	 *            the section before, 4 volume up, 5 volume down, 11 stop
	 */
	public final void runCommand(int command)
	{
		if(engine == null)
			return;
		switch(command)
		{
		case 0:
			if(engine.getState() == 1)
				engine.pause();
			else
				engine.play();
			break;
		case 2:
			engine.nextSection();
			break;
		case 3:
			engine.previousSection();
			break;
		case 4:
			engine.changeVolume(10);
			break;
		case 5:
			engine.changeVolume(-10);
			break;
		case 11:
			engine.stop();
			break;
		}
	}

	/** @return the place (ms) in the title */
	public final long getPositionMillis()
	{
		if(getState() == 1)
			return segmentStart + engine.getPositionMs();
		return segmentStart + view.getSectionPosition();
	}

	/** @return the end of the title was reached */
	public final boolean isComplete()
	{
		return complete;
	}

	public final void markFinished(boolean finished)
	{
		complete = finished;
	}

	/** @return volume 0..100 */
	public final int getVolumeLevel()
	{
		return engine == null ? volume : engine.getVolume();
	}

	/** @param level volume 0..10 */
	public final void setVolume(int level)
	{
		volume = level * 10;
		if(engine != null)
			engine.setVolume(volume);
	}

	/**
	 * @param seconds how far to move (back if negative)
	 * @param state the state to go on in afterwards (see getState())
	 */
	public final void seekRelative(int seconds, int state)
	{
		if(engine != null)
			engine.seekBy(seconds, state);
	}

	/** @return the start (ms in the title) of the section shown */
	public final long getStartOffset()
	{
		return view.sectionStart;
	}

	/** Closes the open file and lets the engine go when active is false. */
	public final void setActive(boolean active)
	{
		if(active || engine == null)
			return;
		ready = false;
		engine.stop();
		engine.releaseResources();
		engine = null;
	}

	/** The engine waits for audio. */
	public final void bufferingStarted()
	{
		view.onBufferingStarted();
	}

	/** The engine has its audio. */
	public final void bufferingEnded()
	{
		view.onBufferingEnded();
	}

	/** A player of the engine started. */
	public final void notifyStarted()
	{
		view.requestRepaint();
	}

	/** The engine played the audio to its end. */
	public final void notifyFinished(boolean finished)
	{
		complete = finished;
		view.onPlaybackFinished();
	}

	/** The engine was moved while stopped; it plays on if it was playing. */
	public final void updatePlayingState(boolean playing)
	{
		if(playing)
			engine.play();
	}

	/** The engine moved to the next (1) or previous (-1) section. */
	public final void skipSection(int direction)
	{
		view.onSectionChanged(direction, true);
	}

	/** @return the start (ms from the start of the file) of the section shown */
	public final long sectionStartInFile()
	{
		return view.sectionStart - segmentStart;
	}

	/** @return the chapter (0 = first) of the section shown */
	public final int getSection()
	{
		TrackTable table = currentBook.table;
		long start = segmentStart;
		int chapter = 0;
		while(chapter + 1 < table.size && start < view.sectionStart)
		{
			start += 1000L * table.getChapterLength(chapter);
			chapter++;
		}
		return chapter;
	}
}
