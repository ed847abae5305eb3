/*
 * Turns sound off in the options and plays level 4 to its exit so the stars and the unlock are
 * saved. It then starts the MIDlet a second time in a fresh class loader and reads the new copy's
 * static fields by reflection. The fresh loader is needed because GameScreen keeps its state in
 * statics. Loaded anew, they can only hold saved values by reading the record store, which the
 * emulator shares between both starts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import org.junit.Test;

public class PlaySaveRestartTest {
    /** A second start of KeanuMidlet: its classes load afresh (the game keeps its state in statics), same emulator and record store. */
    static Class<?> restart() throws Exception {
        ClassLoader fresh = new URLClassLoader(new URL[] {new File("target/classes").toURI().toURL()}, Game.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    // Names without a dot (the game's classes, in the default package) are defined
                    // again from target/classes. Packaged classes such as JUnit and MicroEmulator
                    // go to the parent, so both starts share one emulator.
                    return c != null ? c : name.indexOf('.') < 0 ? findClass(name) : super.loadClass(name, resolve);
                }
            }
        };
        // The first copy's ticker is stopped so it does not run alongside the second copy.
        GameScreen.instance.stopTicker();
        Class<?> midlet = fresh.loadClass("KeanuMidlet");
        midlet.getMethod("startApp").invoke(midlet.getConstructor().newInstance());
        Class<?> game = fresh.loadClass("GameScreen");
        // Values are compared as boxed bytes because Field.get wraps a byte field in a Byte.
        Game.waitFor("the main menu shows", () -> get(game, "levelIx").equals((byte) 25) && get(game, "splashState").equals((byte) 0));
        return game;
    }

    static Object get(Class<?> game, String field) {
        try {
            return game.getField(field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void theGlobalRecordKeepsStarsScoresUnlocksAndSoundAcrossARestart() throws Exception {
        Game.start();
        Game.steps(Game.RIGHT, 2);
        Game.pick(); // options
        Game.waitFor("the options show", () -> "Sound: on".equals(GameScreen.dropdownText));
        Game.press(Game.UP);
        assertEquals(false, GameScreen.soundOn);
        Game.steps(Game.RIGHT, 2);
        Game.pick(); // back
        Game.waitFor("the main menu shows", () -> "Start game".equals(GameScreen.dropdownText));
        Game.startLevel4At43();
        Game.steps(Game.DOWN, 3); // the global star
        Game.step(Game.RIGHT);
        Game.steps(Game.UP, 2);
        Game.steps(Game.RIGHT, 2);
        Game.step(Game.DOWN);
        Game.intoExit(Game.DOWN); // unlocks and saves
        // The array is cloned so the check after the restart compares against these values even if
        // the first copy's array changes later.
        byte[] levelStars = GameScreen.levelStars.clone();
        assertEquals(1, levelStars[4]);
        assertEquals(1, GameScreen.stars);

        Class<?> game = restart();
        assertEquals((byte) 1, get(game, "stars"));
        assertArrayEquals(levelStars, (byte[]) get(game, "levelStars"));
        assertEquals(true, get(game, "unlockedAll"));
        assertEquals(false, get(game, "soundOn"));
    }
}
