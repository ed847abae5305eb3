import static org.junit.Assert.*;

import org.junit.Test;

public class DoorRuleTest {
    @Test
    public void doorsStayShutWhileTheBlockIsOffItsMarkOrTheKeyIsNotTaken() {
        Game.start();
        Game.startLevel4();
        Game.walk("6222248"); // block a pushed away from its mark
        assertEquals(2, GameScreen.camera.getCellValue(3, 3));
        assertFalse(GameScreen.getPickupAt(4, 12).moved);
        assertEquals(1, GameScreen.level.groups[0].state);
        Game.walk("688888848");
        Game.press(Game.DOWN); // the key door without its key
        assertTrue(Game.at(9, 3) && Game.player().nextTileX == 9);
        assertEquals(49, GameScreen.camera.getCellValue(10, 3));
    }
}
