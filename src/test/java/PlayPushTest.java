import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayPushTest {
    @Test
    public void blocksMoveOneTileOnlyOntoFreeTilesAndLockInWaterAndHoles() {
        Game.start();
        Game.startLevel4At43();
        Piece a = GameScreen.getPickupAt(2, 3);
        Piece b = GameScreen.getPickupAt(2, 2);
        Piece c = GameScreen.getPickupAt(6, 5);
        Game.step(Game.UP);
        Game.step(Game.RIGHT);
        Game.step(Game.UP);
        Game.step(Game.LEFT); // block b lies beyond a
        assertTrue(Game.at(2, 4) && a.y == 3);
        Game.step(Game.DOWN);
        Game.step(Game.LEFT);
        Game.step(Game.UP);
        assertTrue(Game.at(2, 3) && a.x == 1);
        assertEquals(2, GameScreen.camera.getCellValue(1, 3));
        Game.step(Game.UP); // a wall lies beyond
        assertTrue(Game.at(2, 3) && a.x == 1);
        // the second traveller sinks block c (type 14) in the water: a floor of value 13 remains
        Game.press(Game.SWAP);
        Game.step(Game.DOWN);
        assertTrue(c.moved);
        assertEquals(13, GameScreen.camera.getCellValue(7, 5));
        Game.step(Game.UP);
        Game.steps(Game.LEFT, 3);
        Game.steps(Game.UP, 3); // block b (type 13) does not yield to the second traveller
        assertTrue(Game.at(3, 2) && b.x == 2);
        Game.press(Game.SWAP);
        Game.step(Game.DOWN);
        Game.steps(Game.LEFT, 2);
        Game.steps(Game.UP, 2);
        Game.step(Game.RIGHT);
        Game.step(Game.DOWN); // nor to the first while the second stands beyond it
        assertTrue(Game.at(1, 2) && b.x == 2);
        Game.press(Game.SWAP);
        Game.step(Game.LEFT);
        Game.press(Game.SWAP);
        Game.steps(Game.DOWN, 5);
        assertTrue(Game.at(6, 2) && b.x == 7);
        Game.step(Game.RIGHT);
        Game.step(Game.DOWN);
        Game.step(Game.LEFT); // into the hole (7,1): block b fills it
        assertTrue(b.moved);
        assertEquals(13, GameScreen.camera.getCellValue(7, 1));
        Game.step(Game.LEFT);
        assertTrue(Game.at(7, 1));
        assertFalse(GameScreen.dying);
    }
}
