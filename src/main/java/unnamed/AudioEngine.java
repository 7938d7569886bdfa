/*
 * Plays an audio stream read from a DrmAudioStream through two MMAPI players used in turn, so one
 * plays while the other is prepared. A LoaderThread, started by the constructor, fills the shared
 * buffer from the stream, trims it to a byte pattern and whole 104-byte frames, and prefetches a
 * player on the result; its `loading` flag is what other threads poll while they wait. The
 * playback thread in run starts the first player, and for each end-of-media event queued by
 * playerUpdate it switches to the other player and asks the loader to refill the freed slot. The
 * reported position is position (start of the current buffer) plus playedMs, which advances with
 * wall-clock time. seekBy, nextSection, previousSection and stop set state to STATE_STOPPED and
 * raise rewinding or sectionChanged, so the run loop exits without reporting the end, and a later
 * play() starts a fresh playback thread.
 */
package unnamed;

import com.renvovia.Audible;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Runs on up to three threads: callers of the public methods, the playback thread running run, and
 * the loader thread. They share the fields below without locking, and only seekBy is synchronized.
 */
public final class AudioEngine extends PlaybackControl implements Runnable, PlayerListener
{
	/**
	 * Byte length of the buffer the current player is playing. At each player switch it is turned
	 * into milliseconds to advance position.
	 */
	private int currentBufferLength;
	/**
	 * Byte length the loader set for the buffer it loaded most recently. It is zero when a read
	 * returned no data, and run treats that as the end of playback.
	 */
	private int bufferLength;
	private Logger log;
	/**
	 * Holds one of the three STATE_ constants. The run loop keeps going until it sees
	 * STATE_STOPPED.
	 */
	private int state;
	private Thread playbackThread;
	private DrmAudioStream stream;
	private PlaybackController controller;
	private LoaderThread loader;
	/**
	 * Two player slots. currentPlayer (0 or 1) picks the one playing, and the other slot holds or
	 * awaits the next buffer.
	 */
	private Player[] players;
	private int currentPlayer;
	/**
	 * A single array of BUFFER_SIZE bytes that every load reuses.
	 */
	private byte[] buffer;
	/**
	 * Bytes after the last whole 104-byte frame of the previous load. The next load copies them to
	 * the front of buffer, and setting this to null discards them.
	 */
	private byte[] tempBuffer;
	private ByteArrayInputStream input;
	private int volume;
	/**
	 * Fixed array of event codes. enqueueEvent appends to it, and the run loop drains it and
	 * resets eventCount on each pass.
	 */
	private int eventQueue[];
	private int eventCount;
	/**
	 * Milliseconds at the start of the buffer being played. getPositionMs adds playedMs to it.
	 */
	private long position;
	
	/**
	 * When true, the startup step of the run loop starts the current player as soon as that player
	 * is prefetched.
	 */
	private boolean needsStart;
	/**
	 * Set once the loader reads no more data. run's finally block reports the finish only if this
	 * is true.
	 */
	private boolean finished;
	private boolean loading;
	/**
	 * Raised while a seek is pending. It makes run skip NEXT_BUFFER events, skip the initial
	 * fastForward and leave out the finish report.
	 */
	private boolean rewinding;
	/**
	 * Raised by the section methods. It has the same effects in run as rewinding, and it also
	 * keeps run from recomputing position from the stream.
	 */
	private boolean sectionChanged;
	
	/**
	 * Wall-clock time of the last position update. getPositionMs adds the time elapsed since then
	 * to playedMs.
	 */
	public long lastTickMs;
	public long playedMs;
	/**
	 * Value copied into playedMs at a player switch. Every method that touches it resets it to 0.
	 */
	public long pendingMs;
	private boolean endOfMediaSeen;
	/**
	 * Seconds added to the stream time when run computes position and when seekBy fast-forwards
	 * the stream.
	 */
	private int positionOffset;
	/**
	 * Set by the far-forward branch of seekBy. The next play() from pause then closes the current
	 * player and queues a switch instead of resuming it.
	 */
	private boolean resumeAfterSeek;
	
	private final static int STATE_STOPPED = 2;
	private final static int STATE_PLAYING = 1;
	private final static int STATE_PAUSED = 0;

	/**
	 * Equals 20 * 3982, so a full buffer converts to 1000 * 79640 / 3982 = 20000 ms.
	 */
	private final static int BUFFER_SIZE = 79640;
	private final static int EVENT_NEXT_BUFFER = 3;
	private final static int EVENT_CHANGE_VOLUME = 4;
	/**
	 * Divisor used in every byte-to-millisecond conversion, as ms = 1000 * bytes / 3982.
	 */
	private final static int BYTES_PER_SECOND = 3982;

	private final static int MAX_EVENT_COUNT = 10;

