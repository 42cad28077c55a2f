package quest;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import quest.game.GameScreen;
import quest.nav.MenuScreen;
import quest.nav.TitleScreen;

/**
 * Runs quest.questMIDlet in MicroEmulator inside the test JVM, as a phone does, and presses its
 * keys. Each test class gets a JVM of its own (see pom.xml), so each starts at the title screen.
 */
public class Phone {

    public static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SOFT = -7;

    private static questMIDlet midlet;

    public static questMIDlet start() {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "quest.questMIDlet"});
            waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof questMIDlet && screen() != null);
            midlet = (questMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    public static Displayable screen() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    private static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, on the same display even where the press ends the MIDlet. */
    public static void press(int code) {
        DisplayAccess display = keys();
        display.keyPressed(code);
        display.keyReleased(code);
    }

    /** Presses and releases a key, then lets a few frames pass. */
    public static void key(int code) {
        press(code);
        pause(250);
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                assertTrue("waited for " + what, System.currentTimeMillis() < end);
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The player's x for left and right, its y for up and down. */
    private static int position(int code) {
        return code == LEFT || code == RIGHT ? GameState.playerX : GameState.playerY;
    }

    /**
     * Holds a direction key, taps the keys given after target, and holds on until the player's x
     * (left, right) or y (up, down) is at target.
     */
    public static void walk(int code, int target, int... taps) {
        keys().keyPressed(code);
        for (int tap : taps) {
            press(tap);
        }
        waitFor("the player at " + target, () -> position(code) == target);
        keys().keyReleased(code);
        pause(300);
    }

    /** Holds a direction key until the player stops at a wall; returns the x or y it stopped at. */
    public static int walkToWall(int code) {
        keys().keyPressed(code);
        int last;
        do {
            last = position(code);
            pause(500);
        } while (last != position(code));
        keys().keyReleased(code);
        pause(300);
        return last;
    }

    /** In the menu, moves down to the entry that runs action and fires it. */
    public static void choose(int action) {
        MenuScreen menu = (MenuScreen) screen();
        while (((int[]) field(menu, "itemTypes"))[(Integer) field(menu, "selectedIndex")] != action) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** From the title screen or a game, opens the menu and starts a new game on its intro box. */
    public static GameScreen newGame() {
        start();
        key(screen() instanceof GameScreen ? SOFT : FIRE);
        choose(0);
        waitFor("the game", () -> screen() instanceof GameScreen && GameState.playerX == 46);
        return (GameScreen) screen();
    }

    /**
     * Restarts as a phone does: the MIDlet's destroyApp writes its record and it ends, nothing of
     * the saved game stays in memory, and a new MIDlet starts on the same store and shows its title.
     */
    public static void restart() {
        try {
            MIDletBridge.getMIDletAccess(start()).destroyApp(true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        midlet.notifyDestroyed();
        GameState.savedGame = "";
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = (questMIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor("the title", () -> screen() instanceof TitleScreen);
    }

    /**
     * Restarts from a saved game ({flag, value} pairs, then the backpack) that the MIDlet writes on
     * its way out: the title, a key, then Continue, the menu's first entry.
     */
    public static GameScreen resume(int map, int x, int y, int facing, int[] flagValues, int... items) {
        start();
        byte[] data = new byte[35];
        data[0] = (byte) map;
        data[1] = (byte) (x / 10);
        data[2] = (byte) (y / 10);
        data[3] = (byte) facing;
        for (int i = 0; i < flagValues.length; i += 2) {
            data[4 + flagValues[i]] = (byte) flagValues[i + 1];
        }
        data[24] = (byte) items.length;
        for (int i = 0; i < 10; i++) {
            data[25 + i] = (byte) (i < items.length ? items[i] : -1);
        }
        GameState.savedGame = new String(data);
        // What the record does not hold starts as on a phone just switched on.
        GameState.targetLevel = -1;
        GameState.targetLevelIndex = 0;
        GameState.messageId = -1;
        GameState.inventoryOpen = false;
        GameState.gameFinished = false;
        restart();
        key(FIRE);
        key(FIRE);
        waitFor("the game", () -> screen() instanceof GameScreen && GameState.playerX == x);
        return (GameScreen) screen();
    }

    /** Opens the backpack, moves right to the slot of item and applies it to the switch. */
    public static void use(int item) {
        key(FIRE);
        for (int slot = 0; GameState.inventory[slot] != item; slot++) {
            key(RIGHT);
        }
        key(FIRE);
    }

    public static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
