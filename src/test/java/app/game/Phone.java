package app.game;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import com.codeglue.spongebob.SpongebobMidlet;

import org.microemu.app.Headless;

/** Runs the game in MicroEmulator's headless phone and plays it as a player would. */
final class Phone {
    static MainCanvas canvas;

    /** Starts the MIDlet on a phone with no saved settings. */
    static MainCanvas startNew() {
        new java.io.File(System.getProperty("user.home"), ".microemulator/suite-null/RMI.rs").delete();
        return start();
    }

    /** Starts the MIDlet from the built JAD and waits for its canvas. */
    static MainCanvas start() {
        SpongebobMidlet previous = GameView.midlet;
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", "target/game.jad",
            "com.codeglue.spongebob.SpongebobMidlet"});
        waitFor(() -> GameView.midlet != previous
            && Display.getDisplay(GameView.midlet).getCurrent() instanceof MainCanvas, 5000);
        canvas = (MainCanvas) Display.getDisplay(GameView.midlet).getCurrent();
        return canvas;
    }

    /** Starts the MIDlet and skips the splash screens with a key that menus ignore. */
    static MainCanvas startToMenu(boolean fresh) {
        MainCanvas started = fresh ? startNew() : start();
        long end = System.currentTimeMillis() + 30000;
        while (started.currentState != 2 && System.currentTimeMillis() < end) {
            sleep(200);
            if (started.currentState == 0 && started.stateTime > 1000) {
                press(48);
            }
        }
        ready();
        return started;
    }

    /** Starts a new game in English and opens the main menu. */
    static MainCanvas startToMainMenu() {
        MainCanvas started = startToMenu(true);
        choose(53);
        choose(-6);
        waitFor(() -> menu() == 1, 3000);
        ready();
        return started;
    }

    /** Ends the MIDlet as Exit does, and waits for its loop to end. */
    static void stop() {
        if (canvas != null && canvas.currentState != -1) {
            canvas.clearState();
            waitFor(() -> field(canvas, "thread") == null, 3000);
        }
    }

    /** The menu box's choices or lines of text. */
    static ObjectList lines() {
        return (ObjectList) field(field(canvas, "menuPanel"), "lines");
    }

    /** Waits until the condition holds, or fails. */
    static void waitFor(BooleanSupplier condition, int millis) {
        long end = System.currentTimeMillis() + millis;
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
        sleep(80);
    }

    static void press(int keyCode) {
        hold(keyCode, 80);
    }

    /** Waits for the menu box to be ready for a choice. */
    static void ready() {
        MenuPanel panel = (MenuPanel) field(canvas, "menuPanel");
        waitFor(() -> panel.isFinished() || menu() == 0, 3000);
    }

    /** Presses a key once the menu box is ready for it. */
    static void choose(int keyCode) {
        ready();
        press(keyCode);
    }

    /** Moves down to a choice of the menu box and takes it. */
    static void pick(int choice) {
        MenuPanel panel = (MenuPanel) field(canvas, "menuPanel");
        ready();
        while (panel.getSelection() != choice) {
            press(56);
        }
        press(53);
    }

    static Object field(Object object, String name) {
        try {
            Class<?> type = object.getClass();
            while (type.getSuperclass() != null && !hasField(type, name)) {
                type = type.getSuperclass();
            }
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean hasField(Class<?> type, String name) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** The menu being shown. */
    static int menu() {
        return ((Integer) field(canvas, "state")).intValue();
    }
}
