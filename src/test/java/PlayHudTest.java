import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class PlayHudTest {
    /** 20 px of the HUD row from x, as the screen shows it. */
    static int[] shown(int x) {
        Image screen = Image.createImage(176, 220);
        GameScreen.instance.paint(screen.getGraphics());
        int[] px = new int[20 * 12];
        screen.getRGB(px, 0, 20, x, 204, 20, 12);
        return px;
    }

    @Test
    public void starsCountInTheHudAndASlideCarriesOn() {
        Game.start();
        Game.startLevel1();
        int[] score = shown(106);
        int[] global = shown(26);
        Game.step(Game.UP); // a level star: n/100
        assertEquals(1, GameScreen.levelStars[1]);
        assertFalse(Arrays.equals(score, shown(106)));
        Game.step(Game.UP);
        Game.step(Game.RIGHT);
        Game.step(Game.UP);
        Game.step(Game.RIGHT);
        Game.step(Game.DOWN); // one step onto the slide (3,5),(4,5) ends at (5,5)
        assertTrue(Game.at(5, 5));
        Game.steps(Game.LEFT, 2);
        Game.step(Game.DOWN); // a global star: n/20
        assertEquals(1, GameScreen.stars);
        assertFalse(Arrays.equals(global, shown(26)));
    }
}
