package app.game;

/** The sound settings and the player interface that the canvases use. */
public abstract class Config {
    /** Whether the phone plays no sound at all. */
    public static boolean noSound;
    /** Whether the player has been loaded. */
    public static boolean playerReady;
    /** The track being played, -1 for none. */
    public int currentTrack = -1;
    /** The sound on/off setting. */
    public boolean soundOn = true;

    /**
     * Switches the sound on or off; switching it off stops what plays.
     * @param on  true for sound
     */
    public final void setSoundOn(boolean on) {
        this.soundOn = on;
        if (!on) {
            this.halt();
        }
    }

    /**
     * Plays a track once, as a sound effect.
     * @param track  the track
     */
    public final void playSound(int track) {
        this.play(track, 1);
    }

    public abstract void loadPlayer();

    public abstract void close();

    public abstract void play(int track, int loopCount);

    public abstract void halt();

    public abstract boolean isTrackPlaying(int track);

    public abstract void updatePlayback();
}
