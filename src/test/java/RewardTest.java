import static org.junit.Assert.*;

import org.junit.Test;

public class RewardTest {
    @Test
    public void theThresholdOpensTheLevelRewardAndWithLevelsOneToThreeDoneTheFirstYear() {
        Game.start();
        Game.startLevel4();
        Game.travel("1492");
        // precondition, long to play: levels 2 and 3 at their thresholds, level 1 short of it
        GameScreen.levelStars[1] = 15;
        GameScreen.levelStars[2] = 20;
        GameScreen.levelStars[3] = 20;
        Game.walk("22262"); // the level star, block a onto its mark: the guide's reward of 5
        Game.press(Game.RIGHT);
        RewardRuleTest.shows(12, "Thank you! Take these five stars.");
        assertFalse(GameScreen.cheatUnlocked);
        RewardRuleTest.shows(0, "You reached the goal of 1492!");
        assertTrue(GameScreen.levelStars[1] == 21 && GameScreen.menuCode == 9 && GameScreen.cheatUnlocked);
    }
}
