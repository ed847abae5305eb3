import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class PlayWalkTest {
    static void hold(int key) {
        GameScreen.instance.keyPressed(key);
        Game.sleep(300);
        GameScreen.instance.keyReleased(key);
        Game.sleep(60);
    }

    @Test
    public void walkSwapAndLookMoveTheView() {
        Game.start();
        Game.startLevel4At43();
        TileMap view = GameScreen.camera;
        Game.step(Game.RIGHT);
        Game.step(GameScreen.instance.getKeyCode(Canvas.DOWN));
        assertTrue(Game.at(5, 4));
        // the view centres on the traveller: 4*24+12-88 = 20 px in, 5*24+12-110 = 22 px down
        assertEquals(20, view.scrollX);
        assertEquals(22, view.scrollY);
        Game.steps(Game.LEFT, 2);
        assertEquals(0, view.scrollX);
        // 0 swaps to the traveller three columns away: the view starts 72 px off and glides 30 px a tick
        GameScreen.instance.stopTicker();
        Game.sleep(100);
        GameScreen.instance.keyPressed(Game.SWAP);
        GameScreen.instance.gameLoop();
        GameScreen.instance.keyReleased(Game.SWAP);
        assertEquals(1, GameScreen.currentPlayer);
        assertEquals(42, view.offsetX);
        GameScreen.instance.startTicker();
        Game.waitFor("the view reaches (5,5)", () -> view.scrollX == 44 && view.offsetX == 0);
        // look mode: directions and 1 3 7 9 scroll the view, nobody walks; * or # leaves it
        Game.press(Game.STAR);
        assertEquals(6, GameScreen.screen);
        hold(Game.RIGHT);
        int x = view.scrollX;
        assertTrue(x > 44);
        hold('9');
        assertTrue(view.scrollX > x && view.scrollY > 22);
        x = view.scrollX;
        int y = view.scrollY;
        hold('1');
        assertTrue(view.scrollX < x && view.scrollY < y);
        assertTrue(Game.at(5, 5) && GameScreen.level.players[0].tileY == 2);
        Game.press(Game.HASH);
        assertEquals(1, GameScreen.screen);
        Game.waitFor("the view comes back", () -> view.scrollX == 44 && view.scrollY == 22);
    }
}
