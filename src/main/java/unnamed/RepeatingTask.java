/*
 * Runs a task at once and then every 500 ms on the main looper, by posting one Runnable again
 * after each run.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread again and again, every half second, from start() until stop().
 */
public class RepeatingTask {
    private static final long INTERVAL_MILLIS = 500;

    /**
     * Bound to the main looper, so the task runs on the main thread whichever thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The delay counts from the end of each run, so a slow task stretches the period.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public RepeatingTask(Runnable task) {
        this.task = task;
    }

    /** Starting a running task begins its cycle again instead of adding a second one. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
