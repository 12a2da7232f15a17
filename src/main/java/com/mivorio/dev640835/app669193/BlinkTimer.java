/*
 * Repeats a given tick on the main looper: start() queues a self-reposting runnable, which runs
 * the tick and then queues itself again 500 ms later, and stop() removes whatever is queued.
 */
package com.mivorio.dev640835.app669193;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second on the main thread, from start() until stop(), so the tick may
 * change views.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Runs the tick first and only then queues the next run, so ticks are at least 500 ms apart.
     */
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking; a second start begins the count again.
     */
    public void start() {
        // Removing first keeps a single chain, so two starts in a row still give one tick per
        // interval, the first 500 ms after the last start.
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
