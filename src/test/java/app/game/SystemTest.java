/*
 * Checks the menu music through the sound object's player, that sound off is saved and still off
 * after a restart, and that hideNotify and showNotify pause and resume the loop. The phone is
 * stopped after each test.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** Sound, saved settings and interruptions. */
public class SystemTest {
    @After
    public void end() {
        Phone.stop();
    }

    private static Player player(MainCanvas canvas) {
        return (Player) Phone.field(canvas.sound, "player");
    }

    @Test
    public void theMenuTrackPlaysInTheMenusAndSoundOffStopsItForGood() {
        MainCanvas canvas = Phone.startToMainMenu();
        assertEquals(MainCanvas.ACTION_SELECT, canvas.sound.currentTrack);
        assertEquals(Player.STARTED, player(canvas).getState());
        // Player media time is in microseconds, so 38000000 is 38 seconds.
        long before = player(canvas).getMediaTime();
        Phone.sleep(600);
        long after = player(canvas).getMediaTime();
        assertTrue("media time moves: " + before + " -> " + after, after > before);
        assertTrue("inside the menu track", after < 38000000L);

        Phone.pick(3);
        Phone.waitFor(() -> Phone.menu() == 5, 3000);
        Phone.pick(0);
        Phone.waitFor(() -> !canvas.sound.soundOn, 3000);
        assertTrue(player(canvas).getState() != Player.STARTED);
        Phone.stop();

        // The kept record store restores sound off, and 500 ms later no track has started (-1).
        MainCanvas restarted = Phone.startToMenu(false);
        assertFalse(restarted.sound.soundOn);
        Phone.sleep(500);
        assertEquals(-1, restarted.sound.currentTrack);
    }

    @Test
    public void hidingTheCanvasPausesTheLoopUntilItIsShownAgain() {
        MainCanvas canvas = Phone.startToMainMenu();
        // Hiding sets paused, and stateTime must then stay fixed for 300 ms.
        canvas.hideNotify();
        assertTrue(GameView.midlet.paused);
        int frozen = canvas.stateTime;
        Phone.sleep(300);
        assertEquals(frozen, canvas.stateTime);
        canvas.showNotify();
        assertFalse(GameView.midlet.paused);
        Phone.waitFor(() -> canvas.stateTime > frozen, 1000);
        // After resuming, the menu still takes keys: choice 0 opens state 20.
        Phone.choose(53);
        Phone.waitFor(() -> Phone.menu() == 20, 3000);
    }
}
