/*
 * Checks the key door: once player 1 has taken the key of room B at (3,9), player 0 walking into
 * the door at (10,3) opens it. The cell becomes 50, the piece is marked moved and room D's shape
 * bit clears.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class KeyDoorTest {
    @Test
    public void theKeyOfRoomBLetsTheKeyDoorOpenWhenAPlayerWalksIntoIt() {
        Game.start();
        Game.startLevel4();
        Piece key = GameScreen.getPickupAt(3, 9);
        Game.walk("442222"); // player 0 holds the plate, player 1 takes the key
        Game.press(Game.SWAP);
        Game.walk("266686");
        assertTrue(key.moved);
        Game.press(Game.SWAP);
        Game.walk("8888688868");
        Piece door = GameScreen.getPickupAt(10, 3);
        assertFalse(door.moved);
        // A single press is enough; the door opens when the player walks into it.
        Game.press(Game.DOWN);
        Game.waitFor("the key door opens on room D", () -> GameScreen.camera.getCellValue(10, 3) == 50 && door.moved
            && !GameScreen.camera.isBitSet(12, 5));
    }
}
