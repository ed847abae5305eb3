/*
 * Checks that a bonus score of 50 in the last bonus level still short of 50 opens dialog 4 at
 * time-up, then on fire global dialog 2 with its text, and finally returns to level 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BonusRewardTest {
    @Test
    public void fiftyInEveryBonusLevelOpensGlobalDialog2() {
        Trip.toYearEntry("");
        Trip.toLevel("1492", 1);
        // precondition: the seven other bonus levels already hold 50 (a full bonus run each)
        for (int ix = 5; ix < 13; ix++) {
            if (ix != 7) {
                GameScreen.levelStars[ix] = 50;
            }
        }
        Trip.toBonus(false);
        Game.closeDialog();
        Trip.collect(50);
        Trip.timeUp();
        assertEquals(4, GameScreen.menuCode);
        // Fire on dialog 4 moves on to global dialog 2 rather than straight back to the level.
        Game.press(Game.FIRE);
        Game.waitFor("dialog 2 shows", () -> GameScreen.screen == 4 && GameScreen.menuCode == 2);
        assertEquals("Every bonus room cleared! Time itself is impressed.", GameScreen.menuText);
        Game.closeDialog();
        Game.waitFor("level 1 is back", () -> GameScreen.levelIx == 1 && GameScreen.mode == 0);
    }
}
