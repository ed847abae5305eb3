/*
 * Opens help from the main menu and checks that it pages from dialog 13 to 15 and then closes back
 * to the menu, level 25. The first time it pages with fire and key -5, the second time with the
 * left soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class HelpTest {
    static void showsHelp(int key) {
        Game.press(key);
        Game.waitFor("dialog 13", () -> GameScreen.screen == 4 && GameScreen.menuCode == 13);
        // The dialog text is the localized string with the same index as the dialog code.
        assertEquals(GameScreen.localizedStrings[13], GameScreen.menuText);
    }

    static void turns(int key, int next) {
        Game.press(key);
        // -1 means the dialog has closed, so the wait also requires screen 5, the menu.
        Game.waitFor("the page turns", () -> GameScreen.menuCode == next && (next != -1 || GameScreen.screen == 5));
    }

    @Test
    public void helpShowsDialog13ThenDialog15PagedByFiveFireOrTheLeftSoftKey() {
        Game.start();
        Game.steps(Game.RIGHT, 1);
        showsHelp(Game.UP);
        turns(Game.FIRE, 15);
        assertEquals(GameScreen.localizedStrings[15], GameScreen.menuText);
        turns(-5, -1);
        assertFalse(GameScreen.helpVisible);
        // on the menu, fire acts as up
        showsHelp(-5);
        turns(Game.LEFT_SOFT, 15);
        turns(Game.LEFT_SOFT, -1);
        assertEquals(25, GameScreen.levelIx);
    }
}
