/*
 * Starts level 4 with the star at (4,3) taken and, after Game.firstIntoExit, checks that the
 * unlock flag is set and saved as 1 in byte 17 of record 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayExitTest {
    @Test
    public void theExitOfLevel4OpensTheYearEntryUnlocksAndSaves() throws Exception {
        Game.start();
        Game.startLevel4At43();
        Game.firstIntoExit();
        assertTrue(GameScreen.unlockedAll);
        assertEquals(1, Game.record(1)[17]); // unlockedAll in the global record
    }
}
