package sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the phone's speaker, for machines without a sound device: a Java
 * Sound mixer (found through META-INF/services/javax.sound.sampled.spi.MixerProvider)
 * whose Clip takes the PCM that MicroEmulator's audio player hands it (MP3 decoded
 * by mp3spi) and plays it out silently in real time: its position advances with the
 * clock while it runs, and it sends a STOP event when the sound has run out, which
 * MicroEmulator's player reports as END_OF_MEDIA. Like a phone's speaker it sends no
 * event when it is paused (stop()) or closed, since MicroEmulator's player would take
 * that for the end of the media. It has no controls.
 */
public final class Speaker extends MixerProvider {

    private static final Mixer.Info INFO = new Mixer.Info("Silent speaker", "AudibleAir stand-ins",
            "Plays PCM sound silently in real time", "1.0") {
    };

    private static final SpeakerMixer MIXER = new SpeakerMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (!INFO.equals(info)) {
            throw new IllegalArgumentException("not this speaker: " + info);
        }
        return MIXER;
    }

    /** The mixer: any number of clips. */
    private static final class SpeakerMixer implements Mixer {

        private static final Line.Info CLIP = new DataLine.Info(Clip.class, new AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] { CLIP };
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        /** Clips (and lines asked for as DataLine or Line) of any PCM format. */
        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass().isAssignableFrom(Clip.class);
        }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("the speaker has only clips: " + info);
            }
            return new SpeakerClip();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("no synchronization");
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            return true;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }

        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    /** A clip that plays its frames silently at the frame rate of its format. */
    private static final class SpeakerClip implements Clip {

        private final List<LineListener> listeners = new ArrayList<LineListener>();
        private AudioFormat format;
        private int frameLength;
        private boolean open;
        private boolean running;
        /** frame position when the clip was last started or moved */
        private long startFrame;
        /** clock (ms) when the clip was last started */
        private long startTime;
        private long stopFrame;

        public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1;) {
                pcm.write(buffer, 0, n);
            }
            open(stream.getFormat(), pcm.toByteArray(), 0, pcm.size());
        }

        public synchronized void open(AudioFormat format, byte[] data, int offset, int bufferSize)
                throws LineUnavailableException {
            if (open) {
                throw new IllegalStateException("clip already open");
            }
            this.format = format;
            frameLength = bufferSize / format.getFrameSize();
            stopFrame = 0;
            open = true;
        }

        public void open() throws LineUnavailableException {
            throw new IllegalArgumentException("a clip opens with its sound");
        }

        public synchronized void close() {
            running = false;
            open = false;
        }

        public synchronized boolean isOpen() {
            return open;
        }

        public void start() {
            synchronized (this) {
                if (!open || running || stopFrame >= frameLength) {
                    return;
                }
                running = true;
                startFrame = stopFrame;
                startTime = System.currentTimeMillis();
            }
            send(LineEvent.Type.START, startFrame);
            Thread player = new Thread("silent speaker") {
                public void run() {
                    play();
                }
            };
            player.setDaemon(true);
            player.start();
        }

        /** Lets the clock run until the clip is stopped or its frames are played out. */
        private void play() {
            while (true) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (this) {
                    if (!running) {
                        return;
                    }
                    if (position() < frameLength) {
                        continue;
                    }
                    running = false;
                    stopFrame = frameLength;
                }
                send(LineEvent.Type.STOP, frameLength);
                return;
            }
        }

        /** Frame now playing, while running. */
        private long position() {
            long frame = startFrame + (long) ((System.currentTimeMillis() - startTime) * format.getFrameRate() / 1000);
            return Math.min(frame, frameLength);
        }

        private void send(LineEvent.Type type, long frame) {
            LineListener[] to;
            synchronized (listeners) {
                to = listeners.toArray(new LineListener[listeners.size()]);
            }
            for (LineListener l : to) {
                l.update(new LineEvent(this, type, frame));
            }
        }

        public synchronized void stop() {
            if (running) {
                stopFrame = position();
                running = false;
            }
        }

        public synchronized boolean isRunning() {
            return running;
        }

        public synchronized boolean isActive() {
            return running;
        }

        public synchronized long getLongFramePosition() {
            return running ? position() : stopFrame;
        }

        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        public long getMicrosecondPosition() {
            return open ? (long) (getLongFramePosition() * 1000000L / format.getFrameRate()) : 0;
        }

        public synchronized void setFramePosition(int frame) {
            stopFrame = Math.max(0, Math.min(frame, frameLength));
            startFrame = stopFrame;
            startTime = System.currentTimeMillis();
        }

        public void setMicrosecondPosition(long microseconds) {
            setFramePosition((int) (microseconds * format.getFrameRate() / 1000000L));
        }

        public int getFrameLength() {
            return frameLength;
        }

        public long getMicrosecondLength() {
            return (long) (frameLength * 1000000L / format.getFrameRate());
        }

        /** Nothing waits in the clip beyond its sound. */
        public void drain() {
        }

        public void flush() {
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return frameLength * format.getFrameSize();
        }

        public int available() {
            return 0;
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public void setLoopPoints(int start, int end) {
            throw new UnsupportedOperationException("the speaker does not loop");
        }

        public void loop(int count) {
            throw new UnsupportedOperationException("the speaker does not loop");
        }

        public Line.Info getLineInfo() {
            return SpeakerMixer.CLIP;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }

        public void addLineListener(LineListener listener) {
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }

        public void removeLineListener(LineListener listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }
}
