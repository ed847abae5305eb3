/*
 * TimerTask that runs a Runnable at once and then every period milliseconds on its own Timer
 * thread. cancelTimer stops both the task and the timer, and a second call does nothing.
 */
import java.util.Timer;
import java.util.TimerTask;

public final class Ticker extends TimerTask {
    private Runnable target;
    private Timer timer;

    public Ticker(Runnable target, int period) {
        this.target = target;
        this.timer = new Timer();
        this.timer.schedule(this, 0L, period);
    }

    public final void run() {
        this.target.run();
    }

    public final void cancelTimer() {
        if (this.timer == null) {
            return;
        }

        this.cancel();
        this.timer.cancel();
        this.timer = null;
    }
}
