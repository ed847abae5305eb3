import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SoundTest {
    @Test
    public void soundFlipsAndIsWrittenAtOnceForTheNextStart() throws Exception {
        Game.start();
        Game.steps(Game.RIGHT, 2);
        Game.press(Game.UP);
        Game.waitFor("the options", () -> GameScreen.levelIx == 27 && "Sound: on".equals(GameScreen.dropdownText));
        Game.press(Game.UP);
        Game.waitFor("sound is off", () -> !GameScreen.soundOn && "Sound: off".equals(GameScreen.dropdownText));
        assertEquals(0, Game.record(1)[18]);

        // A second start of the MIDlet cannot run in this JVM (the game's statics stay). A start
        // begins with soundOn true and its constructor reads record 1 through loadProgress(-1, true).
        GameScreen.soundOn = true;
        GameScreen.loadProgress(-1, true);
        assertFalse(GameScreen.soundOn);

        Game.sleep(200);
        Game.press(Game.FIRE);
        Game.waitFor("sound is on", () -> GameScreen.soundOn && "Sound: on".equals(GameScreen.dropdownText));
        assertEquals(1, Game.record(1)[18]);
    }
}
