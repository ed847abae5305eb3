/*
 * Drives a Lane by hand through a table of states, with no game running, and checks both nextValue
 * and the state advanceState leaves behind.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LaneRuleTest {
    @Test
    public void statesYieldStartFixedSlotCyclingHintsRewardAndLastWords() {
        Lane lane = new Lane();
        lane.start = 20;
        lane.fixed = 23;
        lane.value = 24;
        lane.count = 2;
        TileDef slot = new TileDef();
        slot.base = 10;
        slot.cycle = 3;
        lane.slots = new TileDef[] {slot, slot};
        lane.index = 0;
        // Each row sets the state directly, so the rows do not depend on the state left by the
        // previous one.
        int[] states = {0, 3, 2, 1, 1, 1, 1, 4, 3, 4, 5};
        // Example: state 3 gives fixed 23, state 0 gives start 20 and state 5 gives value 24,
        // while the state-1 rows give 11, 12, 13 and then 11 again.
        int[] values = {20, 23, 10, 11, 12, 13, 11, 14, 23, 14, 24};
        for (int i = 0; i < states.length; i++) {
            lane.state = (byte) states[i];
            assertEquals(values[i], lane.nextValue());
            lane.advanceState();
            // Example: state 4 goes to 3 at row 7 but to 5 at row 9.
            assertEquals(new int[] {3, 3, 1, 1, 1, 1, 1, 3, 3, 5, 5}[i], lane.state);
        }
    }
}
