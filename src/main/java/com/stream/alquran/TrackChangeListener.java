/*
 * Handles stream metadata for AudioService. A non-empty song title replaces the current item's
 * title when it differs and schedules the next check. Any other result resumes the last track, if
 * there is one.
 */
package com.stream.alquran;

final class TrackChangeListener implements MetadataListener {
    final AudioService service;

    TrackChangeListener(AudioService paramAudioService) {
        service = paramAudioService;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        // Any pending check is cancelled on every result; only the song-title branch schedules a
        // new one.
        service.cancelMetadataCheck();
        if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
            String songTitle = metadata.getSongTitle();
            if ((songTitle != null) && (!"".equals(songTitle))) {
                if ((service.currentItem == null) || (!songTitle.equals(service.currentItem.getTitle()))) {
                    AudioItemBuilder builder = new AudioItemBuilder(service.currentItem);
                    builder.title = songTitle;
                    service.currentItem = builder.build();
                    service.updateNotification(service.getNotificationText());
                    service.broadcastItemChanged();
                }
                // The next check waits METADATA_INTERVAL_NETWORK when a network is available, and
                // METADATA_INTERVAL_NO_NETWORK otherwise.
                long interval = NetworkUtils.isNetworkAvailable(service)
                        ? AudioService.METADATA_INTERVAL_NETWORK
                        : AudioService.METADATA_INTERVAL_NO_NETWORK;
                service.scheduleMetadataCheck(service.currentItem.getUri(), interval);
                return;
            }
        }
        if (service.lastTrack != null) {
            service.resumeTrack(service.lastTrack.getUri());
        }
    }
}
