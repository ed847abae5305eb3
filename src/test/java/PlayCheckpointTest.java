/*
 * Uses the route tile at (7,3) in level 4 as a checkpoint. Stepping onto it writes record 6 of
 * store BNT. Leaving through the exit and travelling back to 2001 then restores from that record:
 * the players' places, the two collected stars, the open door, the pulled lever, the uncovered
 * room and the lane state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class PlayCheckpointTest {
    @Test
    public void aRouteTileSavesTheLevelAndComingBackRestoresIt() throws Exception {
        Game.start();
        Game.startLevel4At43();
        Game.step(Game.DOWN);
        Game.steps(Game.LEFT, 2);
        Game.press(Game.DOWN); // the lever opens door (6,7)
        Game.step(Game.RIGHT);
        Game.step(Game.DOWN);
        Game.step(Game.RIGHT); // the global star
        Game.step(Game.DOWN); // the route tile (7,3)
        // record 6: written, player 0 at (7,3), no selector, 2 moved pieces (the stars)
        assertArrayEquals(new byte[] {69, 0, 7, 3, 0, 2}, Arrays.copyOf(Game.record(4 + 2), 6));
        // The lane state at the moment of saving, compared after the reload.
        byte lane = GameScreen.level.groups[0].state;
        Game.step(Game.RIGHT);
        Game.steps(Game.UP, 2);
        Game.steps(Game.RIGHT, 2);
        Game.step(Game.DOWN);
        Game.intoExit(Game.DOWN);
        Game.travelTo("2001", 4);
        assertTrue(Game.at(7, 3));
        assertEquals(7, GameScreen.level.players[1].tileX);
        // -1 means the stars at (4,3) and (6,3) are still taken.
        assertEquals(-1, GameScreen.camera.getEntryValue(4, 3));
        assertEquals(-1, GameScreen.camera.getEntryValue(6, 3));
        assertEquals(32, GameScreen.camera.getCellValue(6, 7));
        // 18 is the lever cell in its pulled state, as PlayDoorTest also sees.
        assertEquals(18, GameScreen.camera.getCellValue(6, 1));
        assertFalse(GameScreen.camera.isBitSet(7, 10));
        assertEquals(lane, GameScreen.level.groups[0].state);
    }
}
