/*
 * Keeps an in-memory audio cache map for the selected cache file, and drives four helper services
 * (downloader, saver, loader, updater) by starting them and listening for their local broadcasts.
 * Requests arrive either as start-command actions or as direct AudioCacheApi calls through the
 * binder. Download results return to FileDownloaderReceiver, which updates item status,
 * rebroadcasts the outcome and tracks the pending URIs and active-download count that keep the
 * service in the foreground. Maps pass between the service and its helpers through the static
 * cacheMaps registry, keyed by cache filename. lastChangeTime and lastSaveTime decide when a save
 * is due, while savingFilename and loadingFilename stop a second save or load of the same file
 * from starting while one is running.
 */
package com.Dalmevo.music.miiiido;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public AudioCacheApi methods act on cacheMap and fall back to neutral results once onDestroy
 * has cleared it.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Sent by broadcastDownloaded with the source URI and the local path; FileDownloaderReceiver
     * and AudioCacheUpdaterReceiver both send it when a download finishes.
     */
    static final String BROADCAST_FILE_DOWNLOADED = "com.Dalmevo.music.miiiido.AudioCache.broadcast.DOWNLOADED";

    static final String ACTION_SET_ITEM = "com.Dalmevo.music.miiiido.AudioCache.action.SET_ITEM";

    private static final String PREFS_AUDIO_CACHE_SERVICE = "AudioCacheService";

    static final String BROADCAST_FILE_DELETED = "com.Dalmevo.music.miiiido.AudioCache.broadcast.DELETED";

    static final String BROADCAST_STATUS_CHANGE = "com.Dalmevo.music.miiiido.AudioCache.broadcast.STATUS_CHANGE";
    static final String BROADCAST_ERROR = "com.Dalmevo.music.miiiido.AudioCache.broadcast.ERROR";
    static final String EXTRA_STATUS = "com.Dalmevo.music.miiiido.extra.STATUS";
    static final String EXTRA_FILE = "com.Dalmevo.music.miiiido.extra.FILE";
    static final String EXTRA_FILENAME = "com.Dalmevo.music.miiiido.extra.FILENAME";
    static final String EXTRA_ERROR_MESSAGE = "com.Dalmevo.music.miiiido.extra.ERROR_MESSAGE";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Dalmevo.music.miiiido.extra.AUDIO_CACHE_FILENAME";

    /**
     * Static so that it outlives any single service instance and is reachable by filename alone.
     * putCacheMap creates it lazily. A ConcurrentHashMap rejects null keys and values, so
     * putCacheMap removes the entry when it is given a null map instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    static final String ACTION_DOWNLOAD = "com.Dalmevo.music.miiiido.AudioCache.action.DOWNLOAD";
    /**
     * Set in onCreate. Every broadcast this service sends, and the registration of all four
     * receivers, goes through this app-local manager.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Counts downloads started by download(). Each counted done, cancelled or error result
     * decrements it. At zero the map is saved if changed and the foreground notification is
     * removed. For example, two downloads raise it to 2; the first finishing leaves 1, so the
     * service stays in the foreground, and the second brings it to 0.
     */
    private int activeDownloads;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs whose download is in flight, used by download() to skip duplicate requests. It is reset
     * to null whenever its last entry is removed, which is why every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Wall-clock milliseconds of the most recent item status change or map load.
     * hasChangedSinceSave compares it against lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save the saver confirmed, echoed back in its SAVED broadcast; zero
     * until the first confirmed save.
     */
    private long lastSaveTime;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save in progress, or empty when none is running. startSaving refuses a
     * second save of the same file, and saver results only count when they name this file.
     */
    private String savingFilename;
    /**
     * A filename to load once the running save reports saved, cancelled or error. loadCache and
     * the loader receiver clear it when they load that same file.
     */
    private String pendingFilename = "";

    /**
     * Filename the loader is currently reading, or empty when idle. loadCache ignores repeat
     * requests for it, and cancel, not-found and error results are only acted on when they name
     * it.
     */
    private String loadingFilename;
    static final String BROADCAST_FILE_CANCELLED = "com.Dalmevo.music.miiiido.AudioCache.broadcast.CANCELLED";

    static final String EXTRA_FROM_URI = "com.Dalmevo.music.miiiido.extra.FROM_URI";
    static final String EXTRA_TIMESTAMP = "com.Dalmevo.music.miiiido.extra.TIMESTAMP";
    static final String ACTION_LOAD_CACHE = "com.Dalmevo.music.miiiido.AudioCache.action.LOAD_CACHE";
    static final String ACTION_START = "com.Dalmevo.music.miiiido.AudioCache.action.START";
    static final String EXTRA_ONLY_IF_CHANGED = "com.Dalmevo.music.miiiido.extra.ONLY_IF_CHANGED";
    static final String ACTION_SAVE_CACHE = "com.Dalmevo.music.miiiido.AudioCache.action.SAVE_CACHE";
    static final String BROADCAST_FILE_LOADED = "com.Dalmevo.music.miiiido.AudioCache.broadcast.LOADED";
    static final String BROADCAST_FILE_SAVED = "com.Dalmevo.music.miiiido.AudioCache.broadcast.SAVED";
    static final String BROADCAST_FILE_DOWNLOADING = "com.Dalmevo.music.miiiido.AudioCache.broadcast.DOWNLOADING";

    static final String BROADCAST_ALREADY_IN_CACHE = "com.Dalmevo.music.miiiido.AudioCache.broadcast.ALREADY_IN_CACHE";
    private AudioCacheApi.AudioCacheListener listener;
    /**
     * Turns deletes reported by the map into broadcasts. It is attached to each map the service
     * adopts and detached in onDestroy, so a map left in the registry stops calling back into a
     * destroyed service.
     */
    private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {

        @Override
        public final void onDelete(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                // The localized message embeds the path that could not be deleted, and the item
                // key travels in EXTRA_FILE.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }

    };
    /**
     * The map for currentFilename. It is replaced when a load switches files and set to null in
     * onDestroy, which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * Empty until loadCacheMap sets it. It is used as the fallback name for save and load
     * commands, and it is stamped on each download so results can be matched to the map that was
     * active when the download started.
     */
    String currentFilename = "";
    /**
     * Runs on each item status change. It stamps lastChangeTime so the next saveIfChanged writes
     * the map, broadcasts STATUS_CHANGE with the status name and key, and then forwards the change
     * to listener when one is set.
     */
    private AudioCacheApi.AudioCacheListener itemListener = new AudioCacheApi.AudioCacheListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_STATUS_CHANGE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(broadcast);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }

    };

    private static final String EXTRA_AUTOPLAY = "com.Dalmevo.music.miiiido.extra.AUTOPLAY";

    private static final String EXTRA_OVERWRITE = "com.Dalmevo.music.miiiido.extra.OVERWRITE";
    private static final String ACTION_DELETE = "com.Dalmevo.music.miiiido.AudioCache.action.DELETE";

    /**
     * Reads the notfound_ flag that markNotFound writes into the service's private preferences.
     * The result is false for an empty filename or an absent flag. The filename must not be null,
     * because length() is called on it first.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.PREFS_AUDIO_CACHE_SERVICE, MODE_PRIVATE);
            if (settings != null) {
                result = settings.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Writes the flag asynchronously with apply(). Null or empty filenames are ignored. The loader
     * receiver calls this for a merge-and-delete source file that has been merged or could not be
     * found.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.PREFS_AUDIO_CACHE_SERVICE, MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private static final String EXTRA_AUTOPLAY_INTENT = "com.Dalmevo.music.miiiido.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TO_PATH = "com.Dalmevo.music.miiiido.extra.TO_PATH";

    /**
     * Ignores null or empty filenames. A non-null map is stored under the filename, replacing any
     * earlier map stored there, and a null map removes the entry.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Called when the last active download ends and from onDestroy, so a map with no changes newer
     * than the last confirmed save is not written again.
     */
    private void saveIfChanged() {
        if (this.hasChangedSinceSave()) {
            this.startSaving(currentFilename, cacheMap);
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new binder wrapping this instance, so clients call the AudioCacheApi
        // methods on the service directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O onward. The id "audio_cache" must match the
        // one used in getNotificationBuilder, and the channel is low importance, hidden on the
        // lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // AudioCacheMap.emptyMap is a shared static instance. Replacing it before the next line
        // attaches itemListener keeps this service's listener off a map that other holders may
        // share.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.itemListener = itemListener;

        {
            // Each receiver is created and registered only while its field is null, so no receiver
            // is registered twice. A receiver registered here is unregistered and nulled in
            // onDestroy.
            if (downloaderReceiver == null) {
                IntentFilter filter = new IntentFilter("com.Dalmevo.music.miiiido.FileDownloader.broadcast.DOWNLOADED");
                filter.addAction("com.Dalmevo.music.miiiido.FileDownloader.broadcast.DOWNLOADING");
                filter.addAction("com.Dalmevo.music.miiiido.FileDownloader.broadcast.PROGRESS");
                filter.addAction("com.Dalmevo.music.miiiido.FileDownloader.broadcast.CANCELLED");
                filter.addAction("com.Dalmevo.music.miiiido.FileDownloader.broadcast.ERROR");
                // Every category on an intent must appear in the filter for it to match, so this
                // lets broadcasts that carry CATEGORY_DEFAULT reach the receiver.
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
                if (downloaderReceiver != null) {
                    broadcastManager.registerReceiver(downloaderReceiver, filter);
                }
            }
            if (saverReceiver == null) {
                IntentFilter filter = new IntentFilter("com.Dalmevo.music.miiiido.AudioCacheSaver.broadcast.SAVED");
                filter.addAction("com.Dalmevo.music.miiiido.AudioCacheSaver.broadcast.CANCELLED");
                filter.addAction("com.Dalmevo.music.miiiido.AudioCacheSaver.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
                if (saverReceiver != null) {
                    broadcastManager.registerReceiver(saverReceiver, filter);
                    // With a fresh saver receiver no save counts as running, so the first
                    // startSaving for any file may proceed.
                    savingFilename = "";
                }
            }
            if (loaderReceiver == null) {
                IntentFilter filter = new IntentFilter("com.Dalmevo.music.miiiido.AudioCacheLoader.broadcast.LOADED");
                filter.addAction("com.Dalmevo.music.miiiido.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                filter.addAction("com.Dalmevo.music.miiiido.AudioCacheLoader.broadcast.CANCELLED");
                filter.addAction("com.Dalmevo.music.miiiido.AudioCacheLoader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
                if (loaderReceiver != null) {
                    broadcastManager.registerReceiver(loaderReceiver, filter);
                    loadingFilename = "";
                }
            }
            if (updaterReceiver == null) {
                IntentFilter filter = new IntentFilter("com.Dalmevo.music.miiiido.AudioCacheUpdater.broadcast.SAVED");
                filter.addAction("com.Dalmevo.music.miiiido.AudioCacheUpdater.broadcast.CANCELLED");
                filter.addAction("com.Dalmevo.music.miiiido.AudioCacheUpdater.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
                if (updaterReceiver != null) {
                    broadcastManager.registerReceiver(updaterReceiver, filter);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the map is torn down, so a late helper result cannot touch
        // a map whose listeners are being detached. After this point the saver's result for the
        // final save below is not received here.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before cacheMap is nulled, because startSaving needs a non-null map to
        // register and hand to the saver.
        this.saveIfChanged();
        {
            // The map may still sit in the static registry after the save above. Detaching both
            // listeners stops it from calling back into this destroyed instance.
            if (cacheMap != null) {
                cacheMap.itemListener = null;
                cacheMap.mapDeleteListener = null;
            }
            cacheMap = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Does nothing for a null or empty filename, a null map, or a file already being saved.
     * Otherwise it registers the map under the filename it passes to the saver and marks that file
     * as saving.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent save = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename, cacheMap);
            save.putExtra(EXTRA_FILENAME, filename);
            // This timestamp is taken before the save starts. The saver echoes it in SAVED, and
            // the saver receiver stores it as lastSaveTime.
            save.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            savingFilename = filename;
            // With startForegroundService the platform requires the started service to call
            // startForeground promptly on Android O and later.
            ContextCompat.startForegroundService(this, save);
        }
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save start counts as
     * saved. For example, a change at 100 and a save at 100 give false, while a change at 101
     * gives true.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when no map is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service with a null intent after
     * killing it. The action is read without a null check, so each start intent must carry one.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // ACTION_START only needs the service to be running; onCreate has already set it up on the
        // first start.
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing or empty name falls back to the current file. If both are empty,
                // startSaving receives an empty name and does nothing.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // With EXTRA_ONLY_IF_CHANGED the save is skipped unless a status change or load is
                // newer than the last confirmed save.
                if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)) {
                    if (this.hasChangedSinceSave()) {
                        saveCache(filename);
                    }
                } else {
                    saveCache(filename);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                loadCache(filename);
            } else if (action.equals(ACTION_SET_ITEM)) {
                // Setting an item through a start command is not handled.
            } else if (action.equals(ACTION_DOWNLOAD)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                // The optional PendingIntent is passed on with the request. The download receiver
                // fires it when autoplay was requested and the file has arrived.
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                this.download(fromUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals(ACTION_DELETE)) {
                // The item to delete is identified by its source URI, the same key that download()
                // used.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                deleteItem(fromUri);
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Built once and reused, and its channel id matches the one created in onCreate.
     * setOnlyAlertOnce keeps frequent progress updates from alerting again, and setOngoing keeps
     * the notification in place while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Created lazily. Set semantics mean that adding a URI twice, once in download() and again on
     * the DOWNLOADING broadcast, still stores it once.
     */
    private void addPendingDownload(String downloadUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(downloadUri);
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind, which is not overridden here, when clients
     * bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Returns false once onDestroy has cleared the map.
     */
    public final boolean isItemCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isItemCached(uri);
        }
        return false;
    }

    /**
     * Returns an empty string rather than null when no map is present.
     */
    public final String getItemPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(uri);
        }
        return "";
    }

    /**
     * A plain request: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadItem(final String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true once a delete has been accepted, before the asynchronous file delete finishes;
     * the outcome arrives as DELETED or ERROR broadcasts. It returns false when there is no map,
     * the URI is empty, NetworkChecker reports no network, or the item is not cached.
     */
    public final boolean deleteItem(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && NetworkChecker.isAvailable() && cacheMap.isItemCached(uri)) {
            final String path = cacheMap.getItemPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // On success the keep flag is cleared and the item is reset to READY before
                    // DELETED is broadcast. On failure only ERROR is broadcast, and the item keeps
                    // its state.
                    new FileDeleter(new FileDeleter.FileDeleteCallback() {

                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                cacheMap.setItemKeep(uri, false);
                                cacheMap.setItemStatus(uri, CacheItem.ItemStatus.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }

                    }).execute(path);
                    return true;
                }
                // The file is already gone from disk, so only the item state is reset, and no
                // broadcast is sent.
                cacheMap.setItemKeep(uri, false);
                cacheMap.setItemStatus(uri, CacheItem.ItemStatus.READY);
            }
            return true;
        }
        return false;
    }

    public final void setItemStatus(String uri, CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(uri, status);
        }
    }

    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(uri, progress);
        }
    }

    public final void setItemKeep(String uri, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setItemKeep(uri, keep);
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map, so callers need no null
     * check.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(uri);
        }
        return false;
    }

    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Returns true when the URI is already pending, is already cached with its file present on
     * disk, or when a new download has started. It returns false for an empty URI, a missing map,
     * or no network.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached record counts only if its file still exists. A record whose file has
            // vanished falls through and is downloaded again.
            if (!overwrite && cacheMap.isItemCached(fromUri)) {
                String path = cacheMap.getItemPath(fromUri);
                if (new File(path).exists()) {
                    cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcast.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // Setting QUEUED fires itemListener, which broadcasts the status and stamps
                // lastChangeTime. The cache directory and temp path are then prepared before the
                // downloader starts.
                cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                String temp = cacheMap.getTempPath(fromUri);
                cacheMap.setTempPath(fromUri, temp);
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra(EXTRA_FROM_URI, fromUri);
                download.putExtra(EXTRA_TO_PATH, cacheMap.getItemPath(fromUri));
                download.putExtra("com.Dalmevo.music.miiiido.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Stamps the active cache file on the request. When the result returns,
                // FileDownloaderReceiver compares it with currentFilename and hands results for
                // another file to the updater.
                download.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                download.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    download.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                download.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                download.putStringArrayListExtra("com.Dalmevo.music.miiiido.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // download() resets only the content text; the progress values on the shared
                // builder are left as they are.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The counter is raised before entering the foreground. Each counted result lowers
                // it, and the service leaves the foreground when it reaches zero.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                startService(download);
                // From here on, isPendingDownload makes repeat requests for this URI return true
                // without starting another download.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores empty names and a file that is already loading. loadingFilename is set before the
     * loader starts, so a second request in between is dropped.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent load = new Intent(this, AudioCacheLoader.class);
            load.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(load);
            // Loading the file that was waiting behind a save satisfies that wait, so it is no
            // longer queued.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * When the registry has no map for the file, a fresh empty map becomes current, is registered,
     * and a disk load is requested; loadCache skips that request if the file is already loading.
     * Otherwise the registry map is adopted with this service's listeners attached.
     */
    final void loadCacheMap(final String filename, final boolean isMerge) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);

            cacheMap.itemListener = itemListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            newMap.mapDeleteListener = mapDeleteListener;
            newMap.itemListener = itemListener;
            // With isMerge, the previous in-memory map is merged into the adopted one, unless both
            // refer to the same map.
            if (isMerge && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        // Set last, so the fallback name for save and load commands, and the stamp on new
        // downloads, switch only once the new map is in place.
        currentFilename = filename;
    }

    /**
     * Carries an empty EXTRA_FILE and no message, so listeners cannot tell which item or file
     * failed.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The local path travels under EXTRA_TO_PATH, the same extra that DELETED and ALREADY_IN_CACHE
     * use for the file's location.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_FILE_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_FILE_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_FILE_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent for both loader and saver cancellations, so listeners can tell them apart only by the
     * filename.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_FILE_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Safe to call when the set is null or the URI is null; both give false.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Handles the downloader's five broadcast actions. A result is acted on when it is stamped
     * with the current cache file, or when its key exists in the current map. The map is non-null
     * while this receiver is registered, because onDestroy unregisters it before clearing the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

            // False when the download was started for a different cache file, or when the result
            // carries no filename.
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            if ("com.Dalmevo.music.miiiido.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // The result belongs to another cache file and its key is not in this map, so
                    // it is ignored here.
                    if (!isCurrent && !cacheMap.hasItem(fromUri)) {

                    } else {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Adding the key means later DOWNLOADED, CANCELLED or ERROR results for it
                        // count against activeDownloads.
                        cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_FILE_DOWNLOADING);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcast.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }

            }

            // This is a separate if, so DOWNLOADING also reaches this chain, where none of the
            // remaining actions match it.
            if ("com.Dalmevo.music.miiiido.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The keep flag is set before DOWNLOADED, so the status listener already
                        // sees the item marked to keep.
                        cacheMap.setItemKeep(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // A CanceledException means the PendingIntent's creator cancelled it. The
                        // exception is swallowed, and the download is still recorded and
                        // broadcast.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // Computed before the key is removed below, because removal would make
                        // isPendingDownload return false.
                        boolean countedHere = isCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (countedHere) {
                            --activeDownloads;
                            // Clamps the count at zero; for example, a pending key that was never
                            // counted takes 0 to -1, which is reset to 0. Then saveIfChanged runs
                            // and stopForeground(true) removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This block can run as well as the one above when the key also exists in the
                    // current map, because the condition here depends only on the filename.
                    if (!isCurrent) {
                        // The download belongs to another cache file, so let the updater record it there.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && filename.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (toPath != null && toPath.length() > 0) {
                                    // The updater receives all of the downloader's extras, plus
                                    // the target cache file, key and path. It answers through
                                    // AudioCacheUpdaterReceiver.
                                    Intent updater = new Intent("com.Dalmevo.music.miiiido.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updater.putExtras(intent.getExtras());
                                    }
                                    updater.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                                    updater.putExtra("com.Dalmevo.music.miiiido.extra.KEY", fromUri);
                                    updater.putExtra("com.Dalmevo.music.miiiido.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updater);
                                }
                            }
                        }
                    }
                }

            } else if ("com.Dalmevo.music.miiiido.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrent && !cacheMap.hasItem(fromUri)) {

                    } else {
                        // Takes the text after the last '/', or after the last '\\' when there is
                        // no '/'. For example, "/cache/a/song.mp3" shows "song.mp3", and a path
                        // without either separator is shown whole.
                        long progress = intent.getLongExtra("com.Dalmevo.music.miiiido.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.Dalmevo.music.miiiido.extra.TOTAL_BYTES", 0);
                        String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                        String displayName = "";
                        if (filepath != null) {
                            displayName = filepath;
                            int pos = displayName.lastIndexOf('/');
                            if (pos < 0) {
                                pos = displayName.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                displayName = displayName.substring(pos + 1);
                            }
                        }
                        // Byte counts are narrowed to int for setProgress, and the bar is
                        // determinate because the last argument is false.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id that startForeground used, so this replaces the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }
            } else if ("com.Dalmevo.music.miiiido.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrent && !cacheMap.hasItem(fromUri)) {

                    } else {
                        // CANCELLED status is recorded for any accepted result. Pending and
                        // counter bookkeeping happens only when the download was counted here.
                        cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
                        boolean countedHere = isCurrent || isPendingDownload(fromUri);
                        if (countedHere) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.Dalmevo.music.miiiido.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrent && !cacheMap.hasItem(fromUri)) {

                    } else {
                        // The message, when present, is sent with the item key. Otherwise
                        // broadcastError sends one with no key or message.
                        cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }
                        boolean countedHere = isCurrent || isPendingDownload(fromUri);
                        if (countedHere) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater, which records a download into a cache file other than the
     * current one. SAVED fires the autoplay intent and broadcasts DOWNLOADED. All three actions
     * settle pending and counter bookkeeping only for keys still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Dalmevo.music.miiiido.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String resultKey = intent.getStringExtra("com.Dalmevo.music.miiiido.extra.KEY");
                if (resultKey != null && resultKey.length() > 0) {

                    String resultPath = intent.getStringExtra("com.Dalmevo.music.miiiido.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a key still pending here is removed and counted down, as in
                    // FileDownloaderReceiver. A key that is not pending is just broadcast, in the
                    // else branch.
                    if (isPendingDownload(resultKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(resultKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(resultKey, resultPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(resultKey, resultPath);
                    }
                }

            } else if ("com.Dalmevo.music.miiiido.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no broadcast; it only releases the pending key and the
                // counter.
                String resultKey = intent.getStringExtra("com.Dalmevo.music.miiiido.extra.KEY");
                if (resultKey != null && resultKey.length() > 0) {
                    if (isPendingDownload(resultKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(resultKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Dalmevo.music.miiiido.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String resultKey = intent.getStringExtra("com.Dalmevo.music.miiiido.extra.KEY");
                if (resultKey != null && resultKey.length() > 0) {
                    if (isPendingDownload(resultKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(resultKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. A plain load adopts the map for the current file. A
     * merge-and-delete load folds a map from another file into the current map and then removes
     * that other file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Dalmevo.music.miiiido.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Only a loaded file other than the current one, with a map present in the
                    // registry, is merged. If either condition fails, nothing changes and no
                    // broadcast is sent.
                    boolean isMergeAndDelete = intent.getBooleanExtra("com.Dalmevo.music.miiiido.extra.MERGE_AND_DELETE", false);
                    if (isMergeAndDelete) {
                        boolean deleted = false;
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap newMap = getCacheMap(filename);
                                if (newMap != null) {
                                    if (newMap != null) {
                                        newMap.mapDeleteListener = mapDeleteListener;
                                        newMap.itemListener = itemListener;
                                        // The previous current map is merged into the loaded map,
                                        // which then becomes current.
                                        if (newMap != cacheMap && cacheMap != null) {
                                            newMap.mergeFrom(cacheMap);
                                        }
                                        cacheMap = newMap;
                                        // Registered under the current filename, not the loaded
                                        // one. For example, with current "a" and merged "b", b's
                                        // map, now holding a's items, is stored under "a", and the
                                        // "b" entry is removed below.
                                        putCacheMap(currentFilename, cacheMap);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, where the merged source file lives. Its
                                    // delete runs asynchronously.
                                    File filePath = AudioCacheService.this.getFileStreamPath(filename);
                                    final String path = filePath.getAbsolutePath();
                                    if (filePath.exists()) {
                                        new FileDeleter(new FileDeleter.FileDeleteCallback() {
                                            @Override
                                            public void onResult(boolean result) {
                                                // The outcome of deleting the merged file is ignored.
                                            }
                                        }).execute(path);
                                    }
                                    // Sets the notfound_ flag that isNotFound reports for the
                                    // merged source file.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(filename);
                                        }
                                    }
                                    deleted = true;
                                }
                            }
                        }
                        // Stamping a change makes the next saveIfChanged, or an ONLY_IF_CHANGED
                        // save, write the merged map into the current file.
                        if (deleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load result for a file the service has since switched away from is
                        // ignored here.
                        if (filename.equals(currentFilename)) {
                            // Merge is true, so items added in memory while the load ran are
                            // folded into the map the loader produced.
                            loadCacheMap(filename, true);

                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            // Marks the loaded map as unsaved, so a later save includes anything
                            // the merge above brought in.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared last, so that loadCache inside loadCacheMap does not start a
                            // second load of the file that has just arrived.
                            loadingFilename = "";

                        }
                    }
                }
            } else if ("com.Dalmevo.music.miiiido.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results for a file that is no longer the one loading are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.Dalmevo.music.miiiido.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean isMergeAndDelete = intent.getBooleanExtra("com.Dalmevo.music.miiiido.extra.MERGE_AND_DELETE", false);
                // A missing merge-and-delete source is only flagged, with no broadcast. A missing
                // file for the current load is reported as a keyless error.
                if (isMergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.Dalmevo.music.miiiido.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean isMergeAndDelete = intent.getBooleanExtra("com.Dalmevo.music.miiiido.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete errors are dropped without a broadcast. Only an error for the
                // file currently loading is reported.
                if (!isMergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results. Only a result naming the file in savingFilename is acted on. Each
     * outcome clears savingFilename, so the same file can be saved again, and then starts any load
     * that was waiting behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Dalmevo.music.miiiido.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped with the time the save started, which the saver echoes. A status
                    // change stamped at t=150, during a save started at t=100 and reported at
                    // t=200, may be missing from the file, so it still counts as unsaved.
                    lastSaveTime = intent.getLongExtra(EXTRA_TIMESTAMP, lastSaveTime);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_FILE_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Cleared before the waiting load starts, so a save requested after this point
                    // is not refused.
                    savingFilename = "";

                    // loadCache clears pendingFilename itself when it starts that load. Clearing
                    // it here as well covers the case where loadCache skipped the request because
                    // the file was already loading.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }

                }
            } else if ("com.Dalmevo.music.miiiido.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // unsaved.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }

                }
            } else if ("com.Dalmevo.music.miiiido.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save leaves lastSaveTime unchanged, so the next saveIfChanged retries
                // the same changes.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }

                }
            }
        }
    }
}
