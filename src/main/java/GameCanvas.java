/*
 * Abstract full-screen canvas that checks once whether MIDI playback is available, loads five MIDI
 * tracks from a packed resource, and plays one track at a time through a single static Player. A
 * Ticker calls run every 50 ms, and run calls the subclass's gameLoop. Once quitRequested is set,
 * run cancels the ticker and destroys the midlet.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public abstract class GameCanvas extends Canvas implements Runnable {
    public static KeanuMidlet midlet;
    public static boolean soundOn = true;
    public Ticker ticker;
    public static boolean quitRequested;
    /**
     * Raw MIDI data indexed by track number 0 to 4. It stays null until loadMidiData runs with
     * MIDI supported, and while it is null playTrack plays nothing.
     */
    private static byte[][] midiData;
    /**
     * Set to -1 when nothing is playing. stopTrack touches the player only when this is not -1.
     */
    private int currentTrack = -1;
    private static boolean midiSupported;
    private static Player player;

    public GameCanvas(KeanuMidlet midlet1) {
        midlet = midlet1;
        this.setFullScreenMode(true);

        try {
            // Class.forName throws on devices without the media API, so control reaches the catch
            // and MIDI stays off. Catching Throwable also covers class-loading errors.
            Class.forName("javax.microedition.media.Manager");
            String[] supportedProtocols;
            if ((supportedProtocols = Manager.getSupportedProtocols("audio/midi")) != null && supportedProtocols.length > 0) {
                midiSupported = true;
                System.getProperty("microedition.platform").startsWith("Nokia66");
            }
        } catch (Throwable e) {
            midiSupported = false;
        }

        midlet = midlet1;
    }

    /**
     * Draws the whole image as one region so that a transform, such as a mirror or rotation, can
     * be applied at an anchor point.
     */
    public static final void drawRegion(Graphics graphics, Image image, int x, int y, int anchor, int transform) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    /**
     * Stops any previous track first, so only one Player exists at a time. currentTrack records
     * the track even when MIDI is unsupported or creating the player fails.
     */
    public final void playTrack(int track) {
        if (soundOn) {
            if (midiSupported && midiData != null && midiData[track] != null) {
                this.stopTrack();

                try {
                    ByteArrayInputStream stream = new ByteArrayInputStream(midiData[track]);
                    player = Manager.createPlayer(stream, "audio/midi");
                    stream.close();
                    player.start();
                } catch (Exception e) {
                }
            }

            this.currentTrack = track;
        }
    }

    public final void stopTrack() {
        try {
            if (this.currentTrack != -1 && midiSupported) {
                player.stop();
                player.close();
            }

            this.currentTrack = -1;
        } catch (Exception e) {
        }
    }

    /**
     * Runs only while midiData is null, so later calls do nothing. Any failure is printed.
     */
    public static final void loadMidi() {
        if (midiData == null) {
            try {
                ResourceReader reader = new ResourceReader("/res/a");
                loadMidiData(reader);
                reader.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs midiSupported, which a GameCanvas constructor sets, and reads nothing without it. The
     * five records read after seek(15) become tracks 0 to 4.
     */
    public static final void loadMidiData(ResourceReader reader) {
        if (midiSupported) {
            reader.seek(15);
            midiData = new byte[5][];

            for (int i = 0; i < 5; i++) {
                midiData[i] = reader.readNext();
            }
        }
    }

    /**
     * Called by the Ticker on each period.
     */
    public final void run() {
        this.gameLoop();
        if (quitRequested) {
            this.stopTicker();
            midlet.destroyApp(true);
        }
    }

    /**
     * Cancels any existing ticker first, so two timers never drive gameLoop at the same time. The
     * new ticker fires at once and then every 50 ms.
     */
    public final void startTicker() {
        this.stopTicker();
        this.ticker = new Ticker(this, 50);
    }

    public final void stopTicker() {
        if (this.ticker != null) {
            // Cancelling stops future runs. A run already in progress on the timer thread can
            // still finish.
            this.ticker.cancelTimer();
            Thread.yield();
            this.ticker = null;
        }

    }

    public abstract void gameLoop();
}
