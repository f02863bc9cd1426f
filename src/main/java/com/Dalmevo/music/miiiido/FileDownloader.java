/*
 * Handles one download request at a time on the IntentService worker thread, reporting each stage
 * as a local broadcast. Bytes go to a ".part" file beside the target and are renamed only after
 * the stream ends, so the target path appears only once the download is complete. Any IOException
 * deletes the partial file and sends ERROR carrying the exception text.
 */
package com.Dalmevo.music.miiiido;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads extra.FROM_URI over HTTP into the temp file beside extra.TO_PATH, then renames it to
 * extra.TO_PATH. Broadcasts DOWNLOADING, PROGRESS (extra.PROGRESS_BYTES of extra.TOTAL_BYTES, -1
 * when the server gives no length), then DOWNLOADED or ERROR with extra.ERROR_MESSAGE, each
 * carrying the request's extras.
 */
public class FileDownloader extends AudioCacheWorker {

    private static final String BROADCAST = "com.Dalmevo.music.miiiido.FileDownloader.broadcast.";
    private static final String EXTRA = "com.Dalmevo.music.miiiido.extra.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // For example, a toPath ending in "abc-song.mp3" is written first as "abc-song.mp3.part".
        File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        send(result(BROADCAST + "DOWNLOADING", intent));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // The request is sent here. Only 2xx passes, so a 404 becomes "HTTP 404 Not Found"
                // and goes to the catch below.
                int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                // The MIME type is compared without its parameters, e.g. "text/html; charset=utf-8".
                String type = connection.getContentType();
                List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // This is -1 when the server sends no length, and it is passed on unchanged as
                // TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long done = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[16384];
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                        done += n;
                        // One broadcast per read. A 40000-byte body read in full buffers reports
                        // 16384, 32768 and 40000, but reads may return fewer bytes.
                        send(result(BROADCAST + "PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                // Runs on failed reads too, so the connection is released either way.
                connection.disconnect();
            }
            // renameTo reports failure by returning false rather than throwing, so it is turned
            // into an IOException here.
            if (!temp.renameTo(new File(toPath))) {
                throw new IOException("Unable to move " + temp + " to " + toPath);
            }
            send(result(BROADCAST + "DOWNLOADED", intent));
        } catch (IOException e) {
            temp.delete();
            send(result(BROADCAST + "ERROR", intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
        }
    }
}
