import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class YearEntryRulesTest {
    static void await(int screen, int menuCode) {
        Game.waitFor("screen " + screen + ", dialog " + menuCode, () -> GameScreen.screen == screen && GameScreen.menuCode == menuCode);
    }

    @Test
    public void wrongLockedAndCancelledYearsCloseTheEntryAndPrefixesWaitForTheWholeYear() {
        Trip.toYearEntry("");
        // level 0 is not listed while locked: four rows, none at y 127
        assertFalse(Trip.any(Trip.shot(), 0xffffff, 40, 127, 84, 140));
        Trip.type("3");
        await(4, 6);
        Game.closeDialog();
        await(1, -1);
        Game.intoExit(Game.DOWN);
        Trip.type("1066");
        await(4, 7);
        Game.closeDialog();
        await(1, -1);
        Game.intoExit(Game.DOWN);
        Game.press(Game.RIGHT_SOFT);
        await(1, -1);
        Game.intoExit(Game.DOWN);
        // 14 is a prefix of 1492 and 1453; 145 passes over 1492 to 1453 (level 16, a visit)
        Trip.type("145");
        assertEquals(7, GameScreen.screen);
        Trip.type("3");
        Game.waitFor("the visit's guide speaks", () -> GameScreen.levelIx == 16 && GameScreen.menuCode == 10);
        Game.closeDialog();
        await(7, -1);
        // in mode 2 the right soft key does not cancel, and dialog 6 comes back to the entry
        Game.press(Game.RIGHT_SOFT);
        await(7, -1);
        Trip.type("3");
        await(4, 6);
        Game.closeDialog();
        await(7, -1);
        // 0800 is typed without its leading zero
        Trip.type("80");
        assertEquals(7, GameScreen.screen);
        Trip.type("0");
        Game.waitFor("level 13 loads", () -> GameScreen.levelIx == 13 && GameScreen.mode == 2);
    }
}
