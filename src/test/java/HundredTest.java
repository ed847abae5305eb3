import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HundredTest {
    @Test
    public void levelOnePlayedThroughReachesAHundredAndOpensDialogOne() {
        Game.start();
        Game.startLevel1();
        Game.walk("2224842"); // the level star, block a onto its mark, block b onto the plate
        Game.walk("6662");
        CharacterTest.talk(Game.RIGHT, 12); // the guide: 5
        Game.closeDialog();
        Game.walk("888888844");
        CharacterTest.talk(Game.LEFT, 30); // the keeper's booth
        Game.closeDialog();
        Game.walk("8");
        Game.press(Game.LEFT);
        Game.waitFor("the keeper's reward", () -> GameScreen.screen == 4 && GameScreen.menuCode == 32);
        Game.closeDialog(); // 30, and the level's goal
        Game.press(Game.SWAP);
        Game.walk("266666");
        CharacterTest.talk(Game.RIGHT, 20);
        Game.closeDialog();
        Game.walk("86688222"); // the smith's item
        CharacterTest.talk(Game.LEFT, 22); // 21
        Game.closeDialog();
        Game.walk("6");
        CharacterTest.talk(Game.RIGHT, 42); // the sage: 40, and the key door opens
        Game.closeDialog();
        assertEquals(1 + 5 + 30 + 21 + 40, GameScreen.levelStars[1]);
        Game.press(Game.SWAP);
        Game.walk("8688866666666666"); // through the key door along room D's stars
        Game.press(Game.RIGHT);
        RewardRuleTest.shows(1, "A perfect hundred in 1492! Nothing is left to find.");
        assertEquals(100, GameScreen.levelStars[1]);
    }
}
