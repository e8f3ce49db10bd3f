/*
 * Reacts to a failed stream attempt for AudioService. It updates the current item's title from the
 * stream or fallback title and picks a reconnect delay. It then releases the player, schedules a
 * reconnect while the retry count is below the network-dependent limit, and always broadcasts the
 * state.
 */
package com.stream.alquran;

final class PlaybackErrorListener implements RetryCallback {
    final AudioService service;

    PlaybackErrorListener(AudioService paramAudioService) {
        service = paramAudioService;
    }

    @Override
    public final void onRetry(String streamTitle, String fallbackTitle) {
        long delay = 10000L;
        boolean networkAvailable = NetworkUtils.isNetworkAvailable(service);
        long reconnectDelay;
        // The reconnect delay replaces the 10-second default only when it is at least 10000 ms; a
        // value of 5000 leaves the delay at 10000.
        if (networkAvailable) {
            reconnectDelay = AudioService.RECONNECT_DELAY_NETWORK;
        } else {
            reconnectDelay = AudioService.RECONNECT_DELAY_NO_NETWORK;
        }
        // never reconnect sooner than ten seconds
        if (reconnectDelay >= 10000L) {
            delay = reconnectDelay;
        }
        AudioItemBuilder builder;
        // An empty title, or "unspecified" in any letter case, counts as no title. A real stream
        // title clears the retries before the limit check below.
        if ((streamTitle != null) && (!"".equals(streamTitle)) && (!"unspecified".equalsIgnoreCase(streamTitle))) {
            if ((service.currentItem == null) || (!streamTitle.equals(service.currentItem.getTitle()))) {
                builder = new AudioItemBuilder(service.currentItem);
                builder.title = streamTitle;
                service.currentItem = builder.build();
                service.updateNotification(service.getNotificationText());
                service.broadcastItemChanged();
            }
            service.clearRetries();
        } else {
            if ((fallbackTitle != null) && (!"".equals(fallbackTitle)) && (!"unspecified".equalsIgnoreCase(fallbackTitle))
                    && ((service.currentItem == null) || (!fallbackTitle.equals(service.currentItem.getTitle())))) {
                builder = new AudioItemBuilder(service.currentItem);
                builder.title = fallbackTitle;
                service.currentItem = builder.build();
                service.updateNotification(service.getNotificationText());
                service.broadcastItemChanged();
            }
            // Without a stream title, the retry count grows and the delay becomes the retry delay
            // for the current network state, capped at 60000 ms; a value of 90000 would become
            // 60000.
            ++service.retryCount;
            if (networkAvailable) {
                delay = AudioService.RETRY_DELAY_NETWORK;
            } else {
                delay = AudioService.RETRY_DELAY_NO_NETWORK;
            }
            if (delay > 60000L) {
                delay = 60000L;
            }
        }
        service.releasePlayer();
        int maxRetries = networkAvailable ? AudioService.MAX_RETRIES_NETWORK : AudioService.MAX_RETRIES_NO_NETWORK;
        if (service.retryCount < maxRetries) {
            service.scheduleReconnect(service.currentItem.getUri(), delay);
        }
        service.sendStateChanged();
    }
}
