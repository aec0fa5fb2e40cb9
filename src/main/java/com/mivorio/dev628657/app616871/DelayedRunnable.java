/*
 * Repeats a task on the main thread at 500 ms intervals until stop() is called, with the first run
 * coming one interval after start().
 */
package com.mivorio.dev628657.app616871;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop().
 */
public class DelayedRunnable {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public DelayedRunnable(final Runnable task) {
        loop = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Removing pending runs first means calling start twice still leaves only one loop
        // running.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
