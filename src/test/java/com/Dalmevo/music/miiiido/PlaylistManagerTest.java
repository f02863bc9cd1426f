/*
 * Checks Audio521004_PlaylistManager under Robolectric by feeding it action intents: expanding the
 * shipped resource arrays into the current playlist and saving it, loading it back, refusing
 * stale, missing and nameless loads, failing without a playlist, cancelling a running load, and
 * mapping each persisted status to isLoading, isSaving and isExpanding. Each intent is handled
 * synchronously by run, and the manager's local broadcasts are collected and read back in order
 * with their STATUS extra.
 */
package com.Dalmevo.music.miiiido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String ACTION = Audio521004_PlaylistManager.getActionPrefix() + "action.";
    private static final String BROADCAST = Audio521004_PlaylistManager.getActionPrefix() + "broadcast.";
    private static final String EXTRA = Audio521004_PlaylistManager.EXTRA_PREFIX;

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // Each test starts with a playlist of id "base" and title "Base"; EXPAND fills its tracks
        // from the resource arrays.
        Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("base", "Base").build());
        broadcasts = Host.record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    private Intent action(String name, String filename) {
        // An explicit intent for the manager with the action and the FILENAME extra.
        return new Intent(ACTION + name, null, app, Audio521004_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expandShippedArrays(String filename) {
        // Names the four parallel resource arrays and asks for a save once expanding ends.
        return action("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void run(Intent intent) {
        // handleIntent runs the work on this thread; the idle then delivers the broadcasts it
        // posted.
        Robolectric.buildIntentService(Audio521004_PlaylistManager.class, intent).create().handleIntent();
        Host.idle();
    }

    /** The broadcasts since the last call, by action name, with their STATUS extra where given. */
    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            names.add(intent.getAction().substring(BROADCAST.length()) + ((status != null) ? " " + status : ""));
        }
        broadcasts.clear();
        return names;
    }

    /**
     * The status the manager last persisted to its shared preferences.
     */
    private PlaylistStatus status() {
        return Audio521004_PlaylistManager.loadStatus(app);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBackWithEveryTrack() {
        run(expandShippedArrays("list"));
        // Saving follows expanding in the same run, as the flag asked.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath("list").exists());

        Audio521004_PlaylistManager.setCurrentPlaylist(null);
        run(Audio521004_PlaylistManager.createLoadIntent(app, "list"));
        // The load broadcast carries the playlist's id.
        assertEquals("base", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received());
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio521004_PlaylistManager.getCurrentPlaylist();
        assertEquals("Base", loaded.title);
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.playlist_files);
        assertEquals(files.length, loaded.tracks.size());
        // Track i takes its path, title, description and type from entry i of each array.
        for (int i = 0; i < files.length; i++) {
            AudioItem track = loaded.tracks.get(i);
            assertEquals(files[i], track.path);
            assertEquals(res.getStringArray(R.array.playlist_titles)[i], track.title);
            assertEquals(res.getStringArray(R.array.playlist_descriptions)[i], track.description);
            assertEquals(res.getStringArray(R.array.playlist_track_types)[i], track.type);
        }
    }

    @Test
    public void staleMissingAndNamelessLoadsAreNotLoaded() throws InterruptedException {
        run(action("SAVE", "list"));
        Thread.sleep(20);
        // The file is at least 20 ms old against a 5 ms limit, so the load reports STALE.
        run(action("LOAD", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        run(action("LOAD", "missing"));
        // An empty file name ends in ERROR_LOADING rather than NOT_FOUND.
        run(action("LOAD", ""));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND",
                "ERROR ERROR_LOADING"), received());
    }

    @Test
    public void expandAndSaveWithoutPlaylistFail() {
        Audio521004_PlaylistManager.setCurrentPlaylist(null);
        run(expandShippedArrays("list"));
        run(action("SAVE", "list"));
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), received());
        // Neither failure leaves a file behind.
        assertFalse(app.getFileStreamPath("list").exists());
    }

    @Test
    public void cancelReachesTheRunningLoad() {
        run(action("SAVE", "list"));
        IntentServiceController<Audio521004_PlaylistManager> controller = Robolectric.buildIntentService(
                Audio521004_PlaylistManager.class, action("LOAD", "list")).create();
        // The cancel reaches the same instance before handleIntent runs its load, so the load sees
        // it and ends as CANCELLED_LOADING.
        controller.get().onStartCommand(action("CANCEL", null), 0, 1);
        controller.handleIntent();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR CANCELLED_LOADING"), received());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void expandingCountsAsLoadingAndSaving() {
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // Writes each status name straight into the manager's preferences; commit writes it
            // before status() reads it.
            app.getSharedPreferences("com.Dalmevo.music.miiiido.Audio521004.PlaylistManager", 0).edit()
                    .putString("STATUS", status.name()).commit();
            assertEquals(status, status());
            // EXPANDING counts as loading and as saving; isExpanding holds only for EXPANDING.
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
                    Audio521004_PlaylistManager.isLoading(app));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING,
                    Audio521004_PlaylistManager.isSaving(app));
            assertEquals(status == PlaylistStatus.EXPANDING, Audio521004_PlaylistManager.isExpanding(app));
        }
    }
}
