package com.stream.alquran;

final class TrackChangeListener implements MetadataListener {
    final AudioService service;

    TrackChangeListener(AudioService paramAudioService) {
        service = paramAudioService;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata paramShoutcastMetadata) {
        // Cancelled first, so at most one check stays pending once a new one is scheduled below.
        service.cancelMetadataCheck();
        if ((paramShoutcastMetadata != null) && (paramShoutcastMetadata != ShoutcastMetadata.empty())) {
            String str1 = paramShoutcastMetadata.getSongTitle();
            if ((str1 != null) && (!"".equals(str1))) {
                // Rebuilding only on a changed title avoids redundant notification updates and
                // broadcasts.
                if ((service.currentItem == null) || (!str1.equals(service.currentItem.getTitle()))) {
                    AudioService localAudioService = service;
                    AudioItemBuilder localAudioItemBuilder = new AudioItemBuilder(service.currentItem);
                    localAudioItemBuilder.title = str1;
                    localAudioService.currentItem = localAudioItemBuilder.build();
                    service.updateNotification(service.getNotificationText());
                    service.broadcastItemChanged();
                }
                long l = NetworkUtils.isNetworkAvailable(service)
                        ? AudioService.METADATA_INTERVAL_NETWORK
                        : AudioService.METADATA_INTERVAL_NO_NETWORK;
                service.scheduleMetadataCheck(service.currentItem.getUri(), l);
                return;
            }
        }
        // A null, empty or untitled result falls back to resuming the last track, if there is one.
        if (service.lastTrack != null) {
            service.resumeTrack(service.lastTrack.getUri());
        }
    }
}
