import static org.junit.Assert.*;

import org.junit.Test;

public class CharacterTest {
    static void talk(int key, int dialog) {
        Game.press(key);
        Game.waitFor("dialog " + dialog, () -> GameScreen.screen == 4);
        assertEquals(dialog, GameScreen.menuCode);
    }

    @Test
    public void charactersTalkThroughTheirLanesAndRewardWhatTheyAskFor() {
        Game.start();
        Game.startLevel4();
        Game.travel("1492");
        Game.walk("2224842"); // block a onto its mark, block b onto the plate
        Game.press(Game.SWAP);
        Game.walk("266666");
        talk(Game.RIGHT, 20);
        assertEquals("Smith of 1492", GameScreen.getString(GameScreen.level.groups[GameScreen.selectedDoor].nameIndex, 1));
        Game.closeDialog();
        talk(Game.RIGHT, 21);
        Game.closeDialog();
        Piece gate = GameScreen.getPickupAt(4, 18);
        assertFalse(gate.moved);
        Game.walk("86688222"); // the item of room C, through the door block a opened
        talk(Game.LEFT, 22);
        assertTrue(gate.moved);
        Game.closeDialog();
        assertEquals(1 + 21, GameScreen.levelStars[1]);
        talk(Game.LEFT, 23);
        Game.closeDialog();
        Game.walk("6");
        talk(Game.RIGHT, 42); // the sage waited for dialog 22
        assertTrue(GameScreen.getPickupAt(10, 3).moved);
        Game.closeDialog();
        assertEquals(1 + 21 + 40, GameScreen.levelStars[1]);
        talk(Game.RIGHT, 43);
        Game.closeDialog();
        Game.press(Game.SWAP); // player 0 gets global dialog 5 from the unlocked smith
        Game.walk("666666666");
        talk(Game.RIGHT, 5);
        assertEquals(0, GameScreen.menuSub);
        // its header is the first traveller's name (drawDialog, kind 1)
        assertTrue(GameScreen.lineKind[GameScreen.menuPage] == 1 && "Blue".equals(GameScreen.strings[18]));
    }
}
