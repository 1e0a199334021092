package jdev;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone the tests play on: CatMID started once in MicroEmulator's headless device (with its
 * record stores in memory), and keys pressed on the display as the device's keypad does.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY_1 = 49, KEY_0 = 48, KEY_POUND = 35;

    private static MenuGameCanvas canvas;
    /** The screens the canvas showed while starting, in order. */
    static final StringBuilder startScreens = new StringBuilder();
    /** How long the countdown went on after a key was pressed during it. */
    static long countdownAfterKey = -1;

    private Phone() {
    }

    /** Starts the MIDlet on the first call and waits until the main menu is up. */
    static synchronized MenuGameCanvas start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "jdev.CatMID"});
            waitFor(() -> CatMID.instance != null && current() instanceof MenuGameCanvas, 20000);
            canvas = (MenuGameCanvas) current();
            int seen = -1;
            long end = System.currentTimeMillis() + 20000, pressed = 0;
            // Ends on the menu only once 100 is recorded, so each screen is recorded once.
            while (!(seen == 100 && menuItems() != null) && System.currentTimeMillis() < end) {
                int now = state();
                if (now != seen)
                    startScreens.append(seen < 0 ? "" : " ").append(seen = now);
                if (seen == 0 && pressed == 0) {
                    pause(1000);
                    pressed = System.currentTimeMillis();
                    press(KEY_0);
                } else if (seen == 1 && countdownAfterKey < 0)
                    countdownAfterKey = System.currentTimeMillis() - pressed;
                pause(10);
            }
        }
        return canvas;
    }

    static Displayable current() {
        return Display.getDisplay(CatMID.instance).getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(CatMID.instance).getDisplayAccess();
    }

    /** Presses and releases a key, then gives the game a few frames to take it. */
    static void press(int key) {
        DisplayAccess display = display();
        display.keyPressed(key);
        pause(60);
        display.keyReleased(key);
        pause(200);
    }

    /** Holds a key down for a while. */
    static void hold(int key, int millis) {
        display().keyPressed(key);
        pause(millis);
        display().keyReleased(key);
        pause(100);
    }

    static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the condition holds; false when the time runs out first. */
    static boolean waitFor(BooleanSupplier condition, int millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            pause(20);
        }
        return true;
    }

    /** The canvas's screen: 0 countdown, 1 loading, 2 help, 3 scores, 100 menu, 101 game, 102 picker. */
    static int state() {
        return ((Number) field(canvas, "screenState")).intValue();
    }

    /** Back to the main menu from wherever the game is, as a player gets there. */
    static void home() {
        start();
        for (int i = 0; i < 12 && !(state() == 100 && menuItems() != null && !allowBack()); i++) {
            if (current() instanceof Form)
                command("取消");
            else if (state() == 101 && menuItems() == null) {
                if (game().accessStat(0, 0, false) == 4) {
                    press(SOFT_RIGHT);
                    waitFor(() -> menuItems() != null, 2000);
                    if (menuItems() != null) {
                        press(UP);                  // wraps to the last item, end game
                        press(FIRE);
                    }
                } else
                    press(KEY_0);                   // closes a message or the look-around
            } else
                press(SOFT_LEFT);
            waitFor(() -> state() == 100 && menuItems() != null && !allowBack(), 1500);
        }
    }

    /** From the main menu: level picker (or the only level) and a fresh start of that level. */
    static void startLevel(int index) {
        home();
        if (canvas.level <= index)
            canvas.level = index + 1;                   // as unlocked by the records
        press(DOWN);
        press(FIRE);
        if (!waitFor(() -> state() == 102 || state() == 101, 3000))
            throw new AssertionError("neither the level picker nor a level");
        if (state() == 102) {
            while (((Number) field(canvas, "selection")).intValue() != index)
                press(RIGHT);
            press(FIRE);
        }
        if (!inPlay(() -> true, 8000))
            throw new AssertionError("level " + (index + 1) + " not in play");
    }

    /**
     * Waits until the level is in play with the condition met, then for one more tick in play: the
     * banner that a level's first tick opens has then been shown and closed, wherever a poll lands.
     */
    static boolean inPlay(BooleanSupplier condition, int millis) {
        if (!waitFor(() -> condition.getAsBoolean() && state() == 101 && playing(), millis))
            return false;
        int tick = game().stats[0];
        return waitFor(() -> game().stats[0] > tick && playing(), millis);
    }

    /** Presses the command with this label on the current screen (a form), as its soft key does. */
    static void command(String label) {
        Displayable screen = current();
        try {
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            for (Object c : (Vector<?>) commands.invoke(screen))
                if (((Command) c).getLabel().equals(label)) {
                    display().commandAction((Command) c, screen);
                    pause(300);
                    return;
                }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no command " + label);
    }

    static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // there was none
        }
    }

    static Actor hero() {
        return game().hero;
    }

    static Actor actor(int index) {
        return (Actor) game().actors.elementAt(index);
    }

    /** The first actor of this kind in the level. */
    static Actor actorOfKind(int kind) {
        for (int i = 0; i < game().actors.size(); i++)
            if (actor(i).kind == kind && actor(i).frames != null)
                return actor(i);
        throw new AssertionError("no actor of kind " + kind);
    }

    /** Puts the hero standing at the centre of a cell, facing right. */
    static void place(int x, int y) {
        short[] c = game().cellToScreen(x, y, new short[2], true);
        hero().setPosition(c[0], c[1]);
        hero().setState(0, 0);
        pause(200);
    }

    /** Holds a direction until the hero reaches the cell column, pressing again where it stops. */
    static void runTo(int cell, int millis) {
        int dir = cell > hero().state[0] ? 1 : -1;
        int key = dir > 0 ? RIGHT : LEFT;
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && (dir > 0 ? hero().state[0] < cell : hero().state[0] > cell)) {
            display().keyPressed(key);
            waitFor(() -> dir > 0 ? hero().state[0] >= cell : hero().state[0] <= cell, 400);
            display().keyReleased(key);
            pause(100);
        }
        pause(200);
    }

    /** Waits for the canvas to show this screen and take keys there. */
    static boolean screen(int screen) {
        boolean shown = waitFor(() -> state() == screen, 3000);
        pause(300);
        return shown;
    }

    /** In play: no banner, message or wipe in the way. */
    static boolean playing() {
        return game().accessStat(0, 0, false) == 4 && field(game(), "lines") == null
            && !(Boolean) field(game(), "reloading");
    }

    static boolean allowBack() {
        return (Boolean) field(canvas, "allowBack");
    }

    static String[] menuItems() {
        return (String[]) field(canvas, "menuItems");
    }

    static GameLevel game() {
        return (GameLevel) field(canvas, "game");
    }

    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
