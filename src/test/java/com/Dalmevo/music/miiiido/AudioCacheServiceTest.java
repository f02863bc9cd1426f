/*
 * Checks AudioCacheService under Robolectric against a local HTTP server: binding, keeping and
 * deleting items, saving and loading the cache map, downloads that succeed or are refused or
 * finish after another map is loaded, and merging another map file. The service's local broadcasts
 * are recorded in arrival order and read back by received, which names each by its action suffix
 * and, for a status change, its status. Started IntentServices run only when a test calls
 * Host.runStartedServices, so each test controls when saving, loading and downloading happen and
 * can act between those steps.
 */
package com.Dalmevo.music.miiiido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The prefix of every action the service broadcasts; received strips it.
     */
    private static final String BROADCAST = "com.Dalmevo.music.miiiido.AudioCache.broadcast.";
    /**
     * 40000 bytes holding 0 to 255 over and over, so a short or misordered download fails the byte
     * comparisons.
     */
    private static final byte[] BODY = new byte[40000];

    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds AsyncTasks, such as the delete and the loader's merge, until a test calls runAll.
     */
    private final PausedExecutorService backgroundTasks = new PausedExecutorService();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final List<String> uris = new ArrayList<>();
    private HttpServer server;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
        // Port 0 lets the system pick a free port; uri reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html get an HTML type and all others audio/mpeg;
            // refusedDownloadsEndInError relies on the HTML type.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // 404 with length -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, BODY.length);
                exchange.getResponseBody().write(BODY);
            }
            exchange.close();
        });
        server.start();
        // Registered before any service exists, so no broadcast of the test is missed.
        broadcasts = Host.record(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "LOADED",
                BROADCAST + "SAVED");
    }

    @After
    public void tearDown() {
        server.stop(0);
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        for (String uri : uris) {
            // Deletes the file of every URI a test made, whether or not it was downloaded.
            new File(AudioCacheMap.emptyMap.getItemPath(uri)).delete();
        }
        for (String name : new String[] { "cache", "a", "b", "other" }) {
            // Drops each map name the tests use from the service's static store, so the next test
            // does not see this one's maps.
            AudioCacheService.putCacheMap(name, null);
        }
    }

    private AudioCacheService newService() {
        // Created but never started; tearDown destroys it.
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    private String uri(String path) {
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // Recorded so tearDown can delete its file.
        uris.add(uri);
        return uri;
    }

    /** The broadcasts since the last call, by action name, with the status of a status change. */
    private List<String> received() {
        // Broadcasts posted to the main looper arrive only when it idles.
        Host.idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
            names.add(intent.getAction().substring(BROADCAST.length()) + ((status != null) ? " " + status : ""));
        }
        // Clearing makes each call return only what arrived since the previous one.
        broadcasts.clear();
        return names;
    }

    private static File cachedFile(AudioCacheService service, String uri) throws IOException {
        File file = new File(service.getItemPath(uri));
        file.getParentFile().mkdirs();
        // Writes the same bytes a download of BODY would leave, then marks the item kept.
        Files.write(file.toPath(), BODY);
        service.setItemKeep(uri, true);
        return file;
    }

    @Test
    public void boundServiceKeepsItemsAndTellsOfChanges() throws IOException {
        AudioCacheService service = newService();
        // The binder hands back the very service instance.
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class))).getService());
        String uri = uri("/song.mp3");
        service.setItemStatus(uri, CacheItem.ItemStatus.QUEUED);
        service.setItemProgress(uri, 40);
        // Status and progress make the item known without making it cached.
        assertTrue(service.hasItem(uri));
        assertEquals(40, service.getItem(uri).progress);
        assertFalse(service.isItemCached(uri));

        // An item that stops being kept loses its file.
        File file = cachedFile(service, uri);
        assertTrue(service.isItemCached(uri));
        service.setItemKeep(uri, false);
        assertFalse(file.exists());
        // The queued status gave a change broadcast and the lost file a DELETED; neither the
        // progress nor keeping the item gave one.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "DELETED"), received());
    }

    @Test
    public void savedCacheLoadsIntoANewService() throws Exception {
        AudioCacheService service = newService();
        String uri = uri("/song.mp3");
        service.setItemKeep(uri, true);
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "cache");
        // The save action starts the saver as a separate service, which the next line runs.
        service.onStartCommand(save, 0, 1);
        Host.runStartedServices();
        assertEquals(Arrays.asList("SAVED"), received());

        // ONLY_IF_CHANGED saves only after a change.
        save.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        service.onStartCommand(save, 0, 2);
        // Nothing changed since the last save, so no saver is started.
        assertNull(shadowOf(app).getNextStartedService());
        // The pause puts the next change clearly after the last save.
        Thread.sleep(5);
        service.setItemStatus(uri, CacheItem.ItemStatus.DOWNLOADED);
        service.onStartCommand(save, 0, 3);
        Host.runStartedServices();
        assertEquals(Arrays.asList("STATUS_CHANGE DOWNLOADED", "SAVED"), received());

        // A change made after the saver wrote the file, before its result arrives, stays unsaved.
        Thread.sleep(5);
        service.setItemStatus(uri, CacheItem.ItemStatus.QUEUED);
        service.onStartCommand(save, 0, 4);
        Intent saving = shadowOf(app).getNextStartedService();
        // Runs the saver's work directly, so the file is written now while its result broadcast
        // waits for the main looper.
        Robolectric.buildIntentService(AudioCacheSaver.class, saving).create().get().onHandleIntent(saving);
        Thread.sleep(5);
        // This change comes after the file was written but before the saver's result is delivered
        // at the idle below.
        service.setItemStatus(uri, CacheItem.ItemStatus.DOWNLOADED);
        Host.idle();
        service.onStartCommand(save, 0, 5);
        Host.runStartedServices();
        // The second SAVED shows the change after the write was still seen as unsaved, so the last
        // save ran even with ONLY_IF_CHANGED.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADED", "SAVED", "SAVED"), received());

        // Dropping the in-memory map makes the new service read it from the file.
        AudioCacheService.putCacheMap("cache", null);
        AudioCacheService loaded = newService();
        loaded.loadCacheMap("cache", false);
        Host.runStartedServices();
        assertEquals(Arrays.asList("LOADED"), received());
        assertTrue(loaded.isItemCached(uri));
        // The loaded map holds the last saved status, DOWNLOADED.
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, loaded.getItem(uri).status);
    }

    @Test
    public void downloadStoresTheFileAndSavesTheCache() throws Exception {
        AudioCacheService service = newService();
        service.loadCacheMap("cache", false);
        Host.runStartedServices();
        // This first load of "cache" ends in ERROR; the download below still saves under that
        // name.
        assertEquals(Arrays.asList("ERROR"), received());
        // The progress notification, as each progress report leaves it.
        List<CharSequence> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.Dalmevo.music.miiiido.FileDownloader.broadcast.PROGRESS");
        // The category matches the one the recorded broadcasts need, as Host.record also adds it.
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Captures the notification's text as it stands at each progress broadcast.
                Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                shown.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }, progress);

        String uri = uri("/song.mp3");
        assertTrue(service.downloadItem(uri));
        Host.runStartedServices();
        // Queued, downloading, downloaded, then the cache is saved, in that order.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED"), received());
        File file = new File(service.getItemPath(uri));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(service.isItemCached(uri));
        assertFalse(shown.isEmpty());
        // The last progress report leaves the file's name as the notification text.
        assertEquals(file.getName(), shown.get(shown.size() - 1).toString());
        // The map saved to disk also holds the downloaded item.
        assertTrue(AudioCacheMap.load(app, "cache").isItemCached(uri));

        // A file that is already kept is not fetched again.
        service.downloadItem(uri);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), received());
        // A kept item reports READY and ALREADY_IN_CACHE, starts no download, and leaves no
        // download notification.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheFile() throws IOException {
        AudioCacheService service = newService();
        String uri = uri("/song.mp3");
        File file = cachedFile(service, uri);
        // The delete action is handed straight to onStartCommand; the deletion itself is queued as
        // an AsyncTask.
        service.onStartCommand(new Intent("com.Dalmevo.music.miiiido.AudioCache.action.DELETE")
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 1);
        // Runs the queued deletion; received then idles to deliver its broadcasts.
        backgroundTasks.runAll();
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), received());
        assertFalse(file.exists());
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void refusedDownloadsEndInError() throws Exception {
        AudioCacheService service = newService();
        service.loadCacheMap("cache", false);
        Host.runStartedServices();
        received();
        // One URI is refused for its HTML type, the other for its 404.
        for (String uri : new String[] { uri("/page.html"), uri("/missing.mp3") }) {
            service.downloadItem(uri);
            Host.runStartedServices();
            assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getItemPath(uri)).exists());
            assertFalse(service.isItemCached(uri));
            // The last ERROR broadcast so far, which belongs to this URI; the list is not cleared
            // inside the loop.
            Intent error = broadcasts.stream().filter(b -> b.getAction().equals(BROADCAST + "ERROR")).reduce((a, b) -> b).get();
            assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
            assertNotNull(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        }
        // The list still holds both loops' broadcasts, so both refusals count.
        assertEquals(2, received().stream().filter("ERROR"::equals).count());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = newService();
        service.loadCacheMap("a", false);
        String uri = uri("/song.mp3");
        service.downloadItem(uri);
        // Switches to another map before the queued download has run.
        service.loadCacheMap("b", false);
        Host.runStartedServices();
        assertTrue(received().contains("DOWNLOADED"));
        // The finished download is recorded in map "a", where it began, not in the map now loaded.
        assertTrue(AudioCacheMap.load(app, "a").isItemCached(uri));
        assertFalse(service.hasItem(uri));
        // The file lands at the same item path whichever map is loaded.
        assertArrayEquals(BODY, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
    }

    @Test
    public void loaderMergesAnotherCacheFileAndDeletesIt() throws Exception {
        String fromOther = uri("/other.mp3");
        // A map built on its own, not through the service, saved to file "other".
        AudioCacheMap other = new AudioCacheMap(null);
        other.setItemKeep(fromOther, true);
        other.save(app, "other");
        AudioCacheService service = newService();
        service.loadCacheMap("cache", false);
        Host.runStartedServices();
        String own = uri("/own.mp3");
        service.setItemKeep(own, true);

        // Asks the loader to merge file "other" into the loaded map and delete it.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "other")
                .putExtra("com.Dalmevo.music.miiiido.extra.MERGE_AND_DELETE", true));
        Host.runStartedServices();
        // Runs the merge work the loader queued as an AsyncTask.
        backgroundTasks.runAll();
        assertTrue(received().contains("LOADED"));
        assertTrue(service.isItemCached(fromOther));
        // The merge keeps the service's own kept item beside the merged one.
        assertTrue(service.isItemCached(own));
        assertFalse(app.getFileStreamPath("other").exists());
        // After the merge, the file is gone, the service reports it not found and no map is stored
        // under its name.
        assertTrue(AudioCacheService.isNotFound(app, "other"));
        assertNull(AudioCacheService.getCacheMap("other"));
    }
}
