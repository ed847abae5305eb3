/*
 * Dies twice in level 4, first in the hole at (7,1) and then in the row where the enemy paces.
 * Each restart puts the player on the last checkpoint: (7,3) the first time, and (6,8) with door
 * (6,7) still open the second time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayDeathTest {
    /**
     * Waits through the dying screen 8 and dialog 11, closes the dialog, then waits until play is
     * back with no mode change pending.
     */
    static void dieAndRestart() {
        Game.waitFor("the death plays", () -> GameScreen.dying && GameScreen.screen == 8);
        Game.waitFor("dialog 11 shows", () -> GameScreen.screen == 4 && GameScreen.menuCode == 11);
        Game.closeDialog();
        Game.waitFor("the level restarts", () -> !GameScreen.dying && GameScreen.screen == 1 && GameScreen.pendingMode == 99);
        Game.sleep(300); // pendingMode clears as the restart begins
    }

    @Test
    public void aHoleAndTheEnemyKillAndTheLevelRestartsAtTheLastCheckpoint() {
        Game.start();
        Game.startLevel4At43();
        Game.steps(Game.DOWN, 3);
        Game.steps(Game.LEFT, 2); // into the hole (7,1)
        dieAndRestart();
        assertTrue(Game.at(7, 3));
        Game.steps(Game.UP, 2);
        Game.steps(Game.LEFT, 2);
        Game.press(Game.DOWN); // the lever opens the door to room C
        Game.steps(Game.RIGHT, 5);
        Game.step(Game.DOWN);
        Game.steps(Game.RIGHT, 2);
        assertTrue(Game.at(6, 8));
        // one step into the row where the enemy paces
        Player p = Game.player();
        GameScreen.instance.keyPressed(Game.DOWN);
        // The key is released as soon as the step starts; starting the step is enough to die.
        Game.waitFor("the step starts", () -> !p.isAligned());
        GameScreen.instance.keyReleased(Game.DOWN);
        dieAndRestart();
        assertTrue(Game.at(6, 8));
        // 32 means door (6,7) is still open after the restart.
        assertEquals(32, GameScreen.camera.getCellValue(6, 7));
    }
}
