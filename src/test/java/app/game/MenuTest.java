/*
 * Drives the main menu and the pages it opens by key presses through Phone, reads the menu box's
 * lines and the canvas's state number by reflection, and checks both after each step. Each test
 * starts a new MIDlet with an empty record store on the main menu. Each key step waits for the
 * expected state before the next read, so assertions never see a menu that is still changing. The
 * @After method ends the MIDlet, so no test sees a canvas left running by another.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The main menu and the pages and settings it opens. */
public class MenuTest {
    /**
     * Without this the next Phone.start would still find the old MIDlet's loop running.
     */
    @After
    public void end() {
        Phone.stop();
    }

    /**
     * Every line gets a trailing newline, so a three-item box gives "A\nB\nC\n" and an empty box
     * gives an empty string; the expected strings below end in '\n' for this reason.
     */
    private static String text() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Phone.lines().size; i++) {
            text.append(Phone.lines().get(i)).append('\n');
        }
        return text.toString();
    }

    /**
     * Waits up to three seconds for the given state; a timeout throws AssertionError from
     * Phone.waitFor.
     */
    private static void back(int menu) {
        Phone.choose(-7);
        Phone.waitFor(() -> Phone.menu() == menu, 3000);
    }

    /**
     * Phone.pick presses 56 (KEY_NUM8) until the selection equals the choice, then 53 (KEY_NUM5)
     * to take it, so this fails if the choice never comes up or the wrong menu opens.
     */
    private static void pick(int choice, int menu) {
        Phone.pick(choice);
        Phone.waitFor(() -> Phone.menu() == menu, 3000);
    }

    @Test
    public void mainMenuListsItsItemsAndTheLevelsStayLockedAtFirst() {
        Phone.startToMainMenu();
        assertEquals("Story\nLevels\nHigh scores\nOptions\nGet More Games\nHelp\nAbout\nExit\n", text());
        // With nothing saved, Levels opens a text page (state 10) instead of a list of levels.
        pick(1, 10);
        assertTrue(text().startsWith("Finish the story"));
        back(1);
    }

    @Test
    public void highScoresAndLevelSelectionAreReadFromTheRecordStore() {
        MainCanvas canvas = Phone.startToMainMenu();
        // The field read returns the canvas's own array, so these writes change its scores and
        // saveGame stores them before the MIDlet ends.
        int[] scores = (int[]) Phone.field(canvas, "highScores");
        for (int i = 0; i < scores.length; i++) {
            scores[i] = 100 * (i + 1);
        }
        canvas.saveGame();
        Phone.stop();

        // Keeping the record store makes the game open on the title screen, so -6 is needed to
        // reach the main menu.
        Phone.startToMenu(false);
        Phone.choose(-6);
        Phone.waitFor(() -> Phone.menu() == 1, 3000);
        pick(2, 4);
        pick(0, 18);
        // 600 is the value written to index 5 (100 × 6); the list below shows indices 0 to 4 as
        // 100 to 500.
        assertEquals("600\n", text());
        back(4);
        pick(1, 19);
        assertEquals("Spiral Hop\n100\nRope Swing\n200\nHand Toss\n300\nBurger Builder\n400\nBlock Bash\n500\n", text());
    }

    @Test
    public void optionsSwitchSoundResetScoresAndChangeLanguage() {
        MainCanvas canvas = Phone.startToMainMenu();
        pick(3, 5);
        assertEquals("Sound: on\nReset scores\nLanguage\n", text());
        // Sound is switched in place: the state stays 5 and only the first line changes.
        pick(0, 5);
        assertFalse(canvas.sound.soundOn);
        assertEquals("Sound: off\nReset scores\nLanguage\n", text());

        ((int[]) Phone.field(canvas, "highScores"))[5] = 1234;
        // Index 5 now holds a marker, so the cancel and the reset below can each be seen.
        pick(1, 25);
        assertTrue(text().startsWith("This will delete"));
        Phone.choose(-6);
        Phone.waitFor(() -> Phone.menu() == 24, 3000);
        // After the warning page is accepted, the yes/no box opens with choice 1 selected.
        assertEquals("No is preselected", 1, ((MenuPanel) Phone.field(canvas, "menuPanel")).getSelection());
        Phone.choose(53);
        Phone.waitFor(() -> Phone.menu() == 5, 3000);
        assertEquals(1234, ((int[]) Phone.field(canvas, "highScores"))[5]);
        pick(1, 25);
        Phone.choose(-6);
        Phone.waitFor(() -> Phone.menu() == 24, 3000);
        // 50 (KEY_NUM2) moves up to choice 0 before 53 takes it, and the reset zeroes the marker.
        Phone.choose(50);
        Phone.choose(53);
        Phone.waitFor(() -> Phone.menu() == 5, 3000);
        assertEquals(0, ((int[]) Phone.field(canvas, "highScores"))[5]);

        // Choice 3 of the language list returns to options with their lines in German, the sound
        // still off.
        pick(2, 26);
        pick(3, 5);
        assertEquals("Ton: aus\nPunkte löschen\nSprache\n", text());
    }

    @Test
    public void helpAndAboutShowTheirPagesAndTheJadsNameVersionAndVendor() {
        Phone.startToMainMenu();
        pick(5, 6);
        assertEquals("Goal\nControls\nScoring\n", text());
        pick(0, 11);
        assertTrue(text().startsWith("Play the levels"));
        back(6);
        pick(1, 12);
        assertTrue(text().startsWith("Move with 2, 4, 6 and 8"));
        back(6);
        pick(2, 13);
        assertTrue(text().startsWith("You earn a time bonus"));
        back(6);
        // Two backs are needed: one from a help page to the help menu, one from there to the main
        // menu.
        back(1);
        pick(6, 7);
        assertEquals("The game\nLegal\nCredits\nVersion\n", text());
        pick(0, 14);
        back(7);
        pick(1, 15);
        back(7);
        pick(2, 16);
        back(7);
        pick(3, 17);
        // The version page shows three lines matched against the JAD that Phone.start loads.
        assertEquals("SpongeBob\nVersion 1.0.0\nCodeglue\n", text());
    }

    @Test
    public void moreGamesAsksThePhoneToOpenTheJadsPageForTheLanguage() {
        List<String> messages = new ArrayList<String>();
        // Every message text the emulator reports is collected; the test passes once one names the
        // English page.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        Phone.startToMainMenu();
        pick(4, 1);
        Phone.waitFor(() -> messages.toString().contains("http://localhost:8080/games/en.html"), 3000);
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() {
        MainCanvas canvas = Phone.startToMainMenu();
        // Taking the preselected choice of the exit question returns to the main menu.
        pick(7, 9);
        Phone.choose(53);
        Phone.waitFor(() -> Phone.menu() == 1, 3000);
        pick(7, 9);
        // Moving up with 50 before taking the choice ends the MIDlet: its thread is cleared, it is
        // destroyed and currentState becomes -1.
        Phone.choose(50);
        Phone.choose(53);
        Phone.waitFor(() -> Phone.field(canvas, "thread") == null && Phone.destroyed(), 3000);
        assertEquals(-1, canvas.currentState);
    }
}
