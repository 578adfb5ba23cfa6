/*
 * Starts the MIDlet with an empty or a kept record store and watches canvas fields by reflection
 * through splash, loading, language choice and title screen. The phone is stopped after each test.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Starting the game, the language choice and the title screen. */
public class StartTest {
    @After
    public void end() {
        Phone.stop();
    }

    @Test
    public void startShowsTheSplashesAndTheLoadingBarThenTheLanguageChoice() {
        // With the record store deleted, the language list must follow loading.
        MainCanvas canvas = Phone.startNew();
        Phone.waitFor(() -> canvas.currentState == 0, 3000);
        // Index 2 is the third splash; its background image is set by then.
        Phone.waitFor(() -> ((Integer) Phone.field(canvas, "splashIndex")).intValue() == 2, 10000);
        assertNotNull("the third splash shows /s0.png", Phone.field(canvas, "backgroundImage"));
        Phone.waitFor(() -> canvas.currentState == 1, 10000);
        Phone.waitFor(() -> canvas.currentState == 2, 10000);
        // Loading ends at step 27 when the state becomes 2.
        assertEquals(27, ((Integer) Phone.field(canvas, "loadStep")).intValue());
        assertEquals(26, Phone.menu());
        Phone.ready();
        assertEquals(5, Phone.lines().size);
        assertEquals("Español", Phone.lines().get(4));
    }

    @Test
    public void theChosenLanguageIsUsedAndKept() {
        Phone.startToMenu(true);
        // The second language makes Strings give "Histoire" for id 71.
        Phone.pick(1);
        Phone.waitFor(() -> Phone.menu() == 0, 3000);
        assertEquals("Histoire", Strings.get(71));
        Phone.choose(-6);
        Phone.waitFor(() -> Phone.menu() == 1, 3000);
        assertEquals("Histoire", Phone.lines().get(0));

        Phone.stop();
        // Resetting the in-memory language proves that the later "Histoire" is read back from the
        // record store.
        Strings.setLanguage("en");
        Phone.startToMenu(false);
        assertEquals("a started game opens on the title screen", 0, Phone.menu());
        assertEquals("Histoire", Strings.get(71));
    }

    @Test
    public void titlePiecesSlideInAndTheSoftKeysOpenTheMenuOrAskToQuit() {
        MainCanvas canvas = Phone.startToMenu(true);
        Phone.choose(53);
        Phone.waitFor(() -> Phone.menu() == 0, 3000);
        int logoTarget = ((Integer) Phone.field(canvas, "LOGO_TARGET_Y")).intValue();
        assertTrue("the logo starts above the screen", ((Integer) Phone.field(canvas, "logoY")).intValue() < 0);
        // The four pieces must reach their targets exactly, while the logo need only come within 8
        // << 10 = 8192 of its target.
        Phone.waitFor(() -> Phone.field(canvas, "mcY").equals(Phone.field(canvas, "MC_TARGET_Y"))
            && Phone.field(canvas, "mpX").equals(Phone.field(canvas, "MP_TARGET_X"))
            && Phone.field(canvas, "msX").equals(Phone.field(canvas, "MS_TARGET_X"))
            && Phone.field(canvas, "mgpY").equals(Phone.field(canvas, "MGP_TARGET_Y"))
            && ((Integer) Phone.field(canvas, "logoY")).intValue() > logoTarget - (8 << 10), 10000);

        Phone.choose(-6);
        Phone.waitFor(() -> Phone.menu() == 1, 3000);
        // -7 from the main menu returns to the title; -7 on the title opens the quit question
        // (state 8), and 53 there takes the preselected choice and returns to the title.
        Phone.choose(-7);
        Phone.waitFor(() -> Phone.menu() == 0, 3000);
        Phone.choose(-7);
        Phone.waitFor(() -> Phone.menu() == 8, 3000);
        Phone.choose(53);
        Phone.waitFor(() -> Phone.menu() == 0, 3000);
    }
}
