package app.game;

import com.codeglue.spongebob.SpongebobMidlet;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Runs the game in MicroEmulator's headless phone and plays it through its keys. */
final class Phone {
    static MainCanvas canvas;

    /** Starts the MIDlet from a JAD and waits for its canvas. */
    static MainCanvas start(String jadPath) {
        // Kept so the wait below takes only a MIDlet started by this call, not one left from an
        // earlier start.
        SpongebobMidlet previous = GameView.midlet;
        // "--rms file" keeps the record store in files, which forgetSettings deletes.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", jadPath,
            "com.codeglue.spongebob.SpongebobMidlet"});
        waitFor(() -> GameView.midlet != previous && shown() instanceof MainCanvas, 15000);
        canvas = (MainCanvas) shown();
        return canvas;
    }

    /** What the new MIDlet shows, or null while the phone is still starting it. */
    private static Object shown() {
        try {
            // getCurrent can throw while the MIDlet is still being set up; that counts as nothing
            // shown yet.
            return Display.getDisplay(GameView.midlet).getCurrent();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Starts the MIDlet on a phone with no saved settings. */
    static MainCanvas startNew() {
        forgetSettings();
        return start("target/game.jad");
    }

    /** Deletes the phone's record store. */
    private static void forgetSettings() {
        // A missing file does no harm: File.delete then just returns false.
        new File(System.getProperty("user.home"), ".microemulator/suite-null/RMI.rs").delete();
    }

    /** Starts the MIDlet, new or with the settings saved before, and skips the splash screens. */
    static MainCanvas startToMenu(boolean fresh) {
        MainCanvas started = fresh ? startNew() : start("target/game.jad");
        skipSplashes();
        return started;
    }

    /** Starts a new game in English and opens the main menu. */
    static MainCanvas startToMainMenu() {
        startNew();
        return toMainMenu();
    }

    /** Starts a new game with all levels open (the JAD's Cheat: ON) and opens the main menu. */
    static MainCanvas startWithLevelsOpen() {
        try {
            Path jad = Paths.get("target/cheat.jad");
            // The line is appended to game.jad's text; it stands on a line of its own only if that
            // text ends in a line break.
            String properties = new String(Files.readAllBytes(Paths.get("target/game.jad")), StandardCharsets.UTF_8);
            Files.write(jad, (properties + "Cheat: ON\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        forgetSettings();
        start("target/cheat.jad");
        return toMainMenu();
    }

    /** Skips the splash screens with a key that menus ignore, until the menus are up. */
    private static void skipSplashes() {
        long end = System.currentTimeMillis() + 30000;
        while (canvas.currentState != 2 && System.currentTimeMillis() < end) {
            sleep(200);
            // Presses only after a second of each splash, with a key the menus ignore, so a press
            // that lands once the menus are up does nothing.
            if (canvas.currentState == 0 && canvas.stateTime > 1000) {
                press(48);
            }
        }
        ready();
    }

    /** Skips the splashes of a new game, takes English and opens the main menu. */
    private static MainCanvas toMainMenu() {
        skipSplashes();
        // 53 takes English in the language list, then -6 leaves the title screen for the main
        // menu.
        choose(53);
        choose(-6);
        waitFor(() -> menu() == 1, 3000);
        ready();
        return canvas;
    }

    /** Ends the MIDlet as Exit does, and waits for its loop to end. */
    static void stop() {
        // Nothing to do when no MIDlet was started or it has already ended (currentState -1).
        if (canvas != null && canvas.currentState != -1) {
            canvas.clearState();
            waitFor(() -> field(canvas, "thread") == null && destroyed(), 3000);
        }
    }

    /** Whether the phone has ended the MIDlet. */
    static boolean destroyed() {
        return ((Boolean) field(GameView.midlet, "destroyed")).booleanValue();
    }

    /** Waits until the condition holds, or fails. */
    static void waitFor(BooleanSupplier condition, int millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the clock, so one that already holds returns at once; it
        // is polled every 20 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, holding it for the given time. */
    static void hold(int keyCode, int millis) {
        canvas.keyPressed(keyCode);
        sleep(millis);
        canvas.keyReleased(keyCode);
        // The pause after release lets the game see it before the next key.
        sleep(80);
    }

    static void press(int keyCode) {
        hold(keyCode, 80);
    }

    /** Waits for the menu box to be ready for a choice. */
    static void ready() {
        MenuPanel panel = (MenuPanel) field(canvas, "menuPanel");
        // Menu 0, the title screen, counts as ready without waiting on the box.
        waitFor(() -> panel.isFinished() || menu() == 0, 3000);
    }

    /** Presses a key once the menu box is ready for it. */
    static void choose(int keyCode) {
        ready();
        press(keyCode);
    }

    /** Moves down to a choice of the menu box and takes it. */
    static void pick(int choice) {
        pick((MenuPanel) field(canvas, "menuPanel"), choice);
    }

    /** Moves down to a choice of the given box once it is ready, and takes it. */
    static void pick(MenuPanel panel, int choice) {
        waitFor(() -> panel.isFinished(), 3000);
        // Moves down with 56 until the selection matches; more than 10 moves fail.
        for (int moves = 0; panel.getSelection() != choice; moves++) {
            if (moves > 10) {
                throw new AssertionError("no choice " + choice);
            }
            press(56);
        }
        press(53);
    }

    /** Reads a field of the game's objects, private ones too. */
    static Object field(Object object, String name) {
        try {
            return declared(object, name).get(object);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets an int field of the game's objects. */
    static void set(Object object, String name, int value) {
        try {
            // setInt needs a primitive field that an int widens to.
            declared(object, name).setInt(object, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field declared(Object object, String name) {
        // Walks up the class chain; a field declared lower down hides one of the same name above
        // it.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The menu being shown. */
    static int menu() {
        return ((Integer) field(canvas, "state")).intValue();
    }

    /** The menu box's choices or lines of text. */
    static ObjectList lines() {
        return (ObjectList) field(field(canvas, "menuPanel"), "lines");
    }
}
