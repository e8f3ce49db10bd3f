package com.stream.alquran;

final class PlaybackErrorListener implements RetryCallback {
    final AudioService service;

    PlaybackErrorListener(AudioService paramAudioService) {
        service = paramAudioService;
    }

    /**
     * With a usable first title, the title is applied and no retry is counted. Otherwise the
     * second title may be applied, the retry count grows and the delay is capped at 60000 ms, so
     * 90000 becomes 60000.
     */
    @Override
    public final void onRetry(String paramString1, String paramString2) {
        long l2 = 10000L;
        boolean bool = NetworkUtils.isNetworkAvailable(service);
        long l1;
        if (bool) {
            l1 = AudioService.RECONNECT_DELAY_NETWORK;
        } else {
            l1 = AudioService.RECONNECT_DELAY_NO_NETWORK;
        }
        // never reconnect sooner than ten seconds
        if (l1 >= 10000L) {
            // Example: a 5000 ms reconnect delay is raised to 10000.
            l2 = l1;
        }
        AudioService localObject;
        AudioItemBuilder localAudioItemBuilder;
        // Empty strings and "unspecified", in any letter case, do not count as titles.
        if ((paramString1 != null) && (!"".equals(paramString1)) && (!"unspecified".equalsIgnoreCase(paramString1))) {
            if ((service.currentItem == null) || (!paramString1.equals(service.currentItem.getTitle()))) {
                localObject = service;
                localAudioItemBuilder = new AudioItemBuilder(service.currentItem);
                localAudioItemBuilder.title = paramString1;
                localObject.currentItem = localAudioItemBuilder.build();
                service.updateNotification(service.getNotificationText());
                service.broadcastItemChanged();
            }
            service.clearRetries();
        } else {
            if ((paramString2 != null) && (!"".equals(paramString2)) && (!"unspecified".equalsIgnoreCase(paramString2))
                    && ((service.currentItem == null) || (!paramString2.equals(service.currentItem.getTitle())))) {
                localObject = service;
                localAudioItemBuilder = new AudioItemBuilder(service.currentItem);
                localAudioItemBuilder.title = paramString2;
                localObject.currentItem = localAudioItemBuilder.build();
                service.updateNotification(service.getNotificationText());
                service.broadcastItemChanged();
            }
            ++service.retryCount;
            if (bool) {
                l2 = AudioService.RETRY_DELAY_NETWORK;
            } else {
                l2 = AudioService.RETRY_DELAY_NO_NETWORK;
            }
            if (l2 > 60000L) {
                l2 = 60000L;
            }
        }
        // The player is released even when no reconnect follows, which happens once retryCount
        // reaches the limit for the current network state.
        service.releasePlayer();
        int k = bool ? AudioService.MAX_RETRIES_NETWORK : AudioService.MAX_RETRIES_NO_NETWORK;
        if (service.retryCount < k) {
            service.scheduleReconnect(service.currentItem.getUri(), l2);
        }
        service.sendStateChanged();
    }
}
