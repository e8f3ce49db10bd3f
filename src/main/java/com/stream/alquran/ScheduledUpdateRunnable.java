/*
 * Runnable that calls AudioService.performScheduledUpdate when it runs, with no arguments.
 */
package com.stream.alquran;

final class ScheduledUpdateRunnable
  implements Runnable
{
  final AudioService service;

  ScheduledUpdateRunnable(AudioService paramAudioService)
  {
    service = paramAudioService;
  }

  @Override
  public final void run() {
    service.performScheduledUpdate();
  }
}
