import javax.microedition.lcdui.Image;

/** Steps shared by the year entry, visit and bonus tests. */
final class Trip {
    private Trip() {
    }

    /** Starts level 4 (taking its star), types keys, walks the second player into the exit and waits for the slides. */
    static void toYearEntry(String keys) {
        Game.start();
        Game.startLevel4At43();
        type(keys);
        Game.secondIntoExit();
        Game.waitFor("the slides are in", () -> shot()[70 * 176] == 0x335577 && shot()[200 * 176] == 0x335577);
    }

    static void type(String keys) {
        for (char c : keys.toCharArray()) {
            Game.press(c);
        }
    }

    /** Types the year of play level ix and waits until it is playable. */
    static void toLevel(String year, int ix) {
        type(year);
        Game.waitFor("level " + ix + " loads", () -> GameScreen.levelIx == ix && GameScreen.mode == 0);
        Game.closeDialog();
        Game.waitFor("play resumes", () -> GameScreen.screen == 1 && !GameScreen.bannerShown);
    }

    /** From the start of levels 0-3, walks the second player into the bonus entrance (3,6), or (1,6) past the slide. */
    static void toBonus(boolean east) {
        Game.press(Game.SWAP);
        Game.walk(east ? "622" : "262");
        Game.waitFor("dialog 8 shows", () -> GameScreen.mode == 1 && GameScreen.menuCode == 8);
    }

    /** Steps off the bonus entrance and back on, and closes dialog 8. */
    static void reenterBonus() {
        Game.step(Game.DOWN);
        Game.step(Game.UP);
        Game.waitFor("dialog 8 shows", () -> GameScreen.mode == 1 && GameScreen.menuCode == 8);
        Game.closeDialog();
    }

    /** Holds right along the bonus hall until one pickup short of score, then takes one more step. */
    static void collect(int score) {
        GameScreen.instance.keyPressed(Game.RIGHT);
        Game.waitFor("the bonus score reaches " + (score - 1), () -> GameScreen.bonusScore >= score - 1);
        GameScreen.instance.keyReleased(Game.RIGHT);
        Game.waitFor("the step ends", () -> Game.player().isAligned() && Game.player().tickCount == 0);
        Game.step(Game.RIGHT);
    }

    /** Waits until the bonus clock has run out and its dialog shows. */
    static void timeUp() {
        Game.waitFor("the clock runs", () -> GameScreen.bonusDeadline > 0);
        Game.sleep(Math.max(0, GameScreen.bonusDeadline - System.currentTimeMillis()));
        Game.dialogShows();
    }

    /** Paints the screen and returns its 176 x 220 pixels (RGB), row by row. */
    static int[] shot() {
        Image img = Image.createImage(176, 220);
        GameScreen.instance.paint(img.getGraphics());
        int[] px = new int[176 * 220];
        img.getRGB(px, 0, 176, 0, 0, 176, 220);
        for (int i = 0; i < px.length; i++) {
            px[i] &= 0xffffff;
        }
        return px;
    }

    /** Whether a pixel in [x0, x1) x [y0, y1) has colour rgb. */
    static boolean any(int[] px, int rgb, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (px[y * 176 + x] == rgb) {
                    return true;
                }
            }
        }
        return false;
    }
}
