/*
 * Drives the sound system through a full Game lifecycle: each test starts the MIDlet, waits for
 * the worker to load all nineteen players, then makes SoundManager's public requests and reads the
 * results back from player states, media times and volume levels. The setup resets SoundManager's
 * static fields by hand and turns the effect throttle off. The teardown destroys the game and
 * joins both worker threads. Requests are handled asynchronously, so every check follows a poll:
 * await retries a condition for up to ten seconds, and play waits for the worker's state to return
 * to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the sound system as the game does: a Game started as a MIDlet, then SoundManager's public
 * calls, read back through the players.
 */
public class SoundManagerTest {
    private Game game;

    @Before
    public void startGame() {
        // SoundManager's fields are static: clear what an earlier test left behind.
        SoundManager.state = 0;
        SoundManager.currentPlayer = null;
        SoundManager.currentIndex = -1;
        SoundManager.bgmPlayer = null;
        SoundManager.bgmPending = false;
        SoundManager.stopPending = false;
        SoundManager.lastPlayTime = 0L;
        SoundManager.lastRequestTime = 0L;
        // -1 means no pair of loop copies has completed yet; the loop test waits for it to reach 0
        // or more.
        SoundManager.loopsCompleted = -1;
        // One slot per player index, 0 to 18, so a failure recorded in an earlier test cannot
        // satisfy a later assertion.
        SoundManager.playErrors = new String[19];
        // Effects follow each other faster here than the game's 100 ms.
        SoundManager.minIntervalMs = 0;
        Game.soundOff = false;
        game = new Game();
        game.startApp();
        // startApp asks for a reload from a worker thread, so the test must wait until the bank
        // and the music player exist and the worker is idle again.
        await("sounds loaded", () -> SoundManager.players != null && SoundManager.bgmPlayer != null && SoundManager.state == 0);
    }

    @After
    public void destroyGame() throws Exception {
        // The loop thread is read before teardown, and each join waits at most 10 s, so a thread
        // that never ends makes the test slow rather than hung.
        PlaybackThread loop = game.soundManager.playbackThread;
        game.destroyApp(true);
        game.soundManager.join(10000);
        if (loop != null) {
            loop.join(10000);
        }
    }

