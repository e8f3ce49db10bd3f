/*
 * Completes a file deletion for AudioCacheService. On success it clears the path's boolean flag,
 * resets its state to READY and broadcasts the deletion; on failure it sends an error message that
 * names the file.
 */
package com.stream.alquran;

final class DeleteFileCallback implements DeleteCallback {
    final AudioCacheService service;
    final String path;
    final String fileName;

    DeleteFileCallback(AudioCacheService paramAudioCacheService, String paramString1, String paramString2) {
        service = paramAudioCacheService;
        path = paramString1;
        fileName = paramString2;
    }

    @Override
    public final void onDeleteResult(boolean paramBoolean) {
        if (paramBoolean) {
            service.cache.putBoolean(path, false);
            service.cache.setItem(path, CacheState.READY);
            service.sendDeleted(path, fileName);
            return;
        }

        service.sendErrorMessage(path, service.getString(R.string.unable_to_delete_file, new Object[]{fileName}));
    }
}
