package com.Dalmevo.music.miiiido;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService of the audio cache that reports each result to AudioCacheService as a local
 * broadcast echoing the request's extras.
 */
abstract class AudioCacheWorker extends IntentService {

    AudioCacheWorker(String name) {
        super(name);
    }

    /**
     * A result of the given action, in category DEFAULT, carrying every extra of the request.
     */
    static Intent result(String action, Intent request) {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(request);
        return result;
    }

    final void send(Intent result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * A service started with startForegroundService must enter the foreground. It leaves it when
     * it stops. The channel is the one AudioCacheService creates.
     */
    final void enterForeground() {
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }
}
