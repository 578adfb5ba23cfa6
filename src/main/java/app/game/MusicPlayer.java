/*
 * Plays sections of one MIDI resource as numbered tracks, each a start and end media time from the
 * two tables. play seeks to a track's start and records its end and loop count. updatePlayback,
 * polled each frame by the game loop, then replays, stops or closes the player once media time
 * passes the end. The player is created on the first play, and nothing plays while soundOn is
 * false.
 */
package app.game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer extends Config {
    /**
     * Media times in microseconds, as Player.setMediaTime takes them; each startTimes index pairs
     * with the same endTimes index, so track 0 runs from 0 to 38 s.
     */
    private long[] startTimes = new long[]{0L, 39500000L, 44300000L, 49500000L, 54500000L, 59500000L, 64500000L, 69500000L, 74500000L, 79500000L, 87500000L, 94000000L, 99100000L, 104000000L, 109000000L, 114000000L};
    private long[] endTimes = new long[]{38000000L, 42000000L, 47000000L, 54000000L, 56500000L, 60000000L, 65500000L, 71000000L, 76000000L, 80200000L, 90000000L, 95000000L, 100200000L, 105600000L, 110000000L, 116599000L};
    private Player player;
    private long endTime = 0L;
    private int loops = 0;
    public long muteUntil = 0L;

    /**
     * Each step is tried on its own so one failure does not skip the later ones; playerReady is
     * set either way.
     */
    public final synchronized void loadPlayer() {
        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/sounds.mid"), "audio/midi");
        } catch (Exception e) {
        }

        try {
            this.player.realize();
        } catch (Exception e) {
        }

        try {
            this.player.prefetch();
        } catch (Exception e) {
        }

        playerReady = true;
    }

    private synchronized void releasePlayer() {
        this.stopPlayback();

        try {
            this.player.deallocate();
        } catch (Exception e) {
        }

    }

    public final synchronized void close() {
        this.releasePlayer();

        try {
            this.player.close();
        } catch (Exception e) {
        }

        this.player = null;
        playerReady = false;
    }

    /**
     * Example: play(3, 2) seeks to 49.5 s and ends at 54 s. The first pass of the end replays and
     * leaves loops at 1, and the second stops, so the section sounds twice.
     */
    public final void play(int track, int loopCount) {
        if (soundOn && track >= 0 && track < this.startTimes.length) {
            if (this.player == null) {
                this.loadPlayer();
            }

            try {
                this.loops = loopCount;
                this.player.setMediaTime(this.startTimes[track]);
                // Starting only when stopped lets a new track cut in by seeking alone.
                if (this.player.getState() != Player.STARTED) {
                    this.player.start();
                }

                this.endTime = this.endTimes[track];
                this.currentTrack = track;
            } catch (Exception e) {
            }

        }
    }

    private synchronized void stopPlayback() {
        if (this.player != null) {
            try {
                this.player.stop();
                this.player.setMediaTime(0L);
            } catch (Exception e) {
            }
        }

        this.currentTrack = -1;
    }

    public final void halt() {
        this.stopPlayback();
    }

    /**
     * Also reports true for 2 s after a negative loop count closed the player, through muteUntil.
     */
    public final boolean isTrackPlaying(int track) {
        long mediaTime;
        if (this.player != null && this.player.getState() == Player.STARTED && (mediaTime = this.player.getMediaTime()) > this.startTimes[track] && mediaTime < this.endTimes[track]) {
            return true;
        } else {
            return System.currentTimeMillis() < this.muteUntil;
        }
    }

    public final void updatePlayback() {
        // Loops above 1 seek back and count down. A negative count closes the player and sets a 2
        // s mute window. A count of 0 or 1 stops playback.
        if (this.player != null && this.currentTrack >= 0 && this.player.getState() == Player.STARTED && this.player.getMediaTime() > this.endTime) {
            try {
                if (this.loops > 1) {
                    this.player.setMediaTime(this.startTimes[this.currentTrack]);
                    --this.loops;
                } else if (this.loops < 0) {
                    this.close();
                    this.muteUntil = System.currentTimeMillis() + 2000L;

                    try {
                        // These sleeps stall the game loop for about 150 ms, since updatePlayback
                        // runs on it.
                        Thread.sleep(100L);
                        Thread.yield();
                        Thread.sleep(50L);
                        Thread.yield();
                    } catch (Exception e) {
                    }
                } else {
                    this.stopPlayback();
                }
            } catch (Exception e) {
            }

        }
    }
}
