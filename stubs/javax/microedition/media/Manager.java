/*
 * Stand-in for the phone's media device, for machines without a sound card: players that play
 * silently, by the clock, through the JSR-135 states. It comes ahead of MicroEmulator's Manager on
 * the test and run classpath and is not part of the game.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class Manager {
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (!"audio/x-wav".equals(type) && !"audio/midi".equals(type)) {
            throw new MediaException("Unsupported content type " + type);
        }
        return new ClockPlayer(stream, type);
    }

    /** A player whose media time runs with the clock and makes no sound. */
    static final class ClockPlayer implements Player, VolumeControl {
        private final InputStream stream;
        private final String type;
        private int state = UNREALIZED;
        private long duration = TIME_UNKNOWN;
        private int loopCount = 1;
        // Plays of the media still due, counting the one under way; -1 loops until stopped.
        private int playsLeft = 1;
        private long mediaTime = 0L;
        private long startedAtMicros;
        private long startedFrom;
        private int level = 100;
        private boolean muted = false;

        ClockPlayer(InputStream stream, String type) {
            this.stream = stream;
            this.type = type;
        }

        private void checkOpen() {
            if (state == CLOSED) {
                throw new IllegalStateException("Player is closed");
            }
        }

        private static long nowMicros() {
            return System.nanoTime() / 1000L;
        }

        /**
         * Moves the media time on by the clock, counts the plays that ended since the last call
         * and ends the play at end of media.
         */
        private void update() {
            if (state != STARTED) {
                return;
            }
            long now = nowMicros();
            long position = startedFrom + now - startedAtMicros;
            int wraps = (int) (position / duration);
            if (playsLeft != -1 && wraps >= playsLeft) {
                state = PREFETCHED;
                mediaTime = duration;
                playsLeft = loopCount;
                return;
            }
            if (playsLeft != -1) {
                playsLeft -= wraps;
            }
            mediaTime = position % duration;
            startedFrom = mediaTime;
            startedAtMicros = now;
        }

        public synchronized void realize() throws MediaException {
            checkOpen();
            if (state != UNREALIZED) {
                return;
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = stream.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                InputStream content = new ByteArrayInputStream(out.toByteArray());
                if ("audio/midi".equals(type)) {
                    duration = MidiSystem.getSequence(content).getMicrosecondLength();
                } else {
                    AudioInputStream audio = AudioSystem.getAudioInputStream(content);
                    duration = (long) (audio.getFrameLength() * 1000000.0 / audio.getFormat().getFrameRate());
                }
            } catch (Exception e) {
                throw new MediaException(e.toString());
            }
            state = REALIZED;
        }

        public synchronized void prefetch() throws MediaException {
            checkOpen();
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public synchronized void start() throws MediaException {
            prefetch();
            if (state == STARTED) {
                return;
            }
            if (mediaTime >= duration) {
                mediaTime = 0L;
            }
            startedFrom = mediaTime;
            startedAtMicros = nowMicros();
            state = STARTED;
        }

        public synchronized void stop() throws MediaException {
            checkOpen();
            update();
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public synchronized void deallocate() {
            checkOpen();
            update();
            // A started player is stopped first, keeping its media time.
            if (state == STARTED || state == PREFETCHED) {
                state = REALIZED;
            }
        }

        public synchronized void close() {
            state = CLOSED;
        }

        /**
         * In this stub the media time can be set on an UNREALIZED player, unlike JSR-135, where
         * setMediaTime throws IllegalStateException in the UNREALIZED state as well as when
         * closed.
         */
        public synchronized long setMediaTime(long now) throws MediaException {
            checkOpen();
            update();
            mediaTime = Math.max(0L, Math.min(now, duration));
            startedFrom = mediaTime;
            startedAtMicros = nowMicros();
            return mediaTime;
        }

        public synchronized long getMediaTime() {
            checkOpen();
            update();
            return mediaTime;
        }

        public synchronized int getState() {
            update();
            return state;
        }

        public synchronized long getDuration() {
            checkOpen();
            return duration;
        }

        public synchronized void setLoopCount(int count) {
            checkOpen();
            update();
            if (state == STARTED) {
                throw new IllegalStateException("Player is started");
            }
            if (count == 0) {
                throw new IllegalArgumentException("Loop count 0");
            }
            loopCount = count;
            playsLeft = count;
        }

        /**
         * This stub returns its volume control from an UNREALIZED player, unlike JSR-135, where
         * getControl throws IllegalStateException while the player is UNREALIZED or CLOSED.
         */
        public synchronized Control getControl(String name) {
            checkOpen();
            if ("VolumeControl".equals(name) || "javax.microedition.media.control.VolumeControl".equals(name)) {
                return this;
            }
            return null;
        }

        public synchronized Control[] getControls() {
            checkOpen();
            return new Control[]{this};
        }

        public synchronized int setLevel(int level) {
            this.level = Math.max(0, Math.min(level, 100));
            return this.level;
        }

        public synchronized int getLevel() {
            return level;
        }

        public synchronized void setMute(boolean mute) {
            muted = mute;
        }

        public synchronized boolean isMuted() {
            return muted;
        }

        public String getContentType() { checkOpen(); return type; }

        /**
         * This stub ignores the listener, so no player events such as END_OF_MEDIA are ever
         * delivered, unlike JSR-135 players, which send their events to every added listener.
         */
        public void addPlayerListener(PlayerListener listener) { checkOpen(); }

        public void removePlayerListener(PlayerListener listener) { checkOpen(); }
    }
}
