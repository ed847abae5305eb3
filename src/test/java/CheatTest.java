/*
 * Types the unlock code and checks that all four star counts become 79, both in memory and in
 * record 1 of store BNT. It then types the door code, checks every level flag gains bit 256 and
 * two shapes clear, and walks through the lever door to the year entry and on to 1066.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class CheatTest {
    /**
     * Each char is passed as its key code, so digits press the number keys.
     */
    static void type(String keys) {
        for (char c : keys.toCharArray()) {
            Game.press(c);
        }
    }

    @Test
    public void theFirstCodeUnlocksAndSavesEverythingTheSecondOpensDoorsAndShapes() throws Exception {
        Game.start();
        Game.startLevel4();
        type("96637");
        assertTrue(GameScreen.cheatUnlocked && GameScreen.unlockedAll);
        // Record 1 holds the four star counts at bytes 3 to 6 and two set flags at bytes 16 and
        // 17.
        byte[] global = RecordStore.openRecordStore("BNT", false).getRecord(1);
        for (int i = 0; i < 4; i++) {
            assertTrue(GameScreen.levelStars[i] == 79 && global[3 + i] == 79);
        }
        assertTrue(global[16] == 1 && global[17] == 1);
        type("38437325");
        assertTrue(GameScreen.cheatFlag);
        for (short flag : GameScreen.level.flags) {
            assertTrue((flag & 256) != 0);
        }
        // The door code also clears these two shape bits.
        assertTrue(!GameScreen.camera.isBitSet(12, 5) && !GameScreen.camera.isBitSet(2, 12));
        Game.press(Game.SWAP);
        Game.walk("686"); // through the closed lever door
        assertTrue(Game.at(6, 7) && GameScreen.camera.getCellValue(6, 7) == 31);
        Game.walk("4");
        Game.press(Game.DOWN);
        Game.waitFor("the year entry", () -> GameScreen.screen == 7);
        // With everything unlocked, 1066 loads level 0.
        type("1066");
        Game.waitFor("level 0 loads", () -> GameScreen.levelIx == 0 && GameScreen.screen == 4);
    }
}
