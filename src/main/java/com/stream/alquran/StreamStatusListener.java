/*
 * Checks the stream status metadata before playback: missing metadata or a status of 0 reports an
 * error.
 */
package com.stream.alquran;

final class StreamStatusListener implements MetadataListener {
    final AudioService service;

    StreamStatusListener(AudioService paramAudioService) {
        service = paramAudioService;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        if ((metadata == null) || (metadata == ShoutcastMetadata.empty())) {
            service.reportError(service.getString(R.string.error_accessing_audio_file));
            return;
        }

        if (metadata.getStatus() == 0) {
            service.reportError(service.getString(R.string.shoutcast_stream_offline));
            return;
        }

        // Unless playback has already failed, the start runnable is posted for 100 ms later, and
        // the current player is stopped and marked Stopped now, so the restart runs after the
        // stop.
        if (!service.playbackFailed) {
            service.handler.postDelayed(service.startRunnable, 100L);
            service.player.stop();
            service.state = PlaybackState.Stopped;
            service.sendStateChanged();
            return;
        }

        service.reportError(service.getString(R.string.error_accessing_audio_file));
    }
}
