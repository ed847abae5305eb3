/*
 * Plays level 4 until both trigger groups open their doors. Group 0 opens when a block is pushed
 * onto its mark. Group 1 opens after a lever and an enemy falling into a hole. open counts a door
 * as open when the pickup on that cell has moved and the cell value is 32.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TriggerGroupTest {
    static boolean open(int row, int col) {
        return GameScreen.getPickupAt(row, col).moved && GameScreen.camera.getCellValue(row, col) == 32;
    }

    @Test
    public void blockOnItsMarkAndEnemyInTheHoleOpenTheirDoorsAndTheGuideCountsTheFirst() {
        Game.start();
        Game.startLevel4();
        assertFalse(open(4, 12));
        Game.walk("222"); // group 0 (state 3): block a onto its mark
        assertTrue(open(4, 12) && !GameScreen.camera.isBitSet(2, 12) && !GameScreen.camera.isBitSet(6, 12));
        assertEquals(4, GameScreen.level.groups[0].state);
        Game.walk("62");
        CharacterTest.talk(Game.RIGHT, 12);
        Game.closeDialog();
        // 1 + 5 is the level star taken on the way plus the guide's reward of five.
        assertEquals(1 + 5, GameScreen.levelStars[4]);
        // group 1 (state 1): lever, then block c pushed out of the enemy's way to the hole
        Game.walk("8888448");
        Game.press(Game.LEFT);
        Game.press(Game.SWAP);
        Game.walk("686666666");
        Actor enemy = GameScreen.level.sprites[0];
        // The wait ends once the enemy heads west with nextTileY at most 10, before the block is
        // pushed out of its way.
        Game.waitFor("the enemy heads west", () -> enemy.direction == 1 && enemy.nextTileY <= 10);
        assertFalse(open(10, 15));
        Game.walk("82");
        Game.waitFor("the enemy falls", () -> enemy.dead);
        Game.waitFor("its door opens on room D", () -> open(10, 15) && !GameScreen.camera.isBitSet(12, 5));
    }
}
