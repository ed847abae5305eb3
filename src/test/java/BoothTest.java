/*
 * Checks the keeper's quest in 1492: talking brings the booth, and stepping in starts a ride that
 * carries player 0 over the item at (9,4). Reward dialog 32 then ends the ride with the selector
 * cleared and 30 stars. pixels counts colours in a painted frame to show that the booth and the
 * player are drawn.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class BoothTest {
    /**
     * Paints one frame into an off-screen 176x220 image and counts the pixels equal to rgb.
     */
    static int pixels(int rgb) {
        Image frame = Image.createImage(176, 220);
        GameScreen.instance.paint(frame.getGraphics());
        int[] px = new int[176 * 220];
        frame.getRGB(px, 0, 176, 0, 0, 176, 220);
        int n = 0;
        for (int p : px) {
            // The mask drops the alpha byte, so only the 24-bit colour is compared.
            n += (p & 0xffffff) == rgb ? 1 : 0;
        }
        return n;
    }

    /** Talks to the keeper (dialog 30: the booth appears) and steps into the booth. */
    static Actor ride() {
        Game.walk("4888");
        CharacterTest.talk(Game.LEFT, 30);
        Game.closeDialog();
        Game.walk("8");
        Game.press(Game.LEFT);
        Game.waitFor("the ride starts", () -> GameScreen.screen == 2);
        // The booth is the level's selector actor while the ride runs.
        return GameScreen.level.selector;
    }

    @Test
    public void theKeepersQuestBringsTheBoothWhoseRidePicksUpTheItemAndEndsTheQuest() {
        Game.start();
        Game.startLevel4();
        Game.travel("1492");
        // No booth exists before the keeper's dialog 30.
        assertNull(GameScreen.level.selector);
        Actor booth = ride();
        assertTrue(booth.tileX == 9 && booth.tileY <= 2);
        // the ride item shows; the booth (0x00aa88) carries player 0 (0x2244ff)
        assertEquals(12, GameScreen.camera.getEntryValue(9, 4));
        assertTrue(pixels(0x2244ff) > 100 && pixels(0x00aa88) > 100);
        Game.waitFor("the keeper's reward", () -> GameScreen.screen == 4);
        assertEquals(32, GameScreen.menuCode);
        // An entry value of -1 means the item is gone from (9,4).
        assertTrue(Game.at(8, 2) && GameScreen.level.selector == null && GameScreen.camera.getEntryValue(9, 4) == -1);
        Game.closeDialog();
        assertEquals(30, GameScreen.levelStars[1]);
    }
}
