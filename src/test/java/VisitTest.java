/*
 * From the year entry, types a visit's year and checks the guide's greeting in dialog 10 with that
 * year filled in. It also checks that the HUD is not painted and that closing the dialog returns
 * to the year entry for a second visit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VisitTest {
    static void visit(String year, int ix) {
        Trip.type(year);
        Game.waitFor("the guide of level " + ix + " speaks", () -> GameScreen.levelIx == ix && GameScreen.mode == 2
            && GameScreen.screen == 4 && GameScreen.menuCode == 10);
        assertEquals("Greetings from " + year + ". Where to next?", GameScreen.menuText);
        // The guide's name comes from the string table, using the nameIndex of the group at
        // selectedDoor.
        assertEquals("Guide of " + year, GameScreen.getString(GameScreen.level.groups[GameScreen.selectedDoor].nameIndex, 1));
    }

    @Test
    public void aVisitShowsItsGuideWithoutTheHudAndGoesBackToTheYearEntry() {
        Trip.toYearEntry("");
        visit("1215", 14);
        // no HUD: the star count (cyan digits at the bottom left) is not drawn
        assertFalse(Trip.any(Trip.shot(), 0x66ffff, 0, 200, 88, 220));
        Game.closeDialog();
        Game.waitFor("the year entry shows", () -> GameScreen.screen == 7);
        // 0x335577 in the top rows is the slide colour that Trip.toYearEntry also waits for.
        assertTrue(Trip.any(Trip.shot(), 0x335577, 0, 0, 176, 10));
        visit("1945", 24);
    }
}
