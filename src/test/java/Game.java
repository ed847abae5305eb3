import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * Starts KeanuMidlet in MicroEmulator Headless in this JVM and drives it as the emulator does,
 * through GameScreen.instance.keyPressed/keyReleased. Each test class runs in a JVM of its own.
 */
public final class Game {
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SWAP = 48, STAR = 42, HASH = 35;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final long TIMEOUT = 20000;

    private Game() {
    }

    /** Starts the MIDlet and waits until the splash has ended and the main menu shows. */
    public static void start() {
        Thread host = new Thread(() -> org.microemu.app.Headless.main(
            new String[] {"--rms", "memory", "--appclassloader", "system", "KeanuMidlet"}));
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet starts", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != null);
        waitFor("the game screen exists", () -> GameScreen.instance != null);
        waitFor("the main menu shows", () -> GameScreen.splashState == 0 && GameScreen.screen == 5
            && GameScreen.levelIx == 25 && GameScreen.level != null);
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, holding it for two ticks. */
    public static void press(int key) {
        GameScreen.instance.keyPressed(key);
        sleep(100);
        GameScreen.instance.keyReleased(key);
        sleep(60);
    }

    public static Player2 player() {
        return GameScreen.level.players[GameScreen.currentPlayer];
    }

    /** Holds a direction until the current player has started one step, then waits until it ends. */
    public static void step(int key) {
        Player2 p = player();
        GameScreen.instance.keyPressed(key);
        long end = System.currentTimeMillis() + 1000;
        while (p.isAligned() && System.currentTimeMillis() < end) {
            sleep(5);
        }
        GameScreen.instance.keyReleased(key);
        waitFor("the step ends", () -> p.isAligned() && p.tickCount == 0);
        sleep(60);
    }

    public static void steps(int key, int count) {
        for (int i = 0; i < count; i++) {
            step(key);
        }
    }

    public static boolean at(int row, int col) {
        return player().tileX == row && player().tileY == col;
    }

    /** Closes every page of the open dialog with the fire key. */
    public static void closeDialog() {
        waitFor("a dialog shows", () -> GameScreen.screen == 4);
        while (GameScreen.screen == 4) {
            press(FIRE);
            sleep(100);
        }
    }

    /** From the main menu, starts the game and waits until level 4 is playable (intro closed). */
    public static void startLevel4() {
        step(UP);
        waitFor("level 4 loads", () -> GameScreen.levelIx == 4 && GameScreen.mode == 0);
        closeDialog();
        waitFor("play resumes", () -> GameScreen.screen == 1 && !GameScreen.bannerShown);
    }

    /** Walks the current player along the directions, e.g. "2264" (2 up, 8 down, 4 left, 6 right). */
    public static void walk(String path) {
        for (char c : path.toCharArray()) {
            step(c);
        }
    }

    /** From playable level 4, takes player 1 to the exit and types the year; waits until its intro is closed. */
    public static void travel(String year) {
        press(SWAP);
        walk("68");
        press(DOWN);
        waitFor("the year entry shows", () -> GameScreen.screen == 7);
        for (char c : year.toCharArray()) {
            press(c);
        }
        waitFor("the level of " + year + " loads", () -> GameScreen.levelIx != 4 && GameScreen.screen == 4);
        closeDialog();
        waitFor("play resumes", () -> GameScreen.screen == 1 && !GameScreen.bannerShown);
    }
}
