/*
 * Unlocks everything with the cheat from the main menu, then checks that start opens the year
 * entry (screen 7) while the main menu's level 25 stays loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUnlockedTest {
    @Test
    public void onceEverythingIsUnlockedStartOpensTheYearEntry() {
        Game.start();
        // The cheat 9 6 6 3 7 unlocks everything; each 6 also walks one step right.
        Game.press(57);
        Game.steps(Game.RIGHT, 2);
        Game.press(51);
        Game.press(55);
        assertTrue(GameScreen.unlockedAll);
        // The two LEFT steps undo the walk made by the 6s, so UP acts on Start game again.
        Game.steps(Game.LEFT, 2);
        Game.press(Game.UP);
        Game.waitFor("the year entry opens", () -> GameScreen.screen == 7);
        assertEquals(25, GameScreen.levelIx);
        assertEquals(3, GameScreen.mode);
    }
}
