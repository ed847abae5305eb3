/*
 * Checks that a mistyped unlock code changes nothing. The door code turns cheatFlag on and a
 * second entry turns it off, after which the lever door at (6,7) blocks again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CheatRuleTest {
    @Test
    public void onlyTheExactCodesCountAndTheSecondTogglesBack() {
        Game.start();
        Game.startLevel4();
        CheatTest.type("96673");
        // 96673 differs from the unlock code 96637 only in its last two digits.
        assertFalse(GameScreen.cheatUnlocked || GameScreen.unlockedAll || GameScreen.levelStars[0] != 0);
        CheatTest.type("38437325");
        assertTrue(GameScreen.cheatFlag);
        CheatTest.type("38437325");
        assertFalse(GameScreen.cheatFlag);
        Game.press(Game.SWAP);
        Game.walk("68");
        Game.press(Game.RIGHT); // the closed lever door blocks again
        assertTrue(Game.at(6, 6) && Game.player().nextTileY == 6);
    }
}
