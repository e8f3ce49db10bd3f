/*
 * Defers AudioService.prepareTrack for a stored path so the call can run later as a Runnable.
 */
package com.stream.alquran;

final class PrepareTrackRunnable
  implements Runnable
{
  final AudioService service;
  final String path;

  PrepareTrackRunnable(AudioService paramAudioService, String paramString)
  {
    service = paramAudioService;
    path = paramString;
  }

  @Override
  public final void run() {
    service.prepareTrack(path);
  }
}
