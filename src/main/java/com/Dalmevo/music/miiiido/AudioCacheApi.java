package com.Dalmevo.music.miiiido;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {

    /**
     * Told of every change of an item's status.
     */
    interface AudioCacheListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }
}
