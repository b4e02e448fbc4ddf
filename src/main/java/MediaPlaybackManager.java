/*
 * Schedules Mobile Media API players in two slots: slot 0 plays a main track, optionally as a pair
 * whose second player takes over when the first ends, and slot 1 plays one queued sound. Public
 * requests store the wanted players in nextPlayers or queuedPlayers and try at once to release
 * whatever occupies the slot. tick() must be called repeatedly to retry releases that did not
 * complete, move requested players into their slots and start them. The per-slot flag arrays carry
 * this state between calls, and only tick() and getInstance() are synchronized.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MediaPlaybackManager {
    protected static final MediaPlaybackManager instance = new MediaPlaybackManager();
    /**
     * Index 0 is the main slot, index 1 the queued-sound slot.
     */
    protected Player[] players = new Player[2];
    /**
     * Requested main pair: index 0 is moved into slot 0 by tick, index 1 replaces it once it has
     * finished.
     */
    protected Player[] nextPlayers = new Player[2];
    /**
     * Index 0 is moved into player slot 1 by tick, which reads index i - 1 for slot i.
     */
    protected Player[] queuedPlayers = new Player[2];
    /**
     * True once tick has started the slot; for slot 0, true while the player is no longer STARTED
     * means playback ended.
     */
    protected boolean[] started;
    /**
     * Set before a release attempt and cleared only when the slot was emptied, so tick keeps
     * retrying until then.
     */
    protected boolean[] clearPending;
    protected boolean paused;
    /**
     * Index 0 asks for the main player to be released but kept in its slot so it can resume.
     */
    protected boolean[] stopPending = new boolean[2];
    protected boolean looping;
    /**
     * Set when stop() threw MediaException; later releases skip stop() and only check the state.
     */
    protected boolean[] stopFailed = new boolean[2];

    public static synchronized MediaPlaybackManager getInstance() {
        return instance;
    }

    protected MediaPlaybackManager() {
        started = new boolean[2];
        clearPending = new boolean[2];
    }

    public final void play(Player player) {
        startPair(player, null, true);
    }

    public final void startPair(Player player, Player player2, boolean loop) {
        if (this.nextPlayers[0] == player && this.nextPlayers[1] == player2) {
            return;
        }
        // Keeps a request for the player already in slot 0, with the same follow-up, from
        // restarting it at media time 0.
        if (this.players[0] == player && this.nextPlayers[1] == player2 && !this.clearPending[0]) {
            return;
        }
        resetMain();
        // Equivalent to !paused || loop: while paused a looping request is remembered, a one-shot
        // request is dropped but still clears the main slot.
        if (!this.paused || (this.paused && loop)) {
            this.nextPlayers[0] = player;
            this.nextPlayers[1] = player2;
            if (player2 == null) {
                // A loop count of -1 repeats indefinitely, so play(p) loops p forever.
                this.nextPlayers[0].setLoopCount(loop ? -1 : 1);
            } else {
                // startPair(intro, body, true) plays intro once, then loops body; with loop false
                // body also plays once.
                this.nextPlayers[0].setLoopCount(1);
                this.nextPlayers[1].setLoopCount(loop ? -1 : 1);
            }
        }
        // Recorded even when the request was dropped above, which changes how setPaused treats the
        // main slot.
        this.looping = loop;
    }

    private void resetMain() {
        // Both entries of nextPlayers are dropped, including a pending follow-up.
        this.clearPending[0] = true;
        for (int i = 0; i < 2; i++) {
            this.nextPlayers[i] = null;
        }
        this.stopPending[0] = false;
        clearSlot(0);
    }

    public final void queue(Player player) {
        queueSlot(0, player);
    }

    private void queueSlot(int i, Player player) {
        cancelSlot(i);
        // Sounds queued while paused are discarded, not deferred.
        if (!this.paused) {
            this.queuedPlayers[i] = player;
        }
    }

    /**
     * Queue index i maps to player slot 1 + i.
     */
    private void cancelSlot(int i) {
        this.clearPending[1 + i] = true;
        this.queuedPlayers[i] = null;
        clearSlot(1 + i);
    }

    public final void stopAll() {
        resetMain();
        for (int i = 0; i < 1; i++) {
            cancelSlot(i);
        }
    }

    /**
     * Returns true when the slot is empty or its player reached REALIZED or UNREALIZED, resetting
     * started and stopFailed; any other outcome returns false so the caller retries later.
     */
    private boolean releaseSlot(int i) {
        int state;
        if (this.players[i] != null) {
            if (!this.stopFailed[i]) {
                try {
                    this.players[i].stop();
                } catch (MediaException e) {
                    this.stopFailed[i] = true;
                } catch (Throwable th) {
                    // Leaves stopFailed unset, so stop() is tried again on the next attempt.
                    return false;
                }
            }
            // deallocate() drops a PREFETCHED player back to REALIZED; the slot counts as freed
            // only once the player is REALIZED or UNREALIZED.
            if ((state = this.players[i].getState()) == Player.PREFETCHED) {
                try {
                    this.players[i].deallocate();
                    int state2 = this.players[i].getState();
                    if (state2 != Player.REALIZED && state2 != Player.UNREALIZED) {
                        return false;
                    }
                    this.stopFailed[i] = false;
                    this.started[i] = false;
                    return true;
                } catch (Throwable th2) {
                    return false;
                }
            }
            if (state == Player.REALIZED || state == Player.UNREALIZED) {
                this.stopFailed[i] = false;
                this.started[i] = false;
                return true;
            }
            return false;
        }
        this.stopFailed[i] = false;
        this.started[i] = false;
        return true;
    }

    /**
     * Empties the slot on success, whereas finishPending keeps the released player for a later
     * restart.
     */
    private void clearSlot(int i) {
        if (releaseSlot(i)) {
            this.players[i] = null;
            this.clearPending[i] = false;
        }
    }

    private void finishPending(int i) {
        if (releaseSlot(i)) {
            this.stopPending[i] = false;
        }
    }

    public final void setPaused(boolean p) {
        this.paused = p;
        if (this.paused) {
            for (int i = 0; i < 1; i++) {
                cancelSlot(i);
            }
            // A non-looping main track is discarded on pause and does not resume.
            if (!this.looping) {
                resetMain();
                return;
            }
            // A looping main track is released but kept in players[0].
            for (int i2 = 0; i2 < 1; i2++) {
                if (!this.clearPending[i2]) {
                    this.stopPending[i2] = true;
                    finishPending(i2);
                }
            }
            return;
        }
        for (int i3 = 0; i3 < 1; i3++) {
            this.stopPending[i3] = false;
        }
        // Makes tick treat the main player as ended: a single looping player restarts from media
        // time 0, a pair advances to its follow-up.
        this.started[0] = true;
    }

    /* Advances pending releases and starts the main and queued players. */
    public final synchronized void tick() {
        // Nothing new enters slot 0 until its clear or pause release has succeeded.
        if (this.clearPending[0]) {
            clearSlot(0);
        } else if (this.stopPending[0]) {
            finishPending(0);
        }
        if (!this.clearPending[0] && !this.stopPending[0]) {
            if (this.nextPlayers[0] != null) {
                this.players[0] = this.nextPlayers[0];
                this.nextPlayers[0] = null;
            }
            int state;
            // Only UNREALIZED, REALIZED or PREFETCHED players are handled here; a STARTED or CLOSED
            // player is left alone.
            if (this.players[0] != null && ((state = this.players[0].getState()) == Player.UNREALIZED
                    || state == Player.REALIZED || state == Player.PREFETCHED)) {
                // Any failure is swallowed and started stays false, so the next tick retries from
                // realize().
                try {
                    if (this.started[0]) {
                        // Ended looping single player: restarted below from media time 0.
                        if (this.nextPlayers[1] == null && this.looping) {
                            this.players[0].setLoopCount(-1);
                            this.started[0] = false;
                        } else if (releaseSlot(0)) {
                            // switch over to the follow-up player of the pair
                            this.players[0] = this.nextPlayers[1];
                            this.nextPlayers[1] = null;
                        }
                    }
                    // Also reached right after the switch to the follow-up, whose started flag is
                    // false, so it starts in the same tick.
                    if (this.players[0] != null && !this.started[0] && !this.paused) {
                        this.players[0].realize();
                        this.players[0].prefetch();
                        this.players[0].setMediaTime(0L);
                        this.players[0].start();
                        this.started[0] = true;
                    }
                } catch (Throwable th) {
                }
            }
        }
        for (int i = 1; i < 2; i++) {
            if (this.clearPending[i]) {
                clearSlot(i);
            }
            if (!this.clearPending[i]) {
                if (this.queuedPlayers[i - 1] != null) {
                    this.players[i] = this.queuedPlayers[i - 1];
                    this.queuedPlayers[i - 1] = null;
                }
                // A queued player is started once; it is not restarted after finishing until its
                // slot is cancelled.
                if (this.players[i] != null && !this.started[i]) {
                    try {
                        if (!this.paused) {
                            this.players[i].realize();
                            this.players[i].prefetch();
                            this.players[i].setMediaTime(0L);
                            this.players[i].start();
                            this.started[i] = true;
                        }
                    } catch (Throwable th) {
                    }
                }
            }
        }
    }

    /**
     * Returns null instead of throwing when creation fails for any reason, including a bad offset
     * or length.
     */
    private static Player createPlayerFromRange(byte[] audioData, int offset, int length, String mimeType) {
        Player player;
        InputStream mediaStream = null;
        try {
            try {
                mediaStream = new ByteArrayInputStream(audioData, offset, length);
                player = Manager.createPlayer(mediaStream, mimeType);
            } finally {
                if (mediaStream != null) {
                    // ByteArrayInputStream.close() has no effect, so the created player can still
                    // read the buffer.
                    mediaStream.close();
                }
            }
        } catch (Throwable th) {
            player = null;
        }
        return player;
    }

    public final Player createPlayer(byte[] audioData, String mimeType) {
        // A null audioData throws NullPointerException here, outside the helper's catch.
        return createPlayerFromRange(audioData, 0, audioData.length, mimeType);
    }
}
