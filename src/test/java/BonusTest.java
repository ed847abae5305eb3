/*
 * Enters a bonus level from the entrance in level 1 and follows it to the end. The kept level goes
 * into savedLevel, the hall fills with pickups, and a clock with a shrinking bar runs. One pickup
 * scores one, and time-up shows dialog 10 before the same level, camera, player and position come
 * back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BonusTest {
    /**
     * Pure blue in 0xRRGGBB form, matched against screenshot pixels.
     */
    static final int BAR = 0x0000ff;

    @Test
    public void aBonusEntranceKeepsTheLevelAndTheClockBringsItBack() {
        Trip.toYearEntry("");
        Trip.toLevel("1492", 1);
        Level kept = GameScreen.level;
        TileMap keptCamera = GameScreen.camera;
        // (3,6) is the entrance at (exitX, exitY): level 2 * 1 + 6
        Trip.toBonus(true);
        assertEquals(8, GameScreen.levelIx);
        assertSame(kept, GameScreen.savedLevel);
        // a pickup on every floor cell of the hall but the player's
        for (int col = 2; col < 59; col++) {
            assertEquals(14, GameScreen.camera.getCellOrDefault(5, col));
        }
        // 57 matches the pickups on columns 2 to 58 checked above.
        assertEquals(57, GameScreen.levelThresholds[8]);
        Game.closeDialog();
        Game.waitFor("the clock runs", () -> GameScreen.bonusDeadline > 0);
        long left = GameScreen.bonusDeadline - System.currentTimeMillis();
        // The deadline starts once the intro closes, so after the wait more than 23000 and at most
        // 25000 ms remain.
        assertTrue(left > 23000 && left <= 25000);
        // the bar at the right edge runs from the full height down
        assertTrue(Trip.any(Trip.shot(), BAR, 171, 214, 176, 220));
        Game.step(Game.RIGHT);
        assertEquals(1, GameScreen.bonusScore);
        // The pickup cell turns back to floor value 1 once it is taken.
        assertEquals(1, GameScreen.camera.getCellOrDefault(5, 2));
        Game.sleep(2000);
        int[] px = Trip.shot();
        // After two seconds the bar's lowest rows are empty while its top is still drawn.
        assertTrue(Trip.any(px, BAR, 171, 0, 176, 10) && !Trip.any(px, BAR, 171, 214, 176, 220));
        Trip.timeUp();
        // Dialog 10 here, because a score of 1 is the first score for this bonus level.
        assertEquals(10, GameScreen.menuCode);
        assertEquals(1, GameScreen.levelStars[8]);
        Game.closeDialog();
        Game.waitFor("level 1 is back", () -> GameScreen.levelIx == 1 && GameScreen.mode == 0);
        assertSame(kept, GameScreen.level);
        assertSame(keptCamera, GameScreen.camera);
        assertEquals(1, GameScreen.currentPlayer);
        assertTrue(Game.at(3, 6));
    }
}
