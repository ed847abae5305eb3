/*
 * Checks the reward dialogs for level 1 reaching 100 and for the global count reaching 20. Both
 * counts are set one short before the stars are taken. shows waits for a dialog, checks its code
 * and text, and closes it with FIRE.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RewardRuleTest {
    static void shows(int dialog, String text) {
        Game.dialogShows();
        assertEquals(dialog, GameScreen.menuCode);
        assertEquals(text, GameScreen.menuText);
        Game.press(Game.FIRE);
    }

    @Test
    public void aHundredOpensDialogOneAfterTheThresholdAndTwentyGlobalStarsTheGlobalReward() {
        Game.start();
        Game.startLevel4();
        Game.travel("1492");
        GameScreen.levelStars[1] = 99; // precondition, long to play
        GameScreen.stars = 19;
        Game.press(Game.UP);
        shows(0, "You reached the goal of 1492!");
        shows(1, "A perfect hundred in 1492! Nothing is left to find.");
        Game.waitFor("the step onto the star ends", () -> GameScreen.screen == 1 && Game.at(4, 3));
        Game.walk("8");
        Game.press(Game.DOWN);
        shows(0, "Twenty stars! The timeline thanks you. Keep collecting.");
    }
}
