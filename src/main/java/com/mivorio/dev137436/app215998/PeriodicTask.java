/*
 * Runs a Runnable repeatedly. Once posted, repeater runs task and then re-posts itself after
 * mIntervalMs, which defaults to 500 ms. The cycle ends when task is null.
 */
package com.mivorio.dev137436.app215998;

import android.os.Handler;

/**
 * A class to execute a Runnable periodically.
 */
public final class PeriodicTask {
    int mIntervalMs = 500;
    boolean running;
    Runnable task;
    Runnable repeater;
    Handler handler;

    public PeriodicTask(Runnable task) {
        this.task = task;
        repeater = new Runnable() {
            @Override
            public void run() {
                if (PeriodicTask.this.task != null) {
                    PeriodicTask.this.task.run();
                    handler.postDelayed(repeater, mIntervalMs);
                }
            }
        };

        // Binds to the Looper of the constructing thread, so the object must be built on a thread
        // that has one. The task then runs on that thread.
        handler = new Handler();
    }

}
