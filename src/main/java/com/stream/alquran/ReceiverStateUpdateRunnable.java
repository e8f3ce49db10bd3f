package com.stream.alquran;

final class ReceiverStateUpdateRunnable implements Runnable
{
    final Podcast12537_Episode$AudioCacheServiceReceiver 				receiver;

    ReceiverStateUpdateRunnable(Podcast12537_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;            
    }
    
    @Override
    public final void run() {
        // The live player state wins. The cached state for the current URI is shown only when the
        // player is neither playing nor paused, or is not bound.
        if (receiver.activity.audioService != null) {
            if (receiver.activity.audioService.isPlaying())
                Podcast12537_Episode.updateStatusText(receiver.activity, CacheState.PLAYING);
            else if (receiver.activity.audioService.isPaused())
                Podcast12537_Episode.updateStatusText(receiver.activity, CacheState.PAUSED);
            else if (receiver.activity.audioCache != null) {
                CacheState status = receiver.activity.audioCache.loadItem(receiver.activity.getCurrentUri());
                Podcast12537_Episode.updateStatusText(receiver.activity, status);
            }
        }
        else if (receiver.activity.audioCache != null) {
            CacheState status = receiver.activity.audioCache.loadItem(receiver.activity.getCurrentUri());
            Podcast12537_Episode.updateStatusText(receiver.activity, status);
        }

        // Menu items are refreshed in every case, even with neither service bound.
        receiver.activity.updateMenuItems();    
    }
}
