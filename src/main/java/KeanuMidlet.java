import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
  App entry point. Owns the display and the game screen and starts it on first launch.
*/
public class KeanuMidlet extends MIDlet {
    public Display display;
    public GameScreen screen;

    public final void startApp() {
        // startApp also runs after each resume, so the null check creates the screen and starts
        // its ticker only on first launch.
        if (screen == null) {
            display = Display.getDisplay(this);
            screen = new GameScreen(this);
            display.setCurrent(screen);
            screen.startTicker();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        notifyDestroyed();
    }
}
