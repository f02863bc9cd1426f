/*
 * Checks the app's launcher screen under Robolectric: it lists the shipped tracks and writes the
 * playlist file, sizes its artwork, shows tags on a tap and stream info on a long tap, and starts
 * a download for a track not in the cache. AsyncTasks go to a paused executor, so each test
 * decides when background reads finish and can check the screen before and after. A real
 * AudioCacheService is handed to the screen as its bound cache. Each test launches the screen with
 * start, copies a test resource into the cache as the first track, and taps the first list row.
 */
package com.Dalmevo.music.miiiido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio521004Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every AsyncTask instead of running it; finishBackgroundTasks drains it.
     */
    private final PausedExecutorService backgroundTasks = new PausedExecutorService();
    /**
     * Each launched screen, destroyed in tearDown so a test's screens don't outlive it.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private ServiceController<AudioCacheService> cache;
    /**
     * The first entry of the playlist_files array, used as the cache key of the track the tests
     * tap.
     */
    private String firstTrack;

    @Before
    public void setUp() {
        // Set before any screen exists, so every task a screen starts lands in the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
        // Clears the manager's current playlist, so each start loads or builds it afresh instead
        // of reusing the last test's.
        Audio521004_PlaylistManager.setCurrentPlaylist(null);
        // The host binds the screen to a real cache service.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Robolectric answers a bindService for this component with this binder, so the screen
        // talks to the same service object the test fills.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.get().onBind(new Intent()));
        firstTrack = app.getResources().getStringArray(R.array.playlist_files)[0];
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) {
            controller.destroy();
        }
        cache.destroy();
        // Deletes the file the tests copy in for the first track, at the path the static empty map
        // gives for that URI.
        new File(AudioCacheMap.emptyMap.getItemPath(firstTrack)).delete();
    }

    /** Starts the app through the manifest's launcher intent and runs the services it starts. */
    private Audio521004 start() throws Exception {
        // Takes the activity from the manifest's launcher entry, so the test also covers which
        // screen starts.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
        started.add(controller);
        // Runs the IntentServices the launch queued, such as the work that writes the playlist
        // file the first test checks.
        Host.runStartedServices();
        // The launcher must be an Audio521004, or this cast throws.
        return (Audio521004) controller.get();
    }

    private static List<String> titles(Audio521004 screen) {
        ListView list = screen.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        // Reads the adapter's items rather than row views, so no layout pass is needed; each item
        // must be a String.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add((String) list.getAdapter().getItem(i));
        }
        return titles;
    }

    /** Puts a test resource into the cache as the first track's downloaded file. */
    private void cacheFirstTrack(String resource) throws IOException {
        File file = new File(cache.get().getItemPath(firstTrack));
        // The cache directory may not exist yet in a fresh test.
        file.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream(resource)) {
            // Replacing lets one test cache different content for the same track, as the last test
            // does.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Marking the item kept, with the file in place, is what makes the service report it
        // cached.
        cache.get().setItemKeep(firstTrack, true);
    }

    private static void tapFirstTrack(Audio521004 screen, boolean longTap) {
        ListView list = screen.findViewById(R.id.track_list);
        if (longTap) {
            // Calls the long-click listener directly with no row view, for position 0.
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        } else {
            list.performItemClick(null, 0, 0);
        }
    }

    private void finishBackgroundTasks() {
        // Runs the queued background work on this thread; the idle then delivers each task's
        // onPostExecute, which is posted to the main looper.
        backgroundTasks.runAll();
        Host.idle();
    }

    private static String tag(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartListsTheShippedTracksAndSecondStartLoadsThem() throws Exception {
        List<String> shipped = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
        Audio521004 screen = start();
        System.out.println("Tracks listed: " + titles(screen));
        assertEquals(shipped, titles(screen));
        // The first start writes the playlist file.
        assertTrue(app.getFileStreamPath(Audio521004.PLAYLIST_FILENAME).exists());

        // Clearing the in-memory playlist makes the second start read the file just written.
        Audio521004_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(shipped, titles(start()));
        assertEquals(PlaylistStatus.FRESH, Audio521004_PlaylistManager.loadStatus(app));
    }

    @Test
    public void artworkKeepsItsAspectRatioWithinTheReferenceView() throws Exception {
        Audio521004 screen = start();
        View root = screen.findViewById(R.id.root);
        // The second pass sees the root's measured size: 0.25 of its 600 px bounds the 200x100 art.
        View artwork = screen.findViewById(R.id.artwork);
        for (int pass = 0; pass < 2; pass++) {
            artwork.requestLayout();
            root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        }
        // The height bound is 0.25 × 600 = 150 px, and the 2:1 art at that height is 300 px wide,
        // inside the 400 px width.
        assertEquals(300, artwork.getMeasuredWidth());
        assertEquals(150, artwork.getMeasuredHeight());

        // A reference view that is not an ancestor leaves the spec sizes, up to the window's root.
        View loose = new AspectRatioImageView(screen, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.referenceView, "@id/track_info").addAttribute(R.attr.heightRatio, "0.5").build());
        ((ViewGroup) root).addView(loose);
        // With exact 80×60 specs and a 0.5 height ratio, the measured height stays the spec's 60
        // rather than a ratio of the track_info view.
        loose.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        assertEquals(60, loose.getMeasuredHeight());
    }

    @Test
    public void tapOnCachedTrackShowsItsTags() throws Exception {
        Audio521004 screen = start();
        cacheFirstTrack("/tone.mp3");
        tapFirstTrack(screen, false);
        // The dialog is up before the tag read has run.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        finishBackgroundTasks();
        assertEquals("Morning Theme", tag(R.id.tag_title));
        assertEquals("Test Artist", tag(R.id.tag_artist));
        assertEquals("Test Album", tag(R.id.tag_album));
        assertEquals("Jazz", tag(R.id.tag_genre));
        // The dialog shows the file's path in the cache, not the track's URI.
        assertEquals(cache.get().getItemPath(firstTrack), tag(R.id.tag_path));
    }

    @Test
    public void tapOnUncachedTrackDownloadsIt() throws Exception {
        tapFirstTrack(start(), false);
        // start() already ran the launch's services, so the next started service is the one the
        // tap queued.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(firstTrack, download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void longTapOnCachedTrackShowsItsStreamInfo() throws Exception {
        Audio521004 screen = start();
        cacheFirstTrack("/tone.mp3");
        tapFirstTrack(screen, true);
        finishBackgroundTasks();
        // The title, then the tone's length, bitrate and sample rate as TrackInfoTask reads them.
        assertEquals("Morning Theme: 2 s, 32 kbps, 44100 Hz",
                ((TextView) screen.findViewById(R.id.track_info)).getText().toString());
    }

    @Test
    public void unreadableAndSlowFilesStillEndTheirDialogs() throws Exception {
        Audio521004 screen = start();
        // A properties file is too short to hold an MP3 frame, so mp3agic throws
        // IllegalArgumentException and the task reports it as not audio.
        cacheFirstTrack("/robolectric.properties");
        tapFirstTrack(screen, true);
        finishBackgroundTasks();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.trackInfoError.contains("IllegalArgumentException"));

        // A file without tags gives empty tags.
        tapFirstTrack(screen, false);
        finishBackgroundTasks();
        assertEquals("Morning Theme", tag(R.id.tag_title));
        assertEquals("", tag(R.id.tag_artist));

        // Tags that take longer than the timeout are not waited for, and never shown.
        cacheFirstTrack("/tone.mp3");
        tapFirstTrack(screen, false);
        // Advances the main clock by the tag timeout without running the queued tag read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio521004.TAG_TIMEOUT_MILLISECS));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", tag(R.id.tag_artist));
        // The tag read finishes after the timeout, and its result is not put into the dialog.
        finishBackgroundTasks();
        assertEquals("", tag(R.id.tag_artist));
    }
}
