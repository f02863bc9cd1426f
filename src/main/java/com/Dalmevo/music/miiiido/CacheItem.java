package com.Dalmevo.music.miiiido;

/**
 * One entry of an AudioCacheMap: the item's status, download progress, whether its file is kept,
 * and the file a download writes until it completes.
 */
public final class CacheItem {

    public enum ItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    ItemStatus status = ItemStatus.READY;
    int progress;
    boolean keep;
    String tempPath;

    static CacheItem empty() {
        return new CacheItem();
    }
}
