/*
 * Builds up progress with the cheat and a saved level 4, then opens reset progress from the
 * options of menu 26 and answers its dialog 10 twice. The right soft key keeps everything. The
 * left soft key clears the level stars, both unlock flags, the saved level index and records 1 to
 * 6. The test ends by checking that start from the main menu loads level 4 again instead of the
 * year entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResetTest {
    /**
     * UP on the selected item opens the prompt. nukeActive marks the reset dialog as open,
     * together with dialog code 10.
     */
    static void prompt() {
        Game.press(Game.UP);
        Game.waitFor("dialog 10 asks", () -> GameScreen.screen == 4 && GameScreen.menuCode == 10 && GameScreen.nukeActive);
    }

    @Test
    public void resetAsksThenCancelKeepsAndConfirmClearsScoresUnlocksAndSavedLevels() throws Exception {
        Game.start();
        // progress: the cheat 9 6 6 3 7 (each 6 walks right) unlocks all and gives levels 0-3 79
        Game.press(57);
        Game.steps(Game.RIGHT, 2);
        Game.press(51);
        Game.press(55);
        Game.steps(Game.LEFT, 2);
        // a saved level: year 2001 opens level 4, which saves itself once its intro starts
        Game.press(Game.UP);
        Game.waitFor("the year entry", () -> GameScreen.screen == 7);
        // The key codes of 2, 0, 0 and 1 are sent in typing order.
        for (int key : new int[] {50, 48, 48, 49}) {
            Game.press(key);
        }
        Game.waitFor("level 4", () -> GameScreen.levelIx == 4);
        Game.closeDialog();
        // pause, menu 26, options, reset progress
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("menu 26", () -> GameScreen.levelIx == 26 && "Continue".equals(GameScreen.dropdownText));
        // Three steps right from Continue reach the fourth item, options.
        Game.steps(Game.RIGHT, 3);
        Game.pick();
        Game.waitFor("options", () -> GameScreen.levelIx == 27 && GameScreen.dropdownText != null);
        Game.steps(Game.RIGHT, 1);
        prompt();
        assertEquals("Yes", GameScreen.getString(11, 1));
        assertEquals("No", GameScreen.getString(12, 1));

        // The right soft key answers No: the scores, flags and records 1 and 6 stay as they were.
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the prompt closes", () -> GameScreen.screen == 5 && !GameScreen.nukeActive);
        Game.sleep(200);
        assertEquals(79, GameScreen.levelStars[1]);
        assertTrue(GameScreen.unlockedAll && GameScreen.cheatUnlocked);
        assertEquals(79, Game.record(1)[4]);
        assertEquals(69, Game.record(6)[0]);

        prompt();
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the reset", () -> GameScreen.mode == 3 && GameScreen.levelStars[1] == 0);
        // new byte[13] is thirteen zeros, one for each level score slot.
        assertArrayEquals(new byte[13], GameScreen.levelStars);
        assertFalse(GameScreen.unlockedAll || GameScreen.cheatUnlocked);
        assertEquals(-1, GameScreen.savedLevelIx);
        // After the reset, each of records 1 to 6 holds a single zero byte.
        for (int id = 1; id <= 6; id++) {
            assertArrayEquals(new byte[1], Game.record(id));
        }
        // back to the main menu: start loads level 4 again, not the year entry
        Game.waitFor("the player stands", () -> Game.player().isAligned());
        // Back leaves the options for the main menu, level index 25.
        while (!"Back".equals(GameScreen.dropdownText)) {
            Game.step(Game.RIGHT);
        }
        Game.pick();
        Game.waitFor("the main menu", () -> GameScreen.levelIx == 25 && "Start game".equals(GameScreen.dropdownText));
        Game.press(Game.UP);
        Game.waitFor("level 4", () -> GameScreen.levelIx == 4 && GameScreen.mode == 0 && GameScreen.screen == 1);
    }
}
