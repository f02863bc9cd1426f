package com.Dalmevo.music.miiiido;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file extra.FILENAME into a new map, registers it under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras (among them
 * extra.MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends AudioCacheWorker {

    private static final String BROADCAST = "com.Dalmevo.music.miiiido.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            action = "LOADED";
        } catch (FileNotFoundException e) {
            action = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            action = "ERROR";
        }
        send(result(BROADCAST + action, intent));
    }
}
