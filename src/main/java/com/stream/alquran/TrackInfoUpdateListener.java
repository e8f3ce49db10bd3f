package com.stream.alquran;

final class TrackInfoUpdateListener
  implements MetadataListener3
{
  final AudioService service;

  TrackInfoUpdateListener(AudioService paramAudioService)
  {
    service = paramAudioService;
  }

  /**
   * Only the title is taken from a non-empty result; metadataLoaded on the service runs in every
   * case.
   */
  @Override
  public final void onMetadataLoaded(TrackInfo trackInfo)
  {
    if ((trackInfo != null) && (trackInfo != TrackInfo.empty()))
    {
      AudioItemBuilder builder = new AudioItemBuilder(service.currentItem);
      builder.title = trackInfo.getTitle();
      service.currentItem = builder.build();
      service.updateNotification(service.getNotificationText());
      service.broadcastItemChanged();
    }
    service.metadataLoaded();
  }
}
