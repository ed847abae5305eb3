/*
 * On a first run, UP on Start game loads level 4 and shows its banner. The banner keeps the year
 * as four digits, lowest first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartGameTest {
    @Test
    public void onAFirstRunStartLoadsLevel4WithItsYearOnTheBanner() {
        Game.start();
        Game.press(Game.UP);
        Game.waitFor("level 4 loads and shows its banner", () -> GameScreen.levelIx == 4 && GameScreen.mode == 0
            && GameScreen.bannerShown);
        assertEquals(1, GameScreen.screen);
        // 2001, lowest digit first
        assertArrayEquals(new int[] {1, 0, 0, 2}, GameScreen.bannerDigits);
        // 10, 100 and 1000 keep their highest digit
        for (int n : new int[] {10, 100, 1000}) {
            // showBanner is called directly with each power of ten to check that the highest digit
            // is kept; for example, 1000 gives {0,0,0,1}.
            GameScreen.showBanner(n);
            int[] digits = GameScreen.bannerDigits;
            assertEquals(n, digits[0] + 10 * digits[1] + 100 * digits[2] + 1000 * digits[3]);
        }
    }
}
