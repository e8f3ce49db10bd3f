/*
 * Runs the task and then reposts itself, so each interval is measured from the end of the previous
 * run.
 */
package com.stream.alquran;

final class RepeatingTaskRunnable implements Runnable {
    final RepeatingTask timer;

    RepeatingTaskRunnable(RepeatingTask timer) {
        this.timer = timer;
    }

    @Override
    public final void run() {
        if (timer.task != null) {
            timer.task.run();
            timer.handler.postDelayed(timer.runnable, timer.intervalMs);
        }
    }
}
