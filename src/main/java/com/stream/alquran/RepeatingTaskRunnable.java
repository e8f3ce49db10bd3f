package com.stream.alquran;

import android.os.Handler;

final class RepeatingTaskRunnable implements Runnable {
    final RepeatingTask timer;

    RepeatingTaskRunnable(RepeatingTask paramRepeatingTask) {
        timer = paramRepeatingTask;
    }

    /**
     * The next run is posted after the task returns, so the spacing is intervalMs, 500 by default,
     * plus the task's run time.
     */
    @Override
    public final void run() {
        if (timer.task != null) {
            timer.task.run();
            Handler localHandler = timer.handler;
            Runnable localRunnable = timer.runnable;
            long l = timer.intervalMs;
            localHandler.postDelayed(localRunnable, l);
        }
    }
}
