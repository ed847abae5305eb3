import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class YearEntryTest {
    static final int WHITE = 0xffffff, GOLD = 0xffcc00;

    @Test
    public void listsTheLevelsShowsTheDigitsAndLoadsTheYearSavingTheLevelLeft() throws Exception {
        // level 4's star is taken on the way; 9 6 6 3 7 unlocks level 0 and sets levels 0-3 to 79
        Trip.toYearEntry("96637");
        int[] px = Trip.shot();
        // five rows from y 75, 13 px apart (1066 to 2001), gold as each score is past its threshold
        for (int row = 0; row < 6; row++) {
            assertEquals("row " + row, row < 5, Trip.any(px, GOLD, 40, 75 + 13 * row, 84, 88 + 13 * row));
        }
        assertFalse(Trip.any(px, WHITE, 40, 75, 84, 140));
        Trip.type("10");
        assertArrayEquals(new char[] {'1', '0', ' ', ' '}, GameScreen.yearEntry);
        // the digits are centred on x 88 above the list; the cursor is drawn right of them
        assertTrue(Trip.any(Trip.shot(), WHITE, 60, 36, 88, 60));
        Trip.type("66");
        Game.waitFor("level 0 loads", () -> GameScreen.levelIx == 0 && GameScreen.mode == 0);
        // level 4 was saved on leaving: its record holds the second player as the current one
        RecordStore store = RecordStore.openRecordStore("BNT", false);
        assertEquals(1, store.getRecord(4 + 2)[1]);
        store.closeRecordStore();
    }
}
