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
    }
}
