/*
 * Abstract playback interface for volume, state, position and seeking, section stepping, play,
 * pause and stop, plus section-changed and rewinding flags with their setters.
 */
package unnamed;

public abstract class PlaybackControl {
    /**
     * Always returns a new AudioEngine wrapping the given stream, controller and logger, so
     * callers depend only on this abstract type.
     */
    public static PlaybackControl create(DrmAudioStream stream,
                                         PlaybackController controller,
                                         Logger logger) {
        return new AudioEngine(stream, controller, logger);
    }
    
    public abstract int getVolume();
    public abstract void changeVolume(int step);
    public abstract void setVolume(int volume);
    public abstract int getState();
    
    public abstract long getPositionMs();
    
    public abstract void seek(long millis);
    public abstract void play();
    public abstract void pause();
    
    public abstract void seekBy(int offsetSeconds, int returnState);
    public abstract void nextSection();
    
    public abstract void previousSection();
    public abstract void stop();
    
    public abstract void releaseResources();

    public abstract boolean isSectionChanged();
    public abstract boolean isRewinding();

    public abstract void setRewinding(boolean rewinding);
    public abstract void setSectionChanged(boolean changed);
}
