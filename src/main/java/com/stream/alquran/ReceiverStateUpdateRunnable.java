/*
 * Refreshes the episode screen's status text and menu items for its current URI. A bound service
 * that is playing or paused reports PLAYING or PAUSED. Otherwise, or with no service bound, the
 * state comes from the audio cache entry for the current URI, and with neither source the status
 * text is left unchanged. Menu items are updated on every run.
 */
package com.stream.alquran;

final class ReceiverStateUpdateRunnable implements Runnable
{
    final Podcast12537_Episode$AudioCacheServiceReceiver 				receiver;

    ReceiverStateUpdateRunnable(Podcast12537_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;            
    }
    
    @Override
    public final void run() {
        if (receiver.activity.audioService != null) {
            if (receiver.activity.audioService.isPlaying())
                receiver.activity.updateStatusText(CacheState.PLAYING);
            else if (receiver.activity.audioService.isPaused())
                receiver.activity.updateStatusText(CacheState.PAUSED);
            else if (receiver.activity.audioCache != null) {
                CacheState status = receiver.activity.audioCache.loadItem(receiver.activity.getCurrentUri());
                receiver.activity.updateStatusText(status);
            }
        }
        else if (receiver.activity.audioCache != null) {
            CacheState status = receiver.activity.audioCache.loadItem(receiver.activity.getCurrentUri());
            receiver.activity.updateStatusText(status);
        }

        receiver.activity.updateMenuItems();    
    }
}
