/*
 * Delete callback that the loader receiver passes to FileDeleteTask after a merge-load; it keeps
 * the service and path, but onResult ignores the outcome.
 */
package com.mivorio.dev483435.app1047550;

final class MergeDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    MergeDeleteCallback(AudioCacheService audioCacheService, String deletedPath) {
        service = audioCacheService;
        path = deletedPath;
    }

    @Override
    public final void onResult(boolean deleted) {
    }
}
