/*
 * Runs a task every intervalMs, 500 ms by default, on the Handler created in the constructor,
 * which needs a Looper on the constructing thread. start is ignored while the task is running, and
 * stop removes the pending run.
 */
package com.stream.alquran;

import android.os.Handler;

public final class RepeatingTask
{
  private boolean running;
  int intervalMs = 500;
  Runnable task;
  Runnable runnable;
  Handler handler;

  public RepeatingTask(Runnable task)
  {
    if (task != null)
    {
      this.task = task;
      runnable = new RepeatingTaskRunnable(this);
    }
    handler = new Handler();
  }

  public final void start()
  {
    if (!running)
    {
      handler.postDelayed(runnable, intervalMs);
      running = true;
    }
  }

  public final void stop()
  {
    handler.removeCallbacks(runnable);
    running = false;
  }
}
