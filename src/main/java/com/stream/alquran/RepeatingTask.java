package com.stream.alquran;

import android.os.Handler;

public final class RepeatingTask
{
  private boolean running;
  int intervalMs = 500;
  Runnable task;
  Runnable runnable;
  Handler handler;

  public RepeatingTask(Runnable paramRunnable)
  {
    if (paramRunnable != null)
    {
      task = paramRunnable;
      runnable = new RepeatingTaskRunnable(this);
    }
    // The task runs on the constructing thread's Looper.
    handler = new Handler();
  }

  /**
   * Calling start while running does nothing, so only one chain of posts exists; stop removes the
   * pending post.
   */
  public final void start()
  {
    if (!running)
    {
      Handler localHandler = handler;
      Runnable localRunnable = runnable;
      int i = intervalMs;
      long l = i;
      localHandler.postDelayed(localRunnable, l);
      running = true;
    }
  }

  public final void stop()
  {
    Handler localHandler = handler;
    Runnable localRunnable = runnable;
    localHandler.removeCallbacks(localRunnable);
    running = false;
  }
}
