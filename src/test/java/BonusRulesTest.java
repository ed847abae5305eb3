import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BonusRulesTest {
    static void back(Level kept) {
        Game.waitFor("level 1 is back", () -> GameScreen.levelIx == 1 && GameScreen.mode == 0);
        assertSame(kept, GameScreen.level);
    }

    @Test
    public void pickupsJumpPastThresholdLessFacingExpiryKeepsTheBestAndNineLeaves() {
        Trip.toYearEntry("");
        Trip.toLevel("1492", 1);
        Level kept = GameScreen.level;
        // (1,6) leads to level 2 * 1 + 5
        Trip.toBonus(false);
        assertEquals(7, GameScreen.levelIx);
        Game.closeDialog();
        Trip.collect(50);
        // 57 pickups, jumpMargin 10: from the 48th on, a touched pickup jumps back onto the floor
        int left = 0;
        for (int col = 0; col < 60; col++) {
            left += GameScreen.camera.getCellOrDefault(5, col) == 14 ? 1 : 0;
        }
        assertEquals(10, left);
        Trip.timeUp();
        assertEquals(4, GameScreen.menuCode);
        assertEquals(50, GameScreen.levelStars[7]);
        Game.closeDialog();
        back(kept);
        // a lower score shows dialog 10 and keeps the best
        Trip.reenterBonus();
        Trip.timeUp();
        assertEquals(10, GameScreen.menuCode);
        assertEquals(50, GameScreen.levelStars[7]);
        Game.closeDialog();
        back(kept);
        // 9 while paused leaves the bonus level for the kept one, and the clock stops
        Trip.reenterBonus();
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the pause dialog shows", () -> GameScreen.paused && GameScreen.menuCode == 14);
        Game.press('9');
        back(kept);
        assertEquals(0, GameScreen.bonusDeadline);
        assertTrue(Game.at(1, 6));
    }
}
