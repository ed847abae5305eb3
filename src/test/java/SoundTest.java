/*
 * Opens the options from the main menu and flips sound, first with UP and then with FIRE. After
 * each flip it checks that the flag, the label and byte 18 of record 1 change together, so the
 * setting is in the record store before any restart.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest {
    @Test
    public void soundFlipsAndIsWrittenAtOnceForTheNextStart() throws Exception {
        Game.start();
        Game.steps(Game.RIGHT, 2);
        Game.pick();
        Game.waitFor("the options", () -> GameScreen.levelIx == 27 && "Sound: on".equals(GameScreen.dropdownText));
        Game.press(Game.UP);
        Game.waitFor("sound is off", () -> !GameScreen.soundOn && "Sound: off".equals(GameScreen.dropdownText));
        assertEquals(0, Game.record(1)[18]); // PlaySaveRestartTest: the next start reads it back
        Game.sleep(200);
        Game.press(Game.FIRE);
        Game.waitFor("sound is on", () -> GameScreen.soundOn && "Sound: on".equals(GameScreen.dropdownText));
        assertEquals(1, Game.record(1)[18]);
    }
}
