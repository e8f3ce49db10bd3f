/*
 * Defers AudioService.resumeTrack for a stored path so the call can run later as a Runnable.
 */
package com.stream.alquran;

final class ResumeTrackRunnable
  implements Runnable
{
  final AudioService service;
  final String path;

  ResumeTrackRunnable(AudioService paramAudioService, String paramString)
  {
    service = paramAudioService;
    path = paramString;
  }

  @Override
  public final void run() {
    service.resumeTrack(path);
  }
}