	/**
	 * Sets every counter and flag to its idle value, allocates the buffer and an empty pair of
	 * player slots, and starts the loader thread. The loader idles until loadPlayer signals it,
	 * and state stays STATE_STOPPED until play().
	 */
	public AudioEngine(DrmAudioStream s, PlaybackController c, Logger l)
	{
		currentBufferLength = 0;
		position = 0;
		needsStart = true;
		finished = false;
		loading = false;
		rewinding = false;
		sectionChanged = false;
		lastTickMs = 0;
		playedMs = 0;
		pendingMs = 0;
		endOfMediaSeen = false;
		positionOffset = 0;
		resumeAfterSeek = false;
		bufferLength = 0;
		currentPlayer = 0;

		// Logs heap totals before and after each allocation.
		Audible.log("tot mem " + Runtime.getRuntime().totalMemory());
		Audible.log("free mem " + Runtime.getRuntime().freeMemory());
		log = l;
		state = STATE_STOPPED;
		playbackThread = null;
		controller = c;
		stream = s;
		volume = 50;
		eventQueue = new int[MAX_EVENT_COUNT];
		eventCount = 0;
		Audible.log("engine: create players");
		players = new Player[2];
		Audible.log("tot mem " + Runtime.getRuntime().totalMemory());
		Audible.log("free mem " + Runtime.getRuntime().freeMemory());
		Audible.log("engine: create buffer " + BUFFER_SIZE);
		buffer = new byte[BUFFER_SIZE];
		Audible.log("tot mem " + Runtime.getRuntime().totalMemory());
		Audible.log("free mem " + Runtime.getRuntime().freeMemory());
		Audible.log("engine: start PlayerLoader thread");
		loader = new LoaderThread();
		loader.start();
	}

