package com.Dalmevo.music.miiiido;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under extra.FILENAME to that app-private file and broadcasts SAVED or
 * ERROR with the request's extras.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    private static final String BROADCAST = "com.Dalmevo.music.miiiido.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        enterForeground();
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                action = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        send(result(BROADCAST + action, intent));
    }
}
