/*
 * Pauses level 4 with the soft keys, with the hidden-canvas callback and with key 9, and goes
 * through menu 26's entries, checking where the traveller stands after each. toMenu and
 * waitForPlay run in that order. toMenu pauses twice to reach menu 26, scrolls to a label and
 * picks it. waitForPlay then polls until play is back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayPauseTest {
    static void assertPaused() {
        // Paused means all three together: the flag, screen 4 and dialog code 14.
        assertTrue(GameScreen.paused && GameScreen.screen == 4 && GameScreen.menuCode == 14);
    }

    static void toMenu(String label) {
        Game.press(Game.RIGHT_SOFT);
        assertPaused();
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("menu 26 shows", () -> GameScreen.levelIx == 26 && "Continue".equals(GameScreen.dropdownText));
        // Each RIGHT moves the dropdown on by one item, so the label is found by its text rather
        // than its position.
        while (!label.equals(GameScreen.dropdownText)) {
            Game.step(Game.RIGHT);
        }
        Game.pick();
        waitForPlay();
    }

    static void waitForPlay() {
        // yearTextVisible comes back at the end of a level entry, after its banner has shown
        Game.waitFor("play resumes", () -> GameScreen.levelIx == 4 && GameScreen.yearTextVisible && GameScreen.screen == 1
            && !GameScreen.paused && GameScreen.pendingMode == 99 && !GameScreen.bannerShown);
        // The extra 300 ms gives the resumed level a margin after the polled state turns true,
        // before the test sends more keys.
        Game.sleep(300);
    }

    @Test
    public void pauseResumesRestartsAndItsMenuSavesThenContinuesOrRestarts() throws Exception {
        Game.start();
        Game.startLevel4At43();
        toMenu("Continue"); // entering the menu saves level 4 with the star taken at (4,3)
        assertEquals(1, Game.record(4 + 2)[5]);
        Game.steps(Game.DOWN, 3); // the route tile (7,3)
        Game.step(Game.RIGHT);
        Level level = GameScreen.level;
        // hideNotify is called directly, as it would be when the canvas is hidden, and must leave
        // the game paused.
        GameScreen.instance.hideNotify();
        assertPaused();
        Game.press(Game.LEFT_SOFT);
        assertFalse(GameScreen.paused);
        assertEquals(1, GameScreen.screen);
        Game.press(Game.RIGHT_SOFT);
        assertPaused();
        Game.press('9');
        waitForPlay();
        assertTrue(Game.at(7, 3));
        Game.step(Game.RIGHT);
        toMenu("Continue");
        // assertSame shows that Continue keeps the same Level object and does not load the level
        // again.
        assertSame(level, GameScreen.level);
        assertTrue(Game.at(7, 4));
        // Restart level puts the traveller back on (7,3), not on (7,4) where it stood when the
        // menu opened.
        toMenu("Restart level");
        assertTrue(Game.at(7, 3));
    }
}
