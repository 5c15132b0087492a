/*
 * Keeps one clip sounding continuously by alternating two players over the same bytes, which are
 * slots 13 and 18 of SoundManager. Each pass starts the primary, waits loopDuration while polling
 * every 20 ms, starts the secondary, waits again, and then counts the pass in
 * SoundManager.loopsCompleted. The volatile running and paused flags are written from other
 * threads, through pause and shutdown and directly by SoundManager.startPlayback. A player that
 * fails to start is closed and rebuilt over its rewound stream. An exception escaping that rebuild
 * ends the thread.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class PlaybackThread extends Thread {
    public volatile boolean running;
    public volatile boolean paused;
    public SoundManager soundManager;
    
    public PlaybackThread(SoundManager soundMgr, int index) {
        this.soundManager = soundMgr;
        this.running = true;
        this.paused = false;
    }
    
    public final void run() {
        long startTime = 0L;
        // Each of the two copies plays for this share of the clip length before the other one starts
        long loopDuration = SoundManager.getLoopSharePercent() * SoundManager.getDurationMs() / 100L;
        // Both players are read once here and replaced only in the rebuild paths below.
        // loopDuration is also fixed for the life of the thread: with a 2000 ms clip and a share
        // of 90, it stays 1800 ms.
        Player currentPlayer = SoundManager.getPrimaryPlayer();
        Player nextPlayer = SoundManager.getSecondaryPlayer();
        
        try {
            while (running) {
                if (paused) {
                    Thread.yield();
                } else {
                    // The wait below is measured from here, so time spent realizing and
                    // prefetching counts toward the loop duration.
                    final long loopStartTime = Game.currentTime();
                    
                    try {
                        // The player is stepped up to the started state, and a player that is
                        // already started is left alone.
                        if (currentPlayer.getState() != Player.STARTED) {
                            if (currentPlayer.getState() == Player.UNREALIZED) {
                                currentPlayer.realize();
                            }
                            if (currentPlayer.getState() == Player.REALIZED) {
                                currentPlayer.prefetch();
                            }
                            currentPlayer.start();
                        }
                        SoundManager.lastPlayTime = Game.currentTime();
                    } catch (Exception e) {
                        // Rebuild: close the failed player, clear its slot, rewind the stream to
                        // its start, pause 20 ms, then create a fresh WAV player over the same
                        // stream. A failure inside this block is not caught here and ends the
                        // thread through the outer handler.
                        currentPlayer.close();
                        SoundManager.players[13] = null;
                        SoundManager.streams[13].reset();
                        Thread.sleep(20L);
                        SoundManager.players[13] = Manager.createPlayer(SoundManager.streams[13], "audio/x-wav");
                        // The player is re-read through the getter so the local refers to the new
                        // player, not the closed one.
                        currentPlayer = SoundManager.getPrimaryPlayer();
                        if (currentPlayer.getState() == Player.UNREALIZED) {
                            currentPlayer.realize();
                        }
                        if (currentPlayer.getState() == Player.REALIZED) {
                            currentPlayer.prefetch();
                        }
                        currentPlayer.setLoopCount(1);
                        currentPlayer.start();
                    }
                    
                    // A shutdown during the start returns at once instead of waiting out the loop
                    // duration.
                    if (!running) {
                        return;
                    }
                    
                    long loopEndTime = Game.currentTime();
                    
                    // Wait for loop duration
                    while (true) {
                        // This wait does not look at running or paused, so a shutdown or pause
                        // takes effect only after up to loopDuration ms. A duration of 0 exits at
                        // once.
                        if (loopEndTime - loopStartTime >= loopDuration) {
                            break;
                        }
                        Thread.sleep(20L);
                        loopEndTime = Game.currentTime();
                    }
                    
                    // Pausing during the first half skips the second copy, and that pass is not
                    // counted.
                    if (paused) {
                        Thread.yield();
                    } else {
                        if (!running) {
                            return;
                        }
                        
                        long nextLoopStart = Game.currentTime();
                        
                        try {
                            if (nextPlayer.getState() != Player.STARTED) {
                                if (nextPlayer.getState() == Player.UNREALIZED) {
                                    nextPlayer.realize();
                                }
                                if (nextPlayer.getState() == Player.REALIZED) {
                                    nextPlayer.prefetch();
                                }
                                nextPlayer.start();
                            }
                            SoundManager.lastPlayTime = Game.currentTime();
                        } catch (Exception e) {
                            nextPlayer.close();
                            SoundManager.players[18] = null;
                            SoundManager.streams[18].reset();
                            Thread.sleep(20L);
                            SoundManager.players[18] = Manager.createPlayer(SoundManager.streams[18], "audio/x-wav");
                            nextPlayer = SoundManager.getSecondaryPlayer();
                            if (nextPlayer.getState() == Player.UNREALIZED) {
                                nextPlayer.realize();
                            }
                            if (nextPlayer.getState() == Player.REALIZED) {
                                nextPlayer.prefetch();
                            }
                            nextPlayer.setLoopCount(1);
                            nextPlayer.start();
                        }
                        
                        if (!running) {
                            return;
                        }
                        
                        loopEndTime = Game.currentTime();
                        
                        // Wait for next loop duration
                        while (true) {
                            if (loopEndTime - nextLoopStart >= loopDuration) {
                                break;
                            }
                            Thread.sleep(20L);
                            loopEndTime = Game.currentTime();
                        }
                        
                        // Reached only when both halves ran unpaused, so the counter counts full
                        // primary-then-secondary passes, starting from -1.
                        SoundManager.loopsCompleted++;
                    }
                }
            }
        } catch (Exception e) {
            // The value -10 marks that the thread ended through an exception, including an
            // interrupted sleep.
            SoundManager.loopsCompleted = -10;
        }
    }
    
    /**
     * Only sets the flag. A player already started keeps sounding, which is why
     * SoundManager.pausePlayback also mutes both copies.
     */
    public final void pause() {
        this.paused = true;
    }
    
    /**
     * The thread exits at its next check of running, which can come only after a wait of up to
     * loopDuration ms.
     */
    public final void shutdown() {
        this.running = false;
    }
}
