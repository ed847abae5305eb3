/*
 * Steers the keeper's booth up to row 8 past the item and back down. The ride then ends at (9,1)
 * beside the player at (8,2), the quest slot stays unmet, and talking again gives dialog 31.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BoothRuleTest {
    /**
     * Holds the key only until the ride state becomes state, so each call makes one row change.
     */
    static void steer(int key, int state) {
        GameScreen.instance.keyPressed(key);
        Game.waitFor("the booth changes row", () -> GameScreen.level.rideState == state);
        GameScreen.instance.keyReleased(key);
    }

    @Test
    public void aRideThatMissesTheItemEndsBesideTheKeeperWithTheQuestOpen() {
        Game.start();
        Game.startLevel4();
        Game.travel("1492");
        Actor booth = BoothTest.ride();
        steer(Game.UP, 2); // row 8, past the item at (9,4), then back down
        Game.waitFor("row 8 past the item", () -> booth.tileX == 8 && booth.tileY >= 4);
        steer(Game.DOWN, 0);
        // Turning down here sends the booth to row 9, not onto the item.
        assertEquals(9, booth.nextTileX);
        Game.waitFor("the ride ends", () -> GameScreen.screen == 1);
        assertTrue(Game.at(8, 2) && booth.tileX == 9 && booth.tileY == 1);
        assertEquals(0, GameScreen.level.groups[2].slots[0].met);
        CharacterTest.talk(Game.LEFT, 31);
    }
}
