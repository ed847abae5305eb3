/*
 * Enters level 4, takes the star above the traveller, then picks Quit from menu 26. It checks that
 * the MIDlet ends: its destroyed flag, the quit flag, a null ticker, and the emulator no longer
 * running KeanuMidlet. Record bytes are read before and after, showing that the score is not in
 * record 1 when the star is taken but is there after quitting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitSavesThePushedLevelStopsTheTickerAndDestroysTheMidlet() throws Exception {
        Game.start();
        // Up is released as soon as start is picked: still held, it walks level 4's first tick.
        GameScreen.instance.keyPressed(Game.UP);
        // Either condition shows that the pick has happened, so UP can be released before level 4
        // starts reading it.
        Game.waitFor("start is picked", () -> GameScreen.pendingMode == 0 || GameScreen.levelIx == 4);
        GameScreen.instance.keyReleased(Game.UP);
        Game.waitFor("level 4", () -> GameScreen.levelIx == 4 && GameScreen.mode == 0);
        Game.closeDialog();
        // the level star above the player
        assertTrue(Game.at(5, 3));
        Game.step(Game.UP);
        assertEquals(1, GameScreen.levelStars[4]);
        assertEquals(0, Game.record(1)[7]);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("menu 26", () -> GameScreen.levelIx == 26 && "Continue".equals(GameScreen.dropdownText));
        // Opening menu 26 marks level 4 as the level to resume.
        assertEquals(4, GameScreen.savedLevelIx);
        Game.steps(Game.RIGHT, 4);
        Game.waitFor("the quit label", () -> "Quit".equals(GameScreen.dropdownText));
        Game.press(Game.UP);

        // The MIDlet's private destroyed field is read by reflection and polled until it turns
        // true.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        Game.waitFor("the MIDlet is destroyed", () -> {
            try {
                return destroyed.getBoolean(GameCanvas.midlet);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(GameCanvas.quitRequested);
        assertNull(GameScreen.instance.ticker);
        assertTrue(!(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof KeanuMidlet));
        // level 4's star: its score in record 1, the taken star in level 4's record 6
        assertEquals(1, Game.record(1)[7]);
        // Record 6 is level 4's record, numbered 4 + 2 as in the other tests.
        assertEquals(69, Game.record(6)[0]);
        assertEquals(1, Game.record(6)[5]);
    }
}
