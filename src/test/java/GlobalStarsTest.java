import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GlobalStarsTest {
    /** Player 0 holds the plate; player 1 takes the nine global stars of room B's top row and stops beside the one at (6,3). */
    static void toTheTenth() {
        Game.walk("442222");
        Game.press(Game.SWAP);
        Game.walk("26662666666666");
        Game.walk("444444444844448888");
    }

    @Test
    public void twentyGlobalStarsTakenInLevelsFourAndOneOpenTheGlobalReward() {
        Game.start();
        Game.startLevel4();
        toTheTenth();
        Game.step(Game.LEFT);
        assertEquals(10, GameScreen.stars);
        Game.walk("26668");
        Game.intoExit(Game.DOWN);
        Game.travelTo("1492", 1);
        toTheTenth();
        Game.press(Game.LEFT);
        RewardRuleTest.shows(0, "Twenty stars! The timeline thanks you. Keep collecting.");
        assertEquals(20, GameScreen.stars);
    }
}
