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

    public static Player player() {
        return GameScreen.level.players[GameScreen.currentPlayer];
    }

    /** Holds a direction until the current player has started one step, then waits until it ends. */
    public static void step(int key) {
        Player p = player();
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

    /** Waits until a dialog shows, then as long as a reader would, so the tick that opened it has ended. */
    public static void dialogShows() {
        waitFor("a dialog shows", () -> GameScreen.screen == 4);
        sleep(200);
    }

    /** Closes every page of the open dialog with the fire key. */
    public static void closeDialog() {
        dialogShows();
        while (GameScreen.screen == 4) {
            press(FIRE);
            sleep(100);
        }
    }

    /** From the main menu, starts the game and waits until level 4 is playable (intro closed). */
    public static void startLevel4() {
        pick();
        waitFor("level 4 loads", () -> GameScreen.levelIx == 4 && GameScreen.mode == 0);
        closeDialog();
        waitFor("play resumes", () -> GameScreen.screen == 1 && !GameScreen.bannerShown);
    }

    /** Reads record id of the game's record store "BNT", once a save running on the game's ticker is done. */
    public static byte[] record(int id) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (true) {
            sleep(100);
            try {
                javax.microedition.rms.RecordStore s = javax.microedition.rms.RecordStore.openRecordStore("BNT", false);
                byte[] r = s.getRecord(id);
                s.closeRecordStore();
                return r;
            } catch (javax.microedition.rms.RecordStoreException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** startLevel4, then the first traveller steps up onto the level star at (4,3). */
    public static void startLevel4At43() {
        startLevel4();
        step(UP);
    }

    /** In a menu, walks up into the item above and lets go as soon as it acts, before the key walks on in what it opens. */
    public static void pick() {
        int menu = GameScreen.levelIx;
        GameScreen.instance.keyPressed(UP);
        long end = System.currentTimeMillis() + TIMEOUT;
        while (GameScreen.pendingMode == 99 && GameScreen.levelIx == menu && System.currentTimeMillis() < end) {
            sleep(2);
        }
        GameScreen.instance.keyReleased(UP);
    }

    /** Walks with key into an exit cell and waits for the year entry. */
    public static void intoExit(int key) {
        GameScreen.instance.keyPressed(key);
        waitFor("the exit opens the year entry", () -> GameScreen.screen == 7);
        GameScreen.instance.keyReleased(key);
    }

    /** From (4,3) in level 4, walks the first traveller into the exit and waits for the year entry. */
    public static void firstIntoExit() {
        step(DOWN);
        steps(RIGHT, 3);
        step(DOWN);
        intoExit(DOWN);
    }

    /** In level 4, swaps to the second traveller, walks it into the exit and waits for the year entry. */
    public static void secondIntoExit() {
        press(SWAP);
        walk("68");
        intoExit(DOWN);
    }

    /** Types a year and waits until its level (0-4) is playable. */
    public static void travelTo(String year, int level) {
        for (char digit : year.toCharArray()) {
            press(digit);
        }
        waitFor("the level loads", () -> GameScreen.levelIx == level && GameScreen.bannerShown);
        if (GameScreen.levelNeedsHint) {
            closeDialog();
        }
        waitFor("play resumes", () -> GameScreen.screen == 1 && !GameScreen.bannerShown);
    }

    /** From the main menu: level 4, through its exit to the year entry, then level 1. */
    public static void startLevel1() {
        startLevel4At43();
        firstIntoExit();
        travelTo("1492", 1);
    }

    /** Walks the current player along the directions, e.g. "2264" (2 up, 8 down, 4 left, 6 right). */
    public static void walk(String path) {
        for (char c : path.toCharArray()) {
            step(c);
        }
    }

    /** From playable level 4, takes player 1 to the exit and types the year; waits until its intro is closed. */
    public static void travel(String year) {
        secondIntoExit();
        for (char c : year.toCharArray()) {
            press(c);
        }
        waitFor("the level of " + year + " loads", () -> GameScreen.levelIx != 4 && GameScreen.screen == 4);
        closeDialog();
        waitFor("play resumes", () -> GameScreen.screen == 1 && !GameScreen.bannerShown);
    }
}
