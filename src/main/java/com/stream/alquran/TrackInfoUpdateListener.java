package com.stream.alquran;

final class TrackInfoUpdateListener
  implements TrackInfoListener
{
  final AudioService service;

  TrackInfoUpdateListener(AudioService paramAudioService)
  {
    service = paramAudioService;
  }

  /**
   * Only the title is taken from a non-empty result; access$4200 on the service runs in every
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
    AudioService.access$4200(service);
  }
}
