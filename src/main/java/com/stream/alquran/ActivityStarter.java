/*
 * Wraps a startActivity call in a Runnable so the given intent can be launched by anything that
 * runs Runnables.
 */
package com.stream.alquran;

import android.content.Context;
import android.content.Intent;

public final class ActivityStarter implements Runnable {
   private final Context context;
   private final Intent intent;

   public ActivityStarter(Context context, Intent intent){
      this.context=context;
      this.intent=intent;
   }

   public void run() {
      context.startActivity(intent);
   }
}