	/**
	 * Body of the playback thread. play() starts one such thread each time it is called while
	 * state is STATE_STOPPED, and the thread returns at once if state is anything else.
	 */
	public final void run()
	{
		try
		{
			Audible.log("start engine thread");
			
			if(state != STATE_STOPPED) return;
			if(stream == null) return;
			if(players == null)	players = new Player[2];
			if(buffer == null) buffer = new byte[BUFFER_SIZE];

			finished = false;
			needsStart = true;
			loading = true;
			Audible.log("initial pos:" + position);
			Audible.log("rewind=" + rewinding);
			Audible.log("sectionChange=" + sectionChanged);
			// A nonzero position with no seek or section change pending means resuming. The stream
			// is moved forward by the difference in seconds, for example position 65000 with the
			// stream at 40 gives fastForward(25).
			if(position != 0 && !rewinding && !sectionChanged)
			{
				Audible.log("Start from pos " + (int)(position / 1000));
				stream.fastForward((int)(position / 1000) - stream.currentTime());
			}
			
			// The stream time is in seconds. After a section change, position keeps the value
			// nextSection or previousSection computed.
			if(position == 0)
				position = stream.currentTime() * 1000;
			else if(!sectionChanged)
				position = (stream.currentTime() + positionOffset) * 1000;
			
			Audible.log("position from sdk: " + position/1000);
			rewinding = false;
			sectionChanged = false;
			controller.bufferingStarted();
			// loading was set true before this signal, so the wait below cannot pass before the
			// loader has taken the request.
			int result = loadPlayer(currentPlayer);
			while(loading){try{Thread.sleep(20);} catch(InterruptedException e){e.printStackTrace();}};
			controller.bufferingEnded();
			
			// Records the length of the buffer the first player will play, so the first switch can
			// advance position by its duration.
			currentBufferLength = bufferLength;
			if(result == -1)
			{
				Audible.log("can't load player " + currentPlayer);
				state = STATE_STOPPED;
			}
			else
			if(result == 0)
				finished = true;
			
			int secondPlayer = (currentPlayer == 0)?1:0;

			// The loader serves one slot per request, so the second slot is only requested once
			// the first load has cleared loading.
			if(!loading)
				loadPlayer(secondPlayer);
			
			lastTickMs  = System.currentTimeMillis();
			state = STATE_PLAYING;
			
			// Polls every 20 ms. Each pass handles queued events, then starts the current player
			// if it still needs starting.
			while(state != STATE_STOPPED)
			{
	            for(int i = 0; i < eventCount; i++)
	            {
	            	// While a seek or section change is pending, end-of-media events are ignored,
	            	// because those methods close the players themselves.
	            	if(eventQueue[i] == EVENT_NEXT_BUFFER && !rewinding && !sectionChanged)
	            	{
	            		Audible.log("waiting for buffer");
	            		
	            		if(loading)
	            			controller.bufferingStarted();
	            		
	            		while(loading){try{Thread.sleep(20);} catch(InterruptedException e){e.printStackTrace();}};
	            		controller.bufferingEnded();
	            		Audible.log("buffer ready continue");
	            		
	            		int nextPlayer = (currentPlayer == 1)?0:1;
	            		
	            		// Switching needs a player in the other slot and a non-empty last load.
	            		// Otherwise playback stops, logged as finished when the loader hit the end
	            		// of the stream.
	            		if(players[nextPlayer] != null && bufferLength != 0)
	            		{
	            			// Switches only while playing and with the next player prefetched.
	            			// Otherwise the else branch below reloads the current slot and flips
	            			// currentPlayer.
	            			if(isPrefetched(players[nextPlayer]) && state == STATE_PLAYING)
	            			{
		            			try
		            			{
		            				Audible.log("Start player " + nextPlayer);
		            				
	            					try
		            				{
		            					// Advances by the duration of the buffer that just ended,
		            					// for example a full 79640-byte buffer adds 20000 ms.
		            					// currentBufferLength then takes the new buffer's length
		            					// for the next switch.
		            					position += ((1000 * currentBufferLength) / BYTES_PER_SECOND);
		            					playedMs = pendingMs;
		            					pendingMs = 0;
		            					currentBufferLength = bufferLength;
		            					Audible.log("sync pos " + position);
		            				}
		            				catch(Exception e){e.printStackTrace();}
		            				
		            				players[nextPlayer].start();
		            				controller.notifyStarted();
		            				lastTickMs  = System.currentTimeMillis();
		            			
		            				//restore volume
		            				if(players[nextPlayer] != null)
		            				{
		            					VolumeControl vc = (VolumeControl)((Controllable)players[nextPlayer]).getControl("VolumeControl");
		            					if(vc != null) vc.setLevel(volume);
		            				}
		            				
		            				// After the switch the old player is closed and its slot
		            				// emptied. It is then refilled in the background, so it will
		            				// hold the buffer after this one.
		            				currentPlayer = nextPlayer;
		            				int previousPlayer = (currentPlayer == 1)?0:1;
		            				
		            				log.log("destroy player " + previousPlayer);
		            				if(players[previousPlayer] != null && players[previousPlayer].getState() != Player.CLOSED)
		            				{
		            					players[previousPlayer].deallocate();
		                				players[previousPlayer].close();
		                				players[previousPlayer] = null;
		            				}
		                			
		            				if(!loading)
		            					loadPlayer(previousPlayer);
		            				
		        					needsStart = false;
		            			}
		            			catch(MediaException e)
		            			{
		            				Audible.log("med.exc: " + e.getMessage());
		            				state = STATE_STOPPED;
		            			}
		            			catch(Exception e){Audible.log("exc: " + e.getMessage()); state = STATE_STOPPED;}
	            			}
	            			else
	            			{
	            				// With the next player not ready, or the engine paused, the
	            				// current slot is closed and reloaded. currentPlayer is flipped so
	            				// the startup step starts the other player once it is prefetched.
	            				if(state != STATE_STOPPED)
	            				{
	            					try
	            					{
	            						Audible.log("EOM: just destroy and load...");
	            						
	            						log.log("destroy player " + currentPlayer);
	                    				if(players[currentPlayer] != null)
	                    				{
	                    					if(players[currentPlayer].getState() != Player.CLOSED)
	                    						players[currentPlayer].deallocate();
	                    					players[currentPlayer].close();
	                    				}
	                        			players[currentPlayer] = null;
	                        			
	            						if(!loading)
	            							loadPlayer(currentPlayer);
	            							            						
	            						currentPlayer = nextPlayer;
	            						needsStart = true;
	            					}catch(Exception e){e.printStackTrace();}
	            				}
	            			}
	            		}
	            		else
	            		{
	            			Audible.log(finished?"audio finished":"null player error 1");
	            			state = STATE_STOPPED;
	            		}
	            	}
	            	else
	            	if(eventQueue[i] == EVENT_CHANGE_VOLUME)
	            	{
	            		if(players[currentPlayer] != null && players[currentPlayer].getState() == Player.STARTED)
	            		{
	            			VolumeControl vc = (VolumeControl)((Controllable)players[currentPlayer]).getControl("VolumeControl");
	            			if(vc != null) vc.setLevel(volume);
	            		}
	            	}
	            }

	            // All queued events have been handled, so the queue is emptied for the next pass.
	            eventCount = 0;
				
				if(state == STATE_STOPPED)
					break;
				
				// A missing current player ends the loop.
				if(players[currentPlayer] == null)
				{
					log.log("null player error 2");
					state = STATE_STOPPED;
					break;
				}
				
				//startup
				if(isPrefetched(players[currentPlayer]) && (state == STATE_PLAYING) && needsStart)
				{
					try
					{
						Audible.log("Start player " + currentPlayer);
						Audible.log("pos:" + getPositionMs());
						players[currentPlayer].start();
						controller.notifyStarted();
						lastTickMs  = System.currentTimeMillis();
						Audible.log("pos:" + getPositionMs());
						//restore volume
	    				if(players[currentPlayer] != null)
	    				{
	    					VolumeControl vc = (VolumeControl)((Controllable)players[currentPlayer]).getControl("VolumeControl");
	    					if(vc != null)
	    						vc.setLevel(volume);
	    				}
	    			}
	    			catch(MediaException e)
	    			{
	    				Audible.log("med.exc: " + e.getMessage());
	    				state = STATE_STOPPED;
	    			}
	    	
					needsStart = false;
				}
				
				try{playbackThread.sleep(20);} catch(InterruptedException e){e.printStackTrace();}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Audible.log("Unexpected error:");
			Audible.log(e.toString());
			
			state = STATE_STOPPED;
		}
		finally
		{
			Audible.log("engine:Playback finished");
			Audible.log("engine:rewind=" + rewinding);
			Audible.log("engine:sectionChange=" + sectionChanged);
			
			// Both players are closed on every exit from run, whatever the reason.
			if(players[0] != null) players[0].close();
			if(players[1] != null) players[1].close();

			// The end is reported, and the loader told to exit, only when the loader ran out of
			// data and no seek or section change caused the stop.
			if(finished && !sectionChanged && !rewinding)
			{
				if(loader != null) loader.running = false;
				controller.notifyFinished(true);
			}
		}
	}
	
	// MicroEmulator's players answer getState() with 0 (CLOSED) whatever they do:
	// there a player is prefetched from its creation on
	private static boolean isPrefetched(Player player)
	{
		return player.getState() == Player.PREFETCHED || player.getState() == Player.CLOSED;
	}

	/**
	 * Not synchronized. When MAX_EVENT_COUNT events are already waiting, the new one is dropped
	 * with a log line.
	 */
	private void enqueueEvent(int event)
	{
		if(eventCount >= MAX_EVENT_COUNT)
		{
			log.log("event queue exceeded!");
			return;
		}
		
		eventQueue[eventCount] = event;
		eventCount++;
	}

	/**
	 * Re-creates the loader if none exists, names the slot to fill and raises its ready flag, then
	 * returns 1 at once. The outcome is seen only through loading, bufferLength and the slot. A
	 * second call before the loader picks up the first overwrites playerToLoad.
	 */
	private int loadPlayer(int playerIndex)
	{
		if(loader == null)
		{
			loader = new LoaderThread();
			loader.start();
		}

		loader.playerToLoad = playerIndex;
		loader.signal();
		
		return 1;
	}
	
	public final int getVolume()
	{
		return volume;		
	}

	/**
	 * Adds a signed step and clamps the level to 0..100, for example 95 + 10 gives 100. When
	 * stopped, no event is queued, and the level is applied at the next prefetch or start.
	 */
	public final void changeVolume(int v)
	{
		volume += v;
		
		if(volume < 0) volume = 0;
		else if(volume > 100) volume = 100;
		//trig volume reset event in engine thread
		if(state != STATE_STOPPED) enqueueEvent(EVENT_CHANGE_VOLUME);
	}
	
	/**
	 * Same clamping as changeVolume, but the level is set to an absolute value.
	 */
	public final void setVolume(int b)
	{
		volume = b;
		
		if(volume < 0) volume = 0;
		else if(volume > 100) volume = 100;
		//trig volume reset event in engine thread
		if(state != STATE_STOPPED) enqueueEvent(EVENT_CHANGE_VOLUME);
	}
	
	public final int getState()
	{
		return state;
	}
	
	/**
	 * Only records the target in milliseconds and raises rewinding. The stream and the players are
	 * not touched here.
	 */
	public final void seek(long ms)
	{
		position = ms;
		rewinding = true;
	}

	/**
	 * From stopped, starts a new playback thread. From paused, resumes the current player. While
	 * playing, it does nothing except clear resumeAfterSeek, which is cleared on every path.
	 */
	public final void play()
	{
		if(state == STATE_STOPPED)
		{
			Audible.log("engine play");
			playbackThread = new Thread(this);
			playbackThread.start();
		}
		else
		{
			if(state == STATE_PAUSED)
			{
				lastTickMs = System.currentTimeMillis();
				state = STATE_PLAYING;
				try
				{
					// After a far forward seek, the current player is closed and a switch is
					// queued, so the run loop moves to the player seekBy loaded from the new
					// stream point.
					if(resumeAfterSeek)
					{
						Audible.log("Play afer FF");
						rewinding = false;
						if(players[currentPlayer] != null)
							players[currentPlayer].close();
						
						enqueueEvent(EVENT_NEXT_BUFFER);
						playedMs = 0;
						pendingMs = 0;
						lastTickMs = System.currentTimeMillis();
						
						controller.notifyStarted();
					}
					else
					{
						// A plain resume restarts the paused player and reapplies the volume.
						players[currentPlayer].start();
						controller.notifyStarted();
        			
						//restore volume
						VolumeControl vc = (VolumeControl)((Controllable)players[currentPlayer]).getControl("VolumeControl");
						if(vc != null)
							vc.setLevel(volume);
					}
				}
				catch(MediaException e){e.printStackTrace();}
			}
		}
		
		resumeAfterSeek = false;
	}

	/**
	 * Only acts while playing. The run loop keeps polling, but its startup step does not fire
	 * while paused, and getPositionMs stops adding time.
	 */
	public final void pause()
	{
		if(state == STATE_PLAYING)
		{
			state = STATE_PAUSED;
			try
			{
				if(players[currentPlayer] != null)
					players[currentPlayer].stop();
			}
			catch(MediaException e){e.printStackTrace();}
		}
	}

    /**
     * Listener for every player the loader creates. Only END_OF_MEDIA while not stopped matters,
     * and the event name is compared by reference to the constant.
     */
    public final void playerUpdate(Player player, String s, Object obj)
    {
        if(s == PlayerListener.END_OF_MEDIA && state != STATE_STOPPED)
        {
        	Audible.log("END OF MEDIA");
        	if(!endOfMediaSeen)
        		enqueueEvent(EVENT_NEXT_BUFFER);

        	endOfMediaSeen = false;
        }
    }

	/**
	 * Each call while playing moves the elapsed time into playedMs and resets lastTickMs, for
	 * example position 20000, playedMs 3000 and 500 ms since the last call gives 23500. Otherwise
	 * it returns position alone.
	 */
	public final long getPositionMs()
	{
		if(state == STATE_PLAYING)
		{
			playedMs += System.currentTimeMillis() - lastTickMs;
			lastTickMs = System.currentTimeMillis();
			
			return position + playedMs;
		}
		else
			return position;
	}

	/**
	 * Moves by value seconds, negative meaning back. oldState is the state to return to. The case
	 * is chosen by comparing the target inside the current buffer, mpos, with that buffer's
	 * duration.
	 */
	public final synchronized void seekBy(int value, int oldState)
	{
    	try
    	{
    		finished = false;
    		rewinding = true;
    		Audible.log("******************");
			Audible.log("seek " + value + " returnstate:" + oldState);
    		Audible.log("current pos:" + position);
    		
    		//Did we press the buttons when the engine has stop?
    		if(state == STATE_STOPPED && (stream.currentTime() == 0))
    		{
    			Audible.log("sectionChange = " + sectionChanged);
    			
    			//next/prev startup?
    			if(sectionChanged)
    			{
    				sectionChanged = false;
    				rewinding = false;
    				Audible.log("FF/RW when engine stopped");
    				position = value * 1000;
    				
    				if(position < 0)
    					position = 0;
    				
    				pendingMs = 0;
    					
    				currentBufferLength = 0;
    				bufferLength = 0;
    				
    				Audible.log("FF/RW when engine stopped");
    				controller.bufferingEnded();
    				return;
    			}
    			else
    			{
    				sectionChanged = false;
    				rewinding = false;
    				Audible.log("FF/RW when engine stopped");
    				position += value * 1000;
    				
    				if(position < 0)
    					position = 0;
    				
    				pendingMs = 0;
    					
    				currentBufferLength = 0;
    				bufferLength = 0;
    				
    				Audible.log("FF/RW when engine stopped");
    				controller.bufferingEnded();
    				return;
    			}
    		}

    		int nextPlayer = (currentPlayer == 0)?1:0;
    		
    		//stop the engine from playing
    		controller.bufferingStarted();
    		//duration of the current buffer in ms
    		long totalTime = (1000 * currentBufferLength) / BYTES_PER_SECOND; 
    		Audible.log("player pos:" + playedMs/1000);
    		Audible.log("player dur:" + totalTime/1000);
    		log.log("media time now " + playedMs);
    		
    		// For example playedMs 4000 and value -3 gives 1000, which falls inside the current
    		// buffer.
    		long mpos = playedMs + value * 1000;
    		pendingMs = 0;
    		
    		if(mpos >= 0 && mpos <= totalTime)
    		{
    			while(loading){try{Thread.sleep(20);} catch(InterruptedException e){e.printStackTrace();}};
    	    	
    	    	//we are rewinding in the buffer
    	    	Audible.log("get current pos");
    			int pos = stream.currentTime();
    			rewinding = true;
    			log.log("rewind to next buffer");
    			
    			//correct our position pointer
    			int posval =  pos - value - (int)((playedMs + position)/1000);
    			position -= (-value * 1000);
    			
    			if(position < 0)
    				position = 0;

    			//close all players
    			Audible.log("stop engine");
				// The run loop exits on its next pass, and its finally block skips the finish
				// report because rewinding is set.
				state = STATE_STOPPED;
				
				//close all players
				if(players[currentPlayer] != null)
					players[currentPlayer].close();
				
				if(players[nextPlayer] != null)
					players[nextPlayer].close();
				
				Audible.log("RW Normal << " + (-posval));
				Audible.log("pos from sdk before RW " + stream.currentTime());
				Audible.log("RW Normal << " + (posval));
				stream.rewind(posval);
				
				//---------------
				//we have to remember where we are in the stream and load
				//from there
				//---------------
				currentBufferLength = 0;
				bufferLength = 0;
				playedMs = 0;

				lastTickMs = System.currentTimeMillis();
				tempBuffer = null;
					
				// Returns before the play() call at the end of the method.
				controller.updatePlayingState((oldState == STATE_PLAYING)?true:false);
				return;
    		}
    		else
    		//else we have to read media to a new buffer
    		if(mpos < 0)
    		{
    			while(loading){try{Thread.sleep(20);} catch(InterruptedException e){e.printStackTrace();}};
    			rewinding = true;
    			log.log("rewind to previous");
    			
    			//we are rewinding in the buffer
				position -= (-value * 1000);
				
				if(position < 0)
					position = 0;
								
				long nextPlayerDuration = 0;
				// The next buffer's duration counts only if its slot holds a player.
				if(players[nextPlayer] != null)
					nextPlayerDuration = (1000 * bufferLength) / BYTES_PER_SECOND;
				
				Audible.log("next player dur:" + nextPlayerDuration/1000);
				
				//stop engine
				state = STATE_STOPPED;
				
				if(players[currentPlayer] != null)
					players[currentPlayer].close();
				
				if(players[nextPlayer] != null)
					players[nextPlayer].close();

				int previousSeconds = -value + (int)((-playedMs + totalTime + nextPlayerDuration)/1000);
				Audible.log("RW Normal << " + (-previousSeconds));
				Audible.log("get pos from sdk");
				Audible.log("pos from sdk before RW " + stream.currentTime());
				Audible.log("RW Normal << " + (previousSeconds));
				stream.rewind(previousSeconds);
				
				//---------------
				//we have to remember where we are in the stream and load
				//from there
				//---------------
				currentBufferLength = 0;
				bufferLength = 0;
				playedMs = 0;
				
				lastTickMs = System.currentTimeMillis();
				tempBuffer = null;
					
				controller.updatePlayingState((oldState == STATE_PLAYING)?true:false);
				return;
    		}
    		else
    		{
    			//we are gonna fast forward to another buffer and start playback
    			long skipMs = mpos - totalTime;
    			
    			while(loading){try{Thread.sleep(20);} catch(InterruptedException e){e.printStackTrace();}};
				
				//duration of the next buffer
    			long totalDuration = (1000 * bufferLength) / BYTES_PER_SECOND;
    			
    			// A target inside the already loaded next buffer uses the same rewind by posval as
    			// the in-buffer case, and the stream is reread from there.
    			if(skipMs <= totalDuration)
    			{
    				//which player has the next buffer?
    				//we are gonna skip to that buffer
					int pos = stream.currentTime();
	    			rewinding = true;
	    			log.log("rewind to next buffer");
	    			
	    			//correct our position pointer
	    			int posval =  pos - value - (int)((playedMs + position)/1000);
	    			position -= (-value * 1000);
	    			
	    			if(position < 0)
	    				position = 0;

	    			//close all players
    				state = STATE_STOPPED;
    				
    				//close all players
    				if(players[currentPlayer] != null)
    					players[currentPlayer].close();
    				
    				if(players[nextPlayer] != null)
    					players[nextPlayer].close();
    				
    				Audible.log("RW Normal << " + (-posval));
    				Audible.log("pos from sdk before RW " + stream.currentTime());
    				Audible.log("RW Normal << " + (posval));
    				stream.rewind(posval);
    				
    				//---------------
    				//we have to remember where we are in the stream and load
    				//from there
    				//---------------
    				currentBufferLength = 0;
    				bufferLength = 0;
    				playedMs = 0;

    				lastTickMs = System.currentTimeMillis();
    				tempBuffer = null;
    					
    				controller.updatePlayingState((oldState == STATE_PLAYING)?true:false);
    			}
    			else
    			if(bufferLength > 0 || state == STATE_STOPPED)
    			{
    				value -= 3;

    				if(value < 0)
    					value = 0;
    				
    				resumeAfterSeek = true;
    				log.log("ff to new buffer");
    				Audible.log("pos before from SDK " + stream.currentTime());
    				int tmp = value - (int)((totalTime - playedMs)/1000) - (int)(totalDuration/1000);
    				Audible.log("FF Other buffer >> " + tmp);
    				stream.fastForward(tmp + positionOffset);
    				position = stream.currentTime() * 1000;
    				Audible.log("pos after from SDK " + stream.currentTime());
    				rewinding = true;
    				if(players[nextPlayer] != null)
    				{
    					if(players[nextPlayer].getState() != Player.CLOSED)
    						players[nextPlayer].deallocate();
    					players[nextPlayer].close();
    					players[nextPlayer] = null;
    				}

    				//start to load the next player on another thread
    				loading = true;
    				tempBuffer = null;
    				loadPlayer(nextPlayer);
    				//after loading fast forwarded buffer rewinding should
    				//be set to false.
    				
    				rewinding = false;
    				playedMs = 0;
    				lastTickMs  = System.currentTimeMillis();
    			}
    		}
			
	    	//Our last work should allways be to start playing up some music again. 
	    	Audible.log("Start player after FF");
	    	//We have to reset this currentBufferLength becouse of the changed position in the stream. 
	    	currentBufferLength = 0; 
			controller.bufferingEnded();

			if(oldState == STATE_PLAYING)
				play();
    	}
		catch(Exception e)
		{
    		e.printStackTrace();
    		Audible.log("seek ex:" + e);
		}
	}

	/**
	 * Stops playback, waits for the loader, closes both players and clears the buffers and
	 * counters. It then moves the stream to the next chapter and the controller forward one
	 * section. sectionChanged keeps the new position when run starts again, and playback is not
	 * restarted here.
	 */
	public final void nextSection()
	{
		Audible.log("*******************");
		Audible.log("nextSection()");
		Audible.log("pos:" + position);
		//set the flag to true so we distinguish some things here and there.
		
		sectionChanged = true;

		state = STATE_STOPPED;
		while(loading){try{Thread.sleep(20);} catch(InterruptedException e){e.printStackTrace();}};
		
		if(players[currentPlayer] != null){
			players[currentPlayer].close();
    		players[currentPlayer] = null;
		}
		
		if(players[(currentPlayer==0)?1:0] != null){
			players[(currentPlayer==0)?1:0].close();
    		players[(currentPlayer==0)?1:0] = null;
		}
		
		input = null;
		tempBuffer = null;
		pendingMs = 0;
		currentBufferLength = 0;
		bufferLength = 0;
		playedMs = 0;
		lastTickMs  = System.currentTimeMillis();
		
		Audible.log("before next sect:" + stream.currentTime());
		Audible.log("Move to next sdk : " + stream.nextChapter(controller.getSection()));
		Audible.log("after next sec:" + stream.currentTime());
		controller.skipSection(1);
		position = controller.sectionStartInFile();
	}
	
	/**
	 * When stopped with the stream at 0, only the controller moves: back one section if position
	 * is at or before the section start, otherwise to the start of the current one. Otherwise it
	 * tears down like nextSection and steps the controller back only if the stream's chapter
	 * became lower.
	 */
	public final void previousSection()
	{
		Audible.log("*********************");
		Audible.log("prevsection()");
		Audible.log("pos:" + position);
		Audible.log("section:" + stream.currentChapter());
		while(loading){try{Thread.sleep(20);} catch(InterruptedException e){e.printStackTrace();}};
		
		//If we are stopped when we enter here
		if(state == STATE_STOPPED && (stream.currentTime() == 0))
		{
			if(position <= controller.sectionStartInFile())
				controller.skipSection(-1);  

			position = controller.sectionStartInFile();
			return;
		}
		
		sectionChanged = true;
		state = STATE_STOPPED;
		
		if(players[currentPlayer] != null){
			players[currentPlayer].close();
    		players[currentPlayer] = null;
		}
		
		if(players[(currentPlayer==0)?1:0] != null){
			players[(currentPlayer==0)?1:0].close();
    		players[(currentPlayer==0)?1:0] = null;
		}

		input = null;
		tempBuffer = null;
		pendingMs = 0;
		currentBufferLength = 0;
		int currentSection = controller.getSection();
		
		Audible.log("before prev sect:" + stream.currentTime());
		Audible.log("Current sect:" + stream.currentChapter());
		Audible.log("Move to prev sdk : " + stream.previousChapter(currentSection));
		Audible.log("Current sect:" + stream.currentChapter());
		Audible.log("after prev sec:" + stream.currentTime());
		
		if(currentSection > stream.currentChapter())
			controller.skipSection(-1);
		position = controller.sectionStartInFile();
		
		controller.updatePlayingState(false);
	}

	/**
	 * Resets position, stops the loop and yields until the loader is idle, then closes the stream
	 * and drops input and both buffers. finished is cleared, so no finish is reported.
	 */
	public final void stop()
	{
			position = 0;
			finished = false;
			state = STATE_STOPPED;
			while(loading) Thread.yield();
			
		try
		{
    		if(stream != null) stream.close();
		}
		catch(Exception e){e.printStackTrace();}
		
		try
		{
		    if(input != null)
		    	input.close();
		    
		    input = null;
		    buffer = null;
		    tempBuffer = null;
		    loading = false;
		}
		catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Closes and empties both player slots, drops input and the buffer, and tells the loader to
	 * exit at its next check before requesting garbage collection.
	 */
	public final void releaseResources()
	{
		Audible.log("engine freeMem()");
		input = null;
		buffer = null;

		if(players[0] != null)
			players[0].close();
		
		players[0] = null;

		if(players[1] != null)
			players[1].close();
		
		players[1] = null;
		if(loader != null)
			loader.running = false;
		
		System.gc();
	}

	public final boolean isSectionChanged()
	{
		return sectionChanged;
	}
	
	public final boolean isRewinding()
	{
		return rewinding;
	}
	
	public final void setRewinding(boolean v)
	{
		rewinding = v;
	}
	
	public final void setSectionChanged(boolean v)
	{
		sectionChanged = v;
	}
	
	/**
	 * Background loader sharing the engine's fields. It waits for signal(), then loads the slot
	 * named by playerToLoad.
	 */
	private class LoaderThread extends Thread
	{
		private PlayerListener listener;
		public int playerToLoad;
		/**
		 * Request flag set by signal(). The loader polls it every 100 ms.
		 */
		private boolean ready; 
		/**
		 * Cleared to end the thread, which checks it while waiting and after each load.
		 */
		public boolean running;
		private final AudioEngine engine;
		
		public LoaderThread()
		{
			engine = AudioEngine.this;
			ready = false;
			running = true;
			listener = AudioEngine.this;
		}
		
        public final void run()
        {
        	while(running)
        	{
        	try
        	{
        		while(!ready && running)
        		{
        			try
        			{
						Thread.sleep(100);
					} 
        			catch(InterruptedException e)
        			{
						e.printStackTrace();
					}
        		}
        		if(!running)
        			break;
        		
        		// ready is cleared before the load starts, so a signal that arrives during a load
        		// causes one more pass.
        		ready = false;
        		loading = true;
	        	Audible.log("load player " + playerToLoad);
				Audible.log("free mem " + Runtime.getRuntime().freeMemory());
	        	
				try
				{
					int read = 0;
					int offs = 0;
		    		// With leftover bytes, new data is read after them and the leftover is then
		    		// copied to the front. The read length is buffer.length - 3982 whatever offs
		    		// is, for example offs 50 reads 75658 bytes at offset 50.
		    		if(tempBuffer != null)
		    		{
						//-----------------
						//if there where some bytes left. Read to temporay data further into the 
						//buffer
						//-----------------
						offs = tempBuffer.length;
						read = getDataSource(engine).read(AudioEngine.this.getBuffer(engine), offs, getBuffer(engine).length - offs - (BYTES_PER_SECOND - offs));
						Audible.log("copy " + offs + " temp bytes to real buffer");
						//copy the crap to the real buffer
						System.arraycopy(tempBuffer, 0, getBuffer(engine), 0, offs);
						//temp is dead beacouse inside data will be used later
						AudioEngine.this.setTempBuffer(engine, null);
					}
					else
					{
						Audible.log("read from input");
						long ms = System.currentTimeMillis();
						read = getDataSource(engine).read(getBuffer(engine), 0, getBuffer(engine).length);
						Audible.log("read " + read + " bytes");
						Audible.log("in " + (System.currentTimeMillis() - ms) + " millisecs");
					}
		    		
		    		// No data means the end of the stream: finished is set and bufferLength
		    		// becomes 0, so the next switch in run stops playback.
		    		if(read <= 0)
		    		{
		    			finished = true;
		    			loading = false;
		    			bufferLength = 0;
		    			continue;
		    		}
		    		
		    		Audible.log("read to buffer=" + read);
					int len = read + offs;
		    		Audible.log("buffer real len=" + len);
		    		int pos = 0;
		    		//-----------------------
					//we have to search the FF F3 40 C0 pattern
					//-----------------------
		    		
					try
					{
			   			// Finds the first position of the four bytes named above. pos stays 0 if
			   			// they are absent, and an exception during the scan is logged with pos
			   			// keeping its value.
			   			for(int j=0; j < len; j++)
			   			{
			   				if(getBuffer(engine)[j] == -1 && getBuffer(engine)[j + 1] == -13 && getBuffer(engine)[j + 2] == 64 && getBuffer(engine)[j + 3] == -64)
			   				{
			   					pos = j; //position of the pattern
			   					j = len; //jump out of loop
			   				}
			   			}
					}
					catch(Exception e)
					{
						e.printStackTrace();
						Audible.log("loader er:" + e.toString());
					}
					
		   			// Length from the pattern to the end of the data read.
		   			int bLen = len - pos;
		   			setBufferLength(engine, bLen);
		   			//----------------
				    //check size
				    //----------------
				    //keep only whole 104 byte frames
				    int diff = bLen % 104;
				    if(diff != 0)
				    {
				    	int frames = bLen / 104;
				    	int bpos = (frames * 104) + pos;
				    	int bsize = len - bpos;
				    	
				    	Audible.log("BrokenFrame pos:" + bpos + " bytes:" + bsize);
						
						//-----------
						//copy remaining data to temporary buffer
						//to be read in later
						//-----------
						setTempBuffer(engine, new byte[bsize]);
						System.arraycopy(getBuffer(engine), bpos, getTempBuffer(engine), 0, bsize);
						reduceBufferLength(engine, bsize);
			
		   			}
		   			else
		   				//empty the temp buffer..
		   				setTempBuffer(engine, null);
		   			//---------------
		   			//check size
		   			//---------------
		   			Audible.log("FF F3 40 C0 offset: " + pos);
		   			Audible.log("using buffer size: " + getBufferLength(engine));
		   			
					// The player reads from buffer, starting at the pattern, for bufferLength
					// bytes.
					setInputStream(engine, new ByteArrayInputStream(getBuffer(engine), pos, getBufferLength(engine)));

					if(len <= 0)
					{
						loading = false;
						return;
					}

	    			// Each new player reports end-of-media to the engine's playerUpdate.
	    			getPlayers(engine)[playerToLoad] = null;
					getPlayers(engine)[playerToLoad] = Manager.createPlayer(getInputStream(engine), "audio/mpeg");
	    			getPlayers(engine)[playerToLoad].addPlayerListener(listener);
				}
				catch(MediaException e){loading = false;Audible.log("med.exc: " + e.getMessage());continue;}
				catch(IOException e){loading = false; Audible.log("io.exc: " + e.getMessage());continue;}
				catch(Exception e){loading = false; Audible.log("exc load: " + e); continue;}
				
        		try
        		{
	    			// Prefetches the player, applies the current volume, then drops the engine's
	    			// reference to the input stream.
	    			getPlayers(engine)[playerToLoad].prefetch();
	    			
	    			//restore volume
    				if(getPlayers(engine)[playerToLoad] != null)
    				{
    					VolumeControl vc = (VolumeControl)((Controllable)getPlayers(engine)[playerToLoad]).getControl("VolumeControl");
    					if(vc != null)
    						vc.setLevel(getVolumeLevel(engine));
    				}
    				
    				//-------------------------
	    			//release the input stream to get a little memory
	    			//-------------------------
	    			setInputStream(engine, null);
	    			System.gc();
        		}
        		catch(MediaException e){loading = false; Audible.log("med.exc: " + e.getMessage()); continue;}
        		catch(Exception e){loading = false; Audible.log("exc load2: " + e);continue;}
				
        		// A player left in any other state clears loading and goes back to waiting, and
        		// the player stays in its slot.
        		if(!isPrefetched(getPlayers(engine)[playerToLoad]))
        		{
        			loading = false;
        			Audible.log("Unexpected player state");
        			continue;
        		}
        		
        		Audible.log("loaded player " + playerToLoad);
        		Audible.log("free mem " + Runtime.getRuntime().freeMemory());
				// Clearing loading is how waiting threads learn the slot is ready.
				loading = false;
			}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        		Audible.log("loader er2:" + e);
	        	loading = false;
        	}
        	}
		}
		
        public final void signal()
        {
        	ready = true;
        }
	}

	/**
	 * Static accessors on the given engine. The loader thread uses them to reach the buffer,
	 * stream, players and lengths, and each setter returns the value it stored.
	 */
	public static boolean setLoading(AudioEngine engine, boolean v)
	{
		return engine.loading = v;
	}

	public static byte[] getTempBuffer(AudioEngine engine)
	{
		return engine.tempBuffer;
	}

	public static byte[] getBuffer(AudioEngine engine)
	{
		return engine.buffer;
	}

	public static DrmAudioStream getDataSource(AudioEngine engine)
	{
		return engine.stream;
	}

	public static byte[] setTempBuffer(AudioEngine engine, byte[] val)
	{
		return engine.tempBuffer = val;
	}

	public static boolean setFinished(AudioEngine engine, boolean v)
	{
		return engine.finished = v;
	}

	public static int setBufferLength(AudioEngine engine, int v)
	{
		return engine.bufferLength = v;
	}

	public static int getBufferLength(AudioEngine engine)
	{
		return engine.bufferLength;
	}

	/**
	 * Returns the shortened length.
	 */
	public static int reduceBufferLength(AudioEngine engine, int value)
	{
		return engine.bufferLength -= value;
	}

	public static ByteArrayInputStream setInputStream(AudioEngine engine, ByteArrayInputStream v)
	{
		return engine.input = v;
	}

	public static Player[] getPlayers(AudioEngine engine)
	{
		return engine.players;
	}

	public static ByteArrayInputStream getInputStream(AudioEngine engine)
	{
		return engine.input;
	}

	public static int getVolumeLevel(AudioEngine engine)
	{
		return engine.volume;
	}
}
