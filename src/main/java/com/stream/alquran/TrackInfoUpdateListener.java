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
  public final void onMetadataLoaded(TrackInfo paramTrackInfo)
  {
    if ((paramTrackInfo != null) && (paramTrackInfo != TrackInfo.empty()))
    {
      AudioService localAudioService = service;
      AudioItemBuilder localAudioItemBuilder = new AudioItemBuilder(service.currentItem);
      localAudioItemBuilder.title = paramTrackInfo.getTitle();
      localAudioService.currentItem = localAudioItemBuilder.build();
      service.updateNotification(service.getNotificationText());
      service.broadcastItemChanged();
    }
    service.metadataLoaded();
  }
}