    private static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
            }
        }
        // The condition is checked once more after the deadline, so a timeout fails with the
        // message what instead of returning silently.
        assertTrue(what, condition.getAsBoolean());
    }

    /** Waits until the worker has carried out the last request. */
    private static void awaitIdle() {
        await("worker idle", () -> SoundManager.state == 0);
    }

    private static void play(int index) {
        // Waiting for state 0 after each request means every assertion that follows play sees the
        // worker's decision on that request.
        SoundManager.requestSound(index, 1, null);
        awaitIdle();
    }

    private static int state(int index) {
        return SoundManager.players[index].getState();
    }

    private static int level(int index) {
        return ((VolumeControl) SoundManager.players[index].getControl("VolumeControl")).getLevel();
    }

    @Test
    public void startLoadsTheBankAndDestroyEmptiesIt() throws Exception {
        // Index 17 is skipped here because it is the music player, which is expected to be
        // PREFETCHED rather than REALIZED.
        for (int i = 0; i <= 18; i++) {
            if (i != 17) {
                assertEquals("player " + i, Player.REALIZED, state(i));
            }
        }
        assertTrue(SoundManager.players[17] == SoundManager.bgmPlayer);
        assertEquals(Player.PREFETCHED, SoundManager.bgmPlayer.getState());
        assertEquals(3000000L, SoundManager.bgmPlayer.getDuration());
        assertEquals(1000L, SoundManager.getDurationMs());
        assertEquals(0, SoundManager.state);

        // Destroying the game should empty every slot of the bank and then let the worker thread
        // end within the 10 s join.
        game.destroyApp(true);
        for (int i = 0; i <= 18; i++) {
            assertNull(SoundManager.players[i]);
        }
        game.soundManager.join(10000);
        assertFalse(game.soundManager.isAlive());
    }

    @Test
    public void requestedEffectPlaysForItsLength() {
        SoundManager.requestSound(5, 1, null);
        await("effect started", () -> state(5) == Player.STARTED);
        // The clock is read only after STARTED is seen, so the 1000 ms bound holds only if the
        // clip itself lasts longer than that polling delay.
        long started = System.currentTimeMillis();
        assertTrue(SoundManager.isPlayerStarted(5));
        await("effect ended", () -> state(5) == Player.PREFETCHED);
        assertTrue(System.currentTimeMillis() - started >= 1000L);
    }

    @Test
    public void priorityDecidesWhetherAnEffectInterrupts() {
        // Worked order: 0 is playing, 1 does not interrupt it (equal priority), 4 does not either,
        // but 2 stops 0 and starts.
        play(0);
        assertEquals(Player.STARTED, state(0));
        play(1);
        assertEquals("equal priority waits", Player.REALIZED, state(1));
        play(4);
        assertEquals("higher value waits", Player.REALIZED, state(4));
        assertEquals(Player.STARTED, state(0));
        play(2);
        assertEquals("lower value preempts", Player.STARTED, state(2));
        assertEquals(Player.REALIZED, state(0));
    }

    @Test
    public void effects8To10InterruptOnly0To7And14() {
        // 8 stops 14 and 11 then starts over 8, but 9 cannot stop 11, since 8 to 10 may interrupt
        // only 0 to 7 and 14.
        play(14);
        assertEquals(Player.STARTED, state(14));
        play(8);
        assertEquals(Player.STARTED, state(8));
        assertEquals(Player.REALIZED, state(14));
        play(11);
        assertEquals(Player.STARTED, state(11));
        play(9);
        assertEquals(Player.REALIZED, state(9));
        assertEquals(Player.STARTED, state(11));
    }

    @Test
    public void effect12IsStoppedByNeitherEffectsNorIdle() {
        // Effect 12 must stay STARTED after effect 0, effect 8 and an idle request, and the two
        // effects requested after it end REALIZED.
        play(12);
        assertEquals(Player.STARTED, state(12));
        play(0);
        play(8);
        SoundManager.requestIdle();
        awaitIdle();
        assertEquals(Player.STARTED, state(12));
        assertEquals(Player.REALIZED, state(0));
        assertEquals(Player.REALIZED, state(8));
    }

    @Test
    public void throttledAndLoopClipRequestsAreDropped() {
        play(4);
        // With a 60 s minimum gap, the request for 0 that comes right after 4 is dropped, so 4
        // keeps playing.
        SoundManager.minIntervalMs = 60000;
        play(0);
        assertEquals(Player.REALIZED, state(0));
        assertEquals(Player.STARTED, state(4));
        // 13 is one of the two loop copies, so requesting it directly is expected to be ignored.
        play(13);
        assertEquals(Player.REALIZED, state(13));
    }

    @Test
    public void failedPlayerIsRebuiltAndPlayed() {
        Player broken = SoundManager.players[3];
        // Closing the player makes its next use fail, and the worker is expected to replace it,
        // start the new one and record an error text in playErrors[3].
        broken.close();
        play(3);
        assertNotSame(broken, SoundManager.players[3]);
        assertEquals(Player.STARTED, state(3));
        assertNotNull(SoundManager.playErrors[3]);
    }

    @Test
    public void musicStartsFromTheBeginningAndStopsBeforeTheEffect() throws Exception {
        play(0);
        // Music is moved 2 s into its 3 s clip; after play(17) it must be below 1.5 s, so it was
        // restarted from the beginning.
        SoundManager.bgmPlayer.setMediaTime(2000000L);
        play(17);
        assertEquals(Player.STARTED, SoundManager.bgmPlayer.getState());
        assertTrue(SoundManager.bgmPlayer.getMediaTime() < 1500000L);
        assertEquals(Player.STARTED, state(0));

        // A stop request must halt the music before its end and leave effect 0 REALIZED.
        SoundManager.requestStop();
        awaitIdle();
        assertEquals(Player.PREFETCHED, SoundManager.bgmPlayer.getState());
        assertTrue(SoundManager.bgmPlayer.getMediaTime() < 3000000L);
        assertEquals(Player.REALIZED, state(0));
    }

    @Test
    public void loopAlternatesTwoPlayersUntilPausedAndReleased() throws Exception {
        SoundManager sounds = game.soundManager;
        // With sound off, startPlayback must neither create the loop thread nor report playing.
        Game.soundOff = true;
        sounds.startPlayback();
        assertNull(sounds.playbackThread);
        assertFalse(SoundManager.isPlaying());
        Game.soundOff = false;

        sounds.startPlayback();
        assertTrue(SoundManager.isPlaying());
        await("first copy started", () -> state(13) == Player.STARTED);
        long first = System.currentTimeMillis();
        // The two copies alternate, so the second is expected to start at least 500 ms after the
        // first.
        await("second copy started", () -> state(18) == Player.STARTED);
        assertTrue(System.currentTimeMillis() - first >= 500L);
        await("a pair completed", () -> SoundManager.loopsCompleted >= 0);
        assertEquals(100, level(13));
        assertEquals(100, level(18));

        // Pausing drops both copies' volume to 0 at once, and the copy already playing is allowed
        // to finish.
        sounds.pausePlayback();
        assertFalse(SoundManager.isPlaying());
        assertEquals(0, level(13));
        assertEquals(0, level(18));
        await("second copy ended", () -> state(18) != Player.STARTED);
        // The 1.5 s watch lasts longer than the 500 ms spacing seen between copies, so a loop that
        // kept running would start a copy within it.
        long end = System.currentTimeMillis() + 1500L;
        while (System.currentTimeMillis() < end) {
            assertTrue("no copy starts while paused", state(18) != Player.STARTED);
            Thread.sleep(10L);
        }
        sounds.startPlayback();
        assertTrue(SoundManager.isPlaying());
        assertEquals(100, level(13));
        assertEquals(100, level(18));

        PlaybackThread loop = sounds.playbackThread;
        // Release must empty the whole bank and let the loop thread end.
        sounds.release();
        for (int i = 0; i <= 18; i++) {
            assertNull(SoundManager.players[i]);
        }
        loop.join(10000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void suspendSilencesAllButEffect12() {
        game.soundManager.startPlayback();
        play(0);
        play(17);
        await("loop started", () -> state(13) == Player.STARTED);
        // pauseApp only sets the flag, so the effect, the music and the loop stopping are all
        // awaited.
        game.pauseApp();
        assertTrue(Game.suspended);
        await("effect stopped", () -> state(0) == Player.REALIZED);
        await("music stopped", () -> SoundManager.bgmPlayer.getState() == Player.PREFETCHED);
        assertTrue("stopped before its end", SoundManager.bgmPlayer.getMediaTime() < 3000000L);
        assertFalse(SoundManager.isPlaying());

        game.startApp();
        assertFalse(Game.suspended);
        // On the second suspend, the music stops early but effect 12 is expected to keep playing.
        play(12);
        play(17);
        game.pauseApp();
        await("music stopped", () -> SoundManager.bgmPlayer.getState() == Player.PREFETCHED);
        assertTrue("stopped before its end", SoundManager.bgmPlayer.getMediaTime() < 3000000L);
        assertEquals(Player.STARTED, state(12));
    }
}
