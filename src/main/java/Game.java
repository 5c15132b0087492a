import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It runs the sound worker and holds the static members that
 * SoundManager and PlaybackThread call.
 */
public class Game extends MIDlet {
    /**
     * Volatile, so a value set by pauseApp or startApp is seen by other threads without locking.
     */
    public static volatile boolean suspended = false;
    public static boolean soundOff = false;
    SoundManager soundManager;

    protected void startApp() {
        // startApp runs again when the MIDlet resumes after pauseApp; the manager is built,
        // started and given its first reload only the first time.
        if (soundManager == null) {
            soundManager = new SoundManager();
            soundManager.start();
            SoundManager.requestReload(0, 1);
        }
        suspended = false;
    }

    protected void pauseApp() {
        suspended = true;
    }

    protected void destroyApp(boolean unconditional) {
        soundManager.release();
        soundManager.stopThread();
    }

    public static boolean isSoundOff() {
        return soundOff;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Fills buf from the named resource of the MIDlet suite, as far as the resource reaches.
     */
    public static void readResource(String name, byte[] buf) throws IOException {
        InputStream in = Game.class.getResourceAsStream(name);
        try {
            int pos = 0;
            int n;
            // One read may return fewer bytes than asked; the loop stops when buf is full or the
            // stream ends.
            while (pos < buf.length && (n = in.read(buf, pos, buf.length - pos)) > 0) {
                pos += n;
            }
        } finally {
            in.close();
        }
    }

    /** The big-endian int at off. */
    public static int readInt(byte[] b, int off) {
        // Each byte is masked to undo sign extension: bytes 00 00 01 FF give 511, not -1.
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    public static void onSoundStopped() {
        // The rest of the game is not part of this project, so nothing reacts here yet.
    }
}
