package com.Dalmevo.music.miiiido;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by URI. The service changes it on the main thread while the saver writes it on
 * a worker thread, so the items are held in a ConcurrentHashMap.
 */
public class AudioCacheMap {

    interface MapDeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    /**
     * Suffix of the file that FileDownloader writes until a download completes.
     */
    static final String TEMP_SUFFIX = ".part";

    static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    AudioCacheApi.AudioCacheListener itemListener;
    MapDeleteListener mapDeleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapDeleteListener mapDeleteListener) {
        this.mapDeleteListener = mapDeleteListener;
    }

    /**
     * Reads the map from the app-private file 'filename'.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.keep = in.readBoolean();
                map.items.put(key, item);
            }
        }
        return map;
    }

    /**
     * Writes the map to the app-private file 'filename': the item count, then each item's URI,
     * status, progress and keep flag.
     */
    void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().status.name());
                out.writeInt(entry.getValue().progress);
                out.writeBoolean(entry.getValue().keep);
            }
        }
    }

    /**
     * The folder of the cached files. java.io.tmpdir is the app's cache folder on Android.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * The file that holds the item once downloaded: the URI's hash and its last path segment.
     */
    String getItemPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + ((name != null) ? "-" + name : "")).getPath();
    }

    String getTempPath(String uri) {
        CacheItem item = items.get(uri);
        return ((item != null) && (item.tempPath != null)) ? item.tempPath : getItemPath(uri) + TEMP_SUFFIX;
    }

    void setTempPath(String uri, String tempPath) {
        item(uri).tempPath = tempPath;
    }

    boolean isItemCached(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.keep;
    }

    boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Creates the item if it is missing, and tells itemListener.
     */
    void setItemStatus(String uri, CacheItem.ItemStatus status) {
        item(uri).status = status;
        if (itemListener != null) {
            itemListener.onStatusChanged(uri, status);
        }
    }

    void setItemProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * An item that stops being kept while its file exists loses the file, and the result goes to
     * mapDeleteListener.
     */
    void setItemKeep(String uri, boolean keep) {
        CacheItem item = item(uri);
        boolean wasKept = item.keep;
        item.keep = keep;
        if (wasKept && !keep) {
            File file = new File(getItemPath(uri));
            if (file.exists()) {
                boolean result = file.delete();
                if (mapDeleteListener != null) {
                    mapDeleteListener.onDelete(uri, file.getPath(), result);
                }
            }
        }
    }

    /**
     * Takes every entry of the other map, over any of its own for the same URI.
     */
    void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    private CacheItem item(String uri) {
        return items.computeIfAbsent(uri, key -> new CacheItem());
    }
}
