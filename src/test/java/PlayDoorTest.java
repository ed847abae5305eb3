import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayDoorTest {
    static int cell(int row, int col) {
        return GameScreen.camera.getCellValue(row, col);
    }

    @Test
    public void leverAndPlateOpenTheirDoorsRevealRoomsAndTheDoorCellShowsItsGoal() {
        Game.start();
        Game.startLevel1();
        TileMap view = GameScreen.camera;
        assertTrue(view.isBitSet(7, 10) && view.isBitSet(2, 10));
        Game.steps(Game.LEFT, 2);
        Game.press(Game.DOWN); // the lever (6,1): door (6,7) opens, room C (shape 2) shows
        assertEquals(18, cell(6, 1));
        assertEquals(32, cell(6, 7));
        assertFalse(view.isBitSet(7, 10));
        Game.sleep(300);
        Game.press(Game.DOWN);
        assertEquals(31, cell(6, 7));
        Game.steps(Game.UP, 4); // on the plate (1,1): door (2,7) opens, room B (shape 1) shows
        assertEquals(32, cell(2, 7));
        assertFalse(view.isBitSet(2, 10));
        Game.press(Game.SWAP);
        Game.step(Game.UP); // the slide carries the second traveller to (2,5)
        Game.steps(Game.RIGHT, 2);
        assertTrue(Game.at(2, 7));
        assertEquals("The east rooms of 1492.", GameScreen.toastText);
        Game.waitFor("the toast slides in", () -> GameScreen.toastY > 0);
        Game.step(Game.RIGHT);
        Game.press(Game.SWAP);
        Game.step(Game.RIGHT); // off the plate: the door closes behind the second traveller
        assertEquals(31, cell(2, 7));
        assertEquals(8, GameScreen.level.players[1].tileY);
    }
}
