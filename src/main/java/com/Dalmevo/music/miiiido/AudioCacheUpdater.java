package com.Dalmevo.music.miiiido;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download, extra.KEY, as downloaded and kept in the cache file
 * extra.AUDIO_CACHE_FILENAME that it was started for: in the map registered under that name, else
 * in the file itself. Broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    private static final String BROADCAST = "com.Dalmevo.music.miiiido.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        enterForeground();
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.Dalmevo.music.miiiido.extra.KEY");
        String action = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setItemKeep(key, true);
            map.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            map.save(this, filename);
            action = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        send(result(BROADCAST + action, intent));
    }
}
