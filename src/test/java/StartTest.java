/*
 * Boots the MIDlet in MicroEmulator's headless host and follows the splash through states 1 and 2.
 * It checks that a key stops the music while the splash stays on state 2 until the main menu takes
 * over. The host runs as a daemon thread so it does not keep the JVM alive. Its options ask for an
 * in-memory record store and the system class loader, which lets the test read GameScreen's
 * statics directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashAnimatesAKeyStopsItsMusicThenTheMainMenuShows() throws Exception {
        Thread host = new Thread(() -> org.microemu.app.Headless.main(
            new String[] {"--rms", "memory", "--appclassloader", "system", "KeanuMidlet"}));
        host.setDaemon(true);
        host.start();
        Game.waitFor("the MIDlet starts", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != null);
        Game.waitFor("the splash animates", () -> GameScreen.instance != null && GameScreen.splashState == 1);
        Game.waitFor("the splash shows its end image", () -> GameScreen.splashState == 2);
        // MicroEmulator has no MIDI, so the track the game started is all there is to see.
        Field track = GameCanvas.class.getDeclaredField("currentTrack");
        track.setAccessible(true);
        assertEquals(2, track.getInt(GameScreen.instance));
        GameScreen.instance.keyPressed(-5);
        GameScreen.instance.keyReleased(-5);
        // A track of -1 means no music plays.
        assertEquals(-1, track.getInt(GameScreen.instance));
        assertEquals(2, GameScreen.splashState);

        Game.waitFor("the main menu shows", () -> GameScreen.splashState == 0 && GameScreen.screen == 5
            && GameScreen.levelIx == 25 && GameScreen.level != null);
        // The main menu is itself a level in mode 3, with a player standing on (6,1).
        assertEquals(3, GameScreen.mode);
        Player p = Game.player();
        assertFalse(p.dead);
        assertEquals(6, p.tileX);
        assertEquals(1, p.tileY);
        Game.waitFor("the label of the item above shows", () -> "Start game".equals(GameScreen.dropdownText));
        assertNotNull(GameScreen.camera.buffer);
    }
}
