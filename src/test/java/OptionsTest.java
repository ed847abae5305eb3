/*
 * Walks right twice on the main menu to Options and picks it, which loads level 27; it then walks
 * to Back and picks it, which loads level 25. Both times the label and the player's (6,1) start
 * are checked.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void optionsLoadsLevel27AndBackLoadsLevel25() {
        Game.start();
        Game.steps(Game.RIGHT, 2);
        Game.waitFor("the options label", () -> "Options".equals(GameScreen.dropdownText));
        Game.pick();
        Game.waitFor("level 27 shows", () -> GameScreen.levelIx == 27 && "Sound: on".equals(GameScreen.dropdownText));
        assertTrue(Game.at(6, 1));
        Game.steps(Game.RIGHT, 2);
        Game.waitFor("the back label", () -> "Back".equals(GameScreen.dropdownText));
        Game.pick();
        Game.waitFor("level 25 shows", () -> GameScreen.levelIx == 25 && "Start game".equals(GameScreen.dropdownText));
        assertTrue(Game.at(6, 1));
        // Sound is still on after the round trip.
        assertTrue(GameScreen.soundOn);
    }
}
