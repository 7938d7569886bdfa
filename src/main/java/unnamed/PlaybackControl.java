package unnamed;

public abstract class PlaybackControl {
    public static PlaybackControl create(DrmAudioStream stream,
                                         PlaybackController controller,
                                         Logger logger) {
        return new AudioEngine(stream, controller, logger);
    }
    
    public abstract int getVolume();
    public abstract void setVolume(int volume);
    public abstract void setBalance(int balance);
    public abstract int getBalance();
    
    public abstract long getDuration();
    
    public abstract void seek(long millis);
    public abstract void pause();
    public abstract void resume();
    
    public abstract void setRange(int offsetMs, int durationMs);
    public abstract void stop2();
    
    public abstract void rewind();
    public abstract void skip();
    
    public abstract void mute();

    public abstract boolean isPlaying();
    public abstract boolean isPaused();

    public abstract void setLooping(boolean isLooping);
    public abstract void setShuffle(boolean isShuffled);
}
