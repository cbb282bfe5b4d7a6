import static org.junit.Assert.fail;

import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless mode, once for each test JVM, and drives it with the
 * phone's key codes as a player would.
 */
public abstract class GameHarness {

    /**
     * 53 is Canvas.KEY_NUM5; the negative codes are the phone's own for the arrows and the right
     * soft key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_RIGHT = -7, KEY_5 = 53;

    /** GameEngine's states. */
    static final int STATE_GAME = 101, STATE_PLAY = 102, STATE_TITLE = 103, STATE_MESSAGE = 104,
            STATE_MENU = 106, STATE_STATUS = 107, STATE_HOVER_DIALOG = 109, STATE_SHOP = 110,
            STATE_BUY = 111, STATE_SELL = 112, STATE_BUY_YORN = 113, STATE_GOODS = 114, STATE_USE_GOODS = 115;

    @BeforeClass
    public static void startMidlet() {
        // The MIDlet outlives a test class, so later classes drive the game already running, on
        // whatever screen the last test left.
        if (iApp.instance == null) {
            // With the system loader the tests read the running game's own statics. The pixel
            // checks assume the 128 by 128 screen.
            Headless.main(new String[] {"--appclassloader", "system", "--quiet", "--resizableDevice", "128", "128", "iApp"});
        }
    }

    static void waitFor(String what, BooleanSupplier done) {
        // Twenty seconds, then fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Presses a key at a player's pace. */
    static void press(int key) {
        iApp.gameCanvas.keyPressed(key);
        // Released at once, so the game sees one press, never a held key.
        iApp.gameCanvas.keyReleased(key);
        pause();
    }

    /** A player's pause between two keys: the game gets two ticks. */
    static void pause() {
        try {
            Thread.sleep(2L * iApp.gameCanvas.interval);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds the key down until the condition holds. */
    static void hold(int key, String what, BooleanSupplier until) {
        iApp.gameCanvas.keyPressed(key);
        try {
            waitFor(what, until);
        } finally {
            iApp.gameCanvas.keyReleased(key);
        }
    }

    static GameEngine engine() {
        return GameDisplay.gameEngine;
    }

    static MapActor hero() {
        return GameEngine.hero;
    }

    /** Picks a main menu item with the keys, as the player does. */
    static void chooseMainMenu(int item) {
        waitFor("the main menu", () -> GameDisplay.screenState == 1);
        // item must be 0 to 4, which DOWN reaches by wrapping; any other value loops for ever.
        while (iApp.gameCanvas.menuIndex != item) {
            press(DOWN);
        }
        press(KEY_5);
    }

    /** Opens the game menu with the right soft key, picks 系统 and then the given item. */
    static void chooseSystemMenu(int item) {
        press(SOFT_RIGHT);
        // Two steps down from the first item reach the third, 系统.
        press(DOWN);
        press(DOWN);
        press(KEY_5);
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(KEY_5);
    }

    /** Leaves any running game for the main menu and picks 新的历程. */
    static void startNewGame() {
        if (GameDisplay.screenState == 2) {
            iApp.gameCanvas.cleanup();
            pause();
        }
        chooseMainMenu(0);
    }

    /** Starts a new game, up to its first free step. */
    static void newGame() {
        startNewGame();
        waitForMap();
    }

    static void waitForMap() {
        waitFor("the map", () -> GameDisplay.screenState == 2 && engine().state == STATE_GAME && scriptEnded());
    }

    /**
     * call sets mode 5 for a moment inside stepScript, which holds the engine's lock: read under
     * that lock, mode 5 is the end of the script.
     */
    static boolean scriptEnded() {
        synchronized (engine()) {
            return GameEngine.scriptMode == 5;
        }
    }

    /** Waits for the script to run to its end. */
    static void runToEnd(String... lines) {
        run(lines);
        waitFor("the script to end", GameHarness::scriptEnded);
    }

    static MapActor actor(int id) {
        return engine().getActor(id);
    }

    /** Dice of the test's own: nextInt() gives these values in turn, round and round. */
    static void setRolls(int... values) {
        iApp.random = new Random() {
            int next;

            public synchronized int nextInt() {
                // next is never reset, so the values repeat in order; the other Random methods
                // stay random.
                return values[next++ % values.length];
            }
        };
    }

    /**
     * Waits for the battle panel to finish opening: keys are ignored until then. (A new MenuBox
     * starts active, so active alone may still be the panel's state before it opens.)
     */
    static void waitForBattlePanel() {
        waitFor("the battle panel", () -> engine().panelHeight == 20 && engine().dialogBox.active);
    }

    /** Runs script lines through the game's own queue, as it runs the lines it queues itself. */
    static void run(String... lines) {
        for (int i = 0; i < lines.length; i++) {
            engine().queueScript(lines[i]);
        }
        // Mode 3 sets the queued lines running.
        engine().setMode(3);
    }
}
