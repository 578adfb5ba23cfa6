package com.codeglue.spongebob;

import app.game.MainCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** The MIDlet: opens the main canvas and hands the phone's events on to it. */
public final class SpongebobMidlet extends MIDlet {

    /** Whether the game is paused; the canvas loop halts while it is. */
    public boolean paused;
    /** Whether the main menu offers more games, set when the JAD names a page for them. */
    public boolean showMoreGames;
    /** The main canvas, created once. */
    private MainCanvas canvas;

    /**
     * Starts or resumes the game.
     * @throws MIDletStateChangeException  never
     */
    public void startApp() throws MIDletStateChangeException {
        if (canvas == null) {
            showMoreGames = getAppProperty("GameUrl-en") != null;
            canvas = new MainCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else if (paused) {
            canvas.onFocusChanged(true);
        }
        paused = false;
    }

    /** Pauses the game. */
    public void pauseApp() {
        if (!paused && canvas != null) {
            paused = true;
            canvas.onFocusChanged(false);
        }
    }

    /**
     * Ends the game.
     * @param unconditional  ignored, the game always ends
     */
    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            // The game no longer runs: nothing is left to pause.
            paused = true;
            canvas.stop();
        }
    }

    /** Ends the loop and the MIDlet. */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /** Called when painting stalled, as after an interruption the phone did not report. */
    public void onLongFrameGap() {
        canvas.onFocusChanged(false);
    }
}
