/*
 * Loads every sound clip into a 19-slot player table and serves play and stop requests on its own
 * thread through a static state code polled every 33 ms. The request methods set the code, and run
 * answers it: 1 plays the pending effect or the slot 17 background MIDI, 2 stops that background
 * or silences the current effect, and 4 reloads. While this work runs, the code is held at 3, and
 * requestState refuses any code but 0 until it is released. Slots 13 and 18 hold two copies of one
 * clip looped by PlaybackThread, which startPlayback and pausePlayback control.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager extends Thread {
    private volatile boolean running = true;
    public PlaybackThread playbackThread;
    private static boolean playing = false;
    private static long durationMs = 0L;
    private static int loopSharePercent = 0;
    public static ByteArrayInputStream[] streams;
    public static Player[] players;
    public static Player currentPlayer = null;
    public static int currentIndex = -1;
    public static int state = 0;
    public static boolean stopPending = false;
    public static boolean bgmPending = false;
    private static int pendingState = -1;
    public static long lastRequestTime = 0L;
    public static long lastPlayTime = 0L;
    private static int pendingIndex = -1;
    private static int pendingLoopCount = 1;
    public static String[] playErrors = new String[19];
    public static String[] stopErrors = new String[19];
    /**
     * Starts at -1, rises once per full PlaybackThread pass, and is set to -10 when that thread
     * ends through an exception.
     */
    public static int loopsCompleted = -1;
    public static Player bgmPlayer = null;
    public static int minIntervalMs = 100;
    public static int requestCount = 0;
    public static int releaseCount = 0;

    /**
     * Gives the precedence of each slot for playPending. A new effect interrupts a playing one
     * only when its value is strictly lower, apart from the rule for slots 8 to 10.
     */
    public static final int[] priorities = new int[]{4, 4, 3, 4, 6, 4, 4, 6, 2, 2, 2, -1, -1, -1, -1, -1, -1, -1};

    public final void run() {
        while (running) {
            try {
                // While the game is suspended, each tick pauses the loop, stops the current effect
                // (slot 12 excepted) and stops the background. It leaves the state code untouched,
                // so a request made earlier is handled once play resumes.
                if (Game.suspended) {
                    pausePlayback();
                    stopCurrent(false);
                    stopBgm();
                    Thread.sleep(33L);
                } else {
                    switch (state) {
                        case 0:
                            break;
                        // Code 3 at the start of a tick means an earlier tick threw between
                        // requestPause and restoreState. Clearing it here releases the lock so new
                        // requests are accepted again.
                        case 3:
                            state = 0;
                            pendingState = -1;
                            break;
                        case 1:
                            // The state stays 1 after the background starts, so the next tick
                            // takes the else branch and also plays any stored effect before
                            // returning to 0. The stop branch below works the same way with state
                            // 2.
                            if (bgmPending) {
                                playBgm();
                                bgmPending = false;
                            } else {
                                requestPause();
                                playPending();
                                restoreState();
                            }
                            break;
                        case 2:
                            if (stopPending) {
                                stopBgm();
                                stopPending = false;
                            } else {
                                requestPause();
                                silence();
                                restoreState();
                            }
                            break;
                        case 4:
                            loadSounds();
                            break;
                    }
                    Thread.sleep(33L);
                }
            } catch (Exception e) {
            }
        }
    }

    public final void stopThread() {
        running = false;
    }

    public final void startPlayback() {
        if (Game.isSoundOff()) {
            return;
        }
        if (playing) {
            return;
        }

        setVolume(100);

        if (playbackThread == null) {
            playbackThread = new PlaybackThread(this, -1);
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }
            playbackThread.start();
        }
        // Calls within 500 ms of the last accepted one return here. The volume is already at 100,
        // but the thread flags and playing keep their earlier values.
        if (Game.currentTime() - lastRequestTime < 500L) {
            return;
        }
        playbackThread.running = true;
        playbackThread.paused = false;
        playing = true;
        lastRequestTime = Game.currentTime();
    }

    public final void pausePlayback() {
        if (!playing) {
            return;
        }
        setVolume(0);
        playbackThread.pause();
        playing = false;
    }

    /**
     * Stops the loop thread, waits 200 ms for it, then closes and clears every slot.
     * playbackThread is set to null, so the next startPlayback builds a new thread.
     */
    public final void release() {
        if (playbackThread != null) {
            playbackThread.shutdown();
        }
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
            }
            players[i] = null;
        }
        playbackThread = null;
        playing = false;
        System.gc();
    }

    public static long getDurationMs() {
        return durationMs;
    }

    public static int getLoopSharePercent() {
        return loopSharePercent;
    }

    public static Player getPrimaryPlayer() {
        return players[13];
    }

    public static Player getSecondaryPlayer() {
        return players[18];
    }

    /**
     * This sets the player level. It is separate from loopSharePercent, which PlaybackThread uses
     * for timing.
     */
    private static void setVolume(int vol) {
        try {
            // The level is clamped to the 0 to 100 range of VolumeControl. Any failure, such as no
            // players being loaded yet, is ignored.
            if (vol < 0) {
                vol = 0;
            } else if (vol > 100) {
                vol = 100;
            }
            VolumeControl vol1 = (VolumeControl) players[13].getControl("VolumeControl");
            VolumeControl vol2 = (VolumeControl) players[18].getControl("VolumeControl");
            vol1.setLevel(vol);
            vol2.setLevel(vol);
        } catch (Exception e) {
        }
    }

    public static boolean isPlaying() {
        return playing;
    }

    public static boolean isPlayerReady(int index) {
        return index != -1 && players != null && players[index] != null && players[index].getState() == Player.STARTED;
    }

    private static void loadBgmPlayer() {
        // An existing slot 17, whether loaded from /s or by an earlier call, is kept. /m5 is read
        // only when the slot is empty.
        if (players[17] != null) {
            return;
        }
        try {
            byte[] buf_data = new byte[24000];
            Game.readResource("/m5", buf_data);
            ByteArrayInputStream stream = new ByteArrayInputStream(buf_data);
            streams[17] = stream;
            players[17] = Manager.createPlayer(stream, "audio/midi");
            players[17].realize();
            players[17].prefetch();
            stream.close();
            bgmPlayer = players[17];
        } catch (Exception e) {
        }
    }

    private static void loadSounds() {
        requestPause();
        DataInputStream in = null;
        try {
            in = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
            // Layout: a 4-byte count N, then N 4-byte offsets, then N-1 clips read back to back,
            // each as long as the difference between consecutive offsets. For offsets 0, 100 and
            // 250, clip 0 is 100 bytes and clip 1 is 150 bytes.
            byte[] header = new byte[4];
            in.readFully(header);
            int offsetCount = Game.readInt(header, 0);
            byte[] offset_raw = new byte[offsetCount * 4];
            in.readFully(offset_raw, 0, offset_raw.length);
            int count = offsetCount - 1;
            players = new Player[19];
            streams = new ByteArrayInputStream[19];
            for (int i = 0; i < count; i++) {
                int pos = Game.readInt(offset_raw, i * 4);
                int len = Game.readInt(offset_raw, ((i + 1) * 4)) - pos;
                byte[] buf_data = new byte[len];
                in.readFully(buf_data, 0, buf_data.length);
                String type = "audio/x-wav";
                // Indices 14-17 are MIDI
                if (i >= 14 && i < 18) {
                    type = "audio/midi";
                }
                ByteArrayInputStream stream = new ByteArrayInputStream(buf_data);
                streams[i] = stream;
                if (i == 13) {
                    players[13] = Manager.createPlayer(stream, type);
                    players[13].realize();
                    // Slot 18 gets its own stream over the same bytes, so that the two copies never
                    // share a read position and rebuilding either copy rewinds only its own.
                    streams[18] = new ByteArrayInputStream(buf_data);
                    players[18] = Manager.createPlayer(streams[18], type);
                    players[18].realize();
                } else {
                    players[i] = Manager.createPlayer(stream, type);
                    players[i].realize();
                }
                stream.close();
            }
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        try {
            loadBgmPlayer();
        } catch (Exception e) {
        }
        // getDuration reports microseconds, so dividing by 1000 gives ms, and TIME_UNKNOWN (-1)
        // becomes 0. If slot 13 is missing, this line throws out of loadSounds with the state
        // still at 3, and run clears it on the next tick.
        durationMs = players[13].getDuration() / 1000L;
        playing = false;
        // With 90, each copy plays for 90% of the clip before the other starts, so the two overlap
        // for the last tenth.
        loopSharePercent = 90;
        restoreState();
    }

    /**
     * Rebuilds a slot after a failed start. It closes currentPlayer, which playPending has just
     * set to this slot's player, and rewinds the slot's stream. It then creates and starts a new
     * player with at least one loop. Only realize is called, because start prefetches by itself. A
     * failure leaves the slot null.
     */
    private static void restartPlayer(int index, int loopCount) {
        if (players == null || players[index] == null) {
            return;
        }
        currentPlayer.close();
        currentPlayer = null;
        players[index] = null;
        streams[index].reset();
        try {
            Thread.sleep(20L);
            String type = "audio/x-wav";
            // Indices 14-17 are MIDI
            if (index >= 14 && index < 18) {
                type = "audio/midi";
            }
            players[index] = Manager.createPlayer(streams[index], type);
            currentPlayer = players[index];
            currentPlayer.realize();
            if (loopCount < 1) {
                loopCount = 1;
            }
            currentPlayer.setLoopCount(loopCount);
            currentPlayer.start();
            lastPlayTime = System.currentTimeMillis();
        } catch (Exception e) {
        }
    }

    private static void requestState(int s) {
        // While the state is 3, every code but 0 is ignored, so a request arriving during work is
        // lost rather than queued.
        if (isPaused() && s != 0) {
            return;
        }
        state = s;
        pendingState = -1;
    }

    private static boolean isPaused() {
        return state == 3;
    }

    private static void requestPause() {
        requestCount++;
        requestState(3);
    }

    /**
     * Counts the release, then returns the state to 0, which requestState always accepts. It
     * re-applies the saved pendingState only when that code is neither -1 nor 3.
     */
    private static void restoreState() {
        releaseCount++;
        int prev = pendingState;
        requestState(0);
        if (prev != -1 && prev != 3) {
            requestState(prev);
        }
    }

    /**
     * Slot 13 belongs to PlaybackThread and is refused, and slot 17 only raises bgmPending. Any
     * other slot overwrites the stored request, so of several requests made before the next tick
     * only the last one plays.
     */
    public static void requestSound(int index, int loopCount, String extra) {
        if (players[index] == null) {
            return;
        }
        if (index == 13) {
            return;
        }
        if (index == 17) {
            bgmPending = true;
            requestState(1);
            return;
        }
        pendingIndex = index;
        pendingLoopCount = loopCount;
        requestState(1);
    }

    public static void requestStop() {
        stopPending = true;
        requestState(2);
    }

    /** Sets state 2 so the worker silences the current sound. */
    public static void requestIdle() {
        requestState(2);
    }

    public static void requestReload(int index, int loopCount) {
        // state = reload (4); loadSounds() will handle it
        requestState(4);
    }

    public static boolean isPlayerStarted(int index) {
        return players[index] != null && players[index].getState() == Player.STARTED;
    }

    /**
     * A background that is already running is left alone. Otherwise it is rewound and played once.
     * On any failure it is closed and reloaded from /m5, but it is not started until the next
     * request.
     */
    private static void playBgm() {
        try {
            if (bgmPlayer == null) {
                return;
            }
            if (bgmPlayer.getState() == Player.STARTED) {
                return;
            }
            if (bgmPlayer.getState() == Player.UNREALIZED) {
                bgmPlayer.realize();
            }
            if (bgmPlayer.getState() == Player.REALIZED) {
                bgmPlayer.prefetch();
            }
            bgmPlayer.setLoopCount(1);
            bgmPlayer.setMediaTime(0L);
            bgmPlayer.start();
        } catch (Exception e) {
            bgmPlayer.close();
            players[17] = null;
            loadBgmPlayer();
        }
    }

    private static void playPending() {
        int idx = pendingIndex;

        if (idx < 0) {
            return;
        }
        if (idx == 17) {
            pendingIndex = -1;
            bgmPending = true;
            return;
        }
        // A request within minIntervalMs of the last start plays nothing. Its index stays stored
        // until the next requestSound replaces it.
        if (System.currentTimeMillis() - lastPlayTime < minIntervalMs) {
            return;
        }
        if (currentPlayer != null) {
            if (currentPlayer.getState() == Player.STARTED) {
                if (idx == currentIndex) {
                    return;
                }
                // Equal or higher numbers do not interrupt. With slot 2 (3) playing, slot 0 (4) is
                // ignored, while slot 2 requested over slot 4 (6) stops slot 4. Slots 8 to 10 may
                // still interrupt effects in slots 0 to 7 or slot 14.
                if (currentIndex != -1) {
                    if (priorities[idx] >= priorities[currentIndex]) {
                        if (idx >= 8 && idx <= 10) {
                            if ((currentIndex < 0 || currentIndex > 7) && currentIndex != 14) {
                                return;
                            }
                            stopCurrent(false);
                        } else {
                            return;
                        }
                    } else {
                        stopCurrent(false);
                    }
                }
            } else if (idx != currentIndex) {
                stopCurrent(true);
            }
        }
        currentPlayer = players[idx];
        try {
            if (currentPlayer.getState() == Player.UNREALIZED) {
                currentPlayer.realize();
            }
            if (currentPlayer.getState() == Player.REALIZED) {
                currentPlayer.prefetch();
            }
            if (pendingLoopCount < 1) {
                pendingLoopCount = 1;
            }
            currentPlayer.setLoopCount(pendingLoopCount);
            if (idx == 17) {
                currentPlayer.setMediaTime(0L);
            }
            currentPlayer.start();
            lastPlayTime = System.currentTimeMillis();
        } catch (Exception e) {
            // The error text is kept per slot, and restartPlayer rebuilds and starts the slot.
            // currentIndex is still set to idx afterwards.
            playErrors[idx] = e.toString();
            restartPlayer(idx, pendingLoopCount);
        }
        currentIndex = idx;
        if (state == 1 && pendingIndex != idx) {
            return;
        }
        pendingIndex = -1;
        pendingLoopCount = 1;
    }

    /**
     * Slot 12 keeps playing unless force is set. stop and deallocate are tried separately, so a
     * failed stop still releases resources, and both errors are appended for the slot.
     * currentPlayer stays referenced while currentIndex becomes -1.
     */
    private static void stopCurrent(boolean force) {
        if (currentPlayer == null) {
            return;
        }
        if (currentIndex == 12 && !force) {
            return;
        }
        try {
            currentPlayer.stop();
        } catch (Exception e) {
            stopErrors[currentIndex] = "1 " + e;
        }
        try {
            currentPlayer.deallocate();
        } catch (Exception e) {
            stopErrors[currentIndex] = stopErrors[currentIndex] + " 2 " + e;
        }
        currentIndex = -1;
    }

    /**
     * Stops the background only if it is running and leaves it prefetched, so playBgm can rewind
     * it and start it again.
     */
    private static void stopBgm() {
        if (players == null) {
            return;
        }
        if (bgmPlayer == null) {
            return;
        }
        try {
            if (bgmPlayer.getState() == Player.STARTED) {
                bgmPlayer.stop();
            }
        } catch (Exception e) {
        }
    }

    private static void silence() {
        if (players == null) {
            return;
        }
        stopCurrent(false);
        Game.onSoundStopped();
    }
}
