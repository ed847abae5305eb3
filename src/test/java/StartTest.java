import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashEndsInTheMainMenuWithThePlayerAndTheLabelAbove() {
        Game.start();
        assertEquals(3, GameScreen.mode);
        Player2 p = Game.player();
        assertFalse(p.dead);
        assertEquals(6, p.tileX);
        assertEquals(1, p.tileY);
        Game.waitFor("the label of the item above shows", () -> GameScreen.dropdownText != null);
        assertEquals("Start game", GameScreen.dropdownText);
        assertNotNull(GameScreen.camera.buffer);
    }
}
