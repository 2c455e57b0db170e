/*
 * start posts the first tick one interval later, not at once, and each tick runs the action and
 * reposts itself while running is set; stop clears the flag and removes the queued tick. All posts
 * go to the main looper, so the action runs on the main thread.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its action every half second on the main thread between start and stop. The screens use
 * it to blink the current-time text while playback is paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLISECONDS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Checked again here so a tick queued before stop cannot run the action after it.
            if (running) {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLISECONDS);
            }
        }
    };

    public BlinkTimer(Runnable action) {
        this.action = action;
    }

    /**
     * A second start while running does not add a second series of ticks.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLISECONDS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
