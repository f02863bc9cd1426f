/*
 * Lists the current playlist's track titles and routes taps through the bound cache service: a
 * track not yet cached is downloaded, while a cached one has its tags or stream info read off the
 * main thread as dialog 3 waits. onCreate registers the playlist receiver, starts the playlist
 * load and binds the cache service, and the receiver either asks for expansion or refreshes the
 * list. A tag read races a timeout posted on the main handler; whichever finishes first closes
 * dialog 3, calls stopTagReading to drop the other, fills the tag fields and shows dialog 2.
 * tagDialogPending carries those fields into onPrepareDialog.
 */
package com.Dalmevo.music.miiiido;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The app's screen: the playlist's tracks under the artwork. A tap on a cached track shows its
 * tags (dialog 2), a long tap shows its stream info; a track that is not cached is downloaded.
 * Dialog 3 asks the user to wait while a file is read.
 */
public class Audio521004 extends Activity
{
	static final String PLAYLIST_FILENAME = "playlist";
	static final String CACHE_FILENAME = "audio_cache";
	static final String PLAYLIST_ID = "base";
	/** How long the tags may take to read before dialog 2 opens without them. */
	static final long TAG_TIMEOUT_MILLISECS = 5000;

	/**
	 * Cleared before each stream-info read and set only when the task reports STATUS_NOT_AUDIO or
	 * STATUS_READ_ERROR.
	 */
	String trackInfoError;
	/**
	 * The tag fields are filled by TagsReadHandler or TagTimeout, then copied into dialog 2's
	 * views by updateTagFields.
	 */
	String tagTitle;
	String tagArtist;
	String tagAlbum;
	String tagGenre;
	String tagComment;
	String tagPath;
	/** Set when dialog 2 is to take the tag fields when it is next prepared. */
	boolean tagDialogPending;

	private AudioCacheService cacheService;
	private ArrayAdapter<String> trackTitles;
	private TextView trackInfoView;
	private View tagView;
	private TrackTagsReader tagReader;
	private Runnable tagTimeout;
	/**
	 * Bound to the main looper, so the timeout runs on the UI thread and touches the tag fields
	 * and dialogs from there.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String prefix = Audio521004_PlaylistManager.getActionPrefix();
			// Only a NOT_FOUND status leads to expansion; other not-loaded statuses are ignored,
			// while LOADED and EXPANDED both refresh the list.
			if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
			{
				final String status = intent.getStringExtra(Audio521004_PlaylistManager.EXTRA_PREFIX + "STATUS");
				if (PlaylistStatus.NOT_FOUND.name().equals(status))
					expandBasePlaylist();
			}
			else
				showPlaylist();
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			// Until this runs, cacheService is null and openTrack ignores taps.
			cacheService.loadCacheMap(CACHE_FILENAME, false);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio521004);
		trackInfoView = findViewById(R.id.track_info);
		trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		final ListView list = findViewById(R.id.track_list);
		list.setAdapter(trackTitles);
		list.setOnItemClickListener((parent, view, position, id) -> openTrack(position, false));
		// The long click is consumed only when openTrack returns true, that is, when the service
		// is bound and a playlist exists.
		list.setOnItemLongClickListener((parent, view, position, id) -> openTrack(position, true));

		final String prefix = Audio521004_PlaylistManager.getActionPrefix();
		final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		// The load runs in the playlist service, and its result comes back through
		// playlistReceiver.
		startService(Audio521004_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		// Removes any pending timeout so that TagTimeout cannot open dialog 2 after the activity
		// is gone.
		stopTagReading();
		super.onDestroy();
	}

	/**
	 * On a first start there is no saved playlist: the base playlist is expanded with the shipped
	 * tracks and saved for the next start.
	 */
	private void expandBasePlaylist()
	{
		// Until expansion finishes, the current playlist is the base playlist with the app name as
		// title and no tracks, because Expander.expand is not called here.
		Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist.Expander(PLAYLIST_ID, getString(R.string.app_name)).build());
		final Intent expand = new Intent(Audio521004_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
				Audio521004_PlaylistManager.class);
		expand.putExtra(Audio521004_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
		expand.putExtra(Audio521004_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
		expand.putExtra(Audio521004_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		expand.putExtra(Audio521004_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		expand.putExtra(Audio521004_PlaylistManager.EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		// With FILENAME set, the expanded playlist is saved under the same name that onCreate
		// loads, so later starts take the LOADED path instead.
		expand.putExtra(Audio521004_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(expand);
	}

	private void showPlaylist()
	{
		// Clearing first keeps repeated broadcasts from adding the titles twice; with no playlist
		// the list stays empty.
		trackTitles.clear();
		final Playlist playlist = Audio521004_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
			for (AudioItem track : playlist.tracks)
				trackTitles.add(track.title);
	}

	/**
	 * Shows the tags (or, for info, the stream info) of a cached track, or has the cache service
	 * download it.
	 */
	private boolean openTrack(int position, boolean info)
	{
		final Playlist playlist = Audio521004_PlaylistManager.getCurrentPlaylist();
		if ((cacheService == null) || (playlist == null))
			return false;
		final AudioItem track = playlist.tracks.get(position);
		// A tap on a track that is not kept only starts its download and opens nothing; a cached
		// track is read from the file path the service gives for it.
		if (!cacheService.isItemCached(track.path))
			cacheService.downloadItem(track.path);
		else if (info)
			readTrackInfo(new AudioItem(track.title, cacheService.getItemPath(track.path)));
		else
			readTags(new AudioItem(track.title, cacheService.getItemPath(track.path)));
		return true;
	}

	private void readTags(AudioItem item)
	{
		// Drops any earlier read and its timeout, so an old timeout cannot close this read's
		// dialog.
		stopTagReading();
		showDialog(3);
		tagReader = new TrackTagsReader(new TagsReadHandler(this, item));
		tagTimeout = new TagTimeout(this, item);
		tagReader.execute(item.path);
		// Counted from here, the reader has 5000 ms before TagTimeout opens dialog 2 with blank
		// tags.
		handler.postDelayed(tagTimeout, TAG_TIMEOUT_MILLISECS);
	}

	private void readTrackInfo(AudioItem item)
	{
		trackInfoError = null;
		// No timeout guards this read; dialog 3 is closed by applyTrackInfo or by
		// TrackInfoMissing.
		showDialog(3);
		new TrackInfoTask(new TrackInfoHandler(this, item)).execute(item.path);
	}

	/**
	 * Stops the tag reader and the timeout, whichever of them is left.
	 */
	void stopTagReading()
	{
		if (tagReader != null)
		{
			tagReader.cancel(true);
			tagReader = null;
		}
		if (tagTimeout != null)
		{
			handler.removeCallbacks(tagTimeout);
			tagTimeout = null;
		}
	}

	void applyTrackInfo(AudioItem item, TrackInfo info)
	{
		if (info == null)
		{
			// Failure closes dialog 3 and shows a toast in place of the info text.
			runOnUiThread(new TrackInfoMissing(this));
			return;
		}
		removeDialog(3);
		trackInfoView.setText(getString(R.string.track_info, item.title, info.durationSeconds, info.bitrateKbps,
				info.sampleRateHz));
	}

	/**
	 * Readies dialog 2's view.
	 */
	void prepareTagDialog()
	{
		// Inflated once and reused each time dialog 2 is shown.
		if (tagView == null)
			tagView = getLayoutInflater().inflate(R.layout.tag_dialog, null);
	}

	/**
	 * Copies the tag fields into dialog 2's views, when they exist.
	 */
	void updateTagFields()
	{
		// Before dialog 2 is first created there are no views; the fields then reach them through
		// tagDialogPending in onPrepareDialog.
		if (tagView == null)
			return;
		// The ids and values are parallel arrays, so each index pairs a view with its field.
		final int[] ids = { R.id.tag_title, R.id.tag_artist, R.id.tag_album, R.id.tag_genre, R.id.tag_comment, R.id.tag_path };
		final String[] values = { tagTitle, tagArtist, tagAlbum, tagGenre, tagComment, tagPath };
		for (int i = 0; i < ids.length; i++)
			((TextView) tagView.findViewById(ids[i])).setText(values[i]);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				prepareTagDialog();
				return new AlertDialog.Builder(this).setTitle(R.string.tags).setView(tagView)
						.setPositiveButton(android.R.string.ok, null).create();
			case 3:
				// Not cancelable, so only removeDialog(3) closes it.
				return new AlertDialog.Builder(this).setMessage(R.string.please_wait).setCancelable(false).create();
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// The fields are copied only once per result; reshowing the dialog later does not copy
		// them again.
		if ((id == 2) && tagDialogPending)
		{
			updateTagFields();
			tagDialogPending = false;
		}
	}

	static final class TrackInfoHandler implements TrackInfoTask.Listener
	{
		final Audio521004 owner;
		final AudioItem item;

		TrackInfoHandler(Audio521004 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			owner.applyTrackInfo(item, info);
		}

		@Override
		public final void onStatus(String message, int status)
		{
			switch (status)
			{
				// Both failure statuses store the message in trackInfoError. All other statuses are
				// ignored.
				case TrackInfoTask.STATUS_NOT_AUDIO:
				case TrackInfoTask.STATUS_READ_ERROR:
				{
					owner.trackInfoError = message;
					break;
				}
			}
		}
	}

	static final class TagsReadHandler implements TrackTagsListener
	{
		final Audio521004 owner;
		final AudioItem item;

		TagsReadHandler(Audio521004 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTagsRead(TrackTags tags) {
			owner.removeDialog(3);
			owner.stopTagReading();
			// The title always comes from the playlist item rather than the tags, and the comment
			// is always blank; null tags blank the artist, album and genre.
			owner.tagTitle = item.title;
			if (tags != null) {
				owner.tagArtist = tags.artist;
				owner.tagAlbum = tags.album;
				owner.tagGenre = tags.genre;
			} else {
				owner.tagGenre = "";
				owner.tagAlbum = "";
				owner.tagArtist = "";
			}
			owner.tagComment = "";
			owner.tagPath = item.path;
			owner.updateTagFields();
			// Set before showDialog so that onPrepareDialog copies the fields even when dialog 2
			// is being created for the first time.
			owner.tagDialogPending = true;
			owner.prepareTagDialog();
			owner.showDialog(2);
		}
	}

	static final class TagTimeout
		implements Runnable
	{
		final Audio521004 owner;
		final AudioItem item;

		TagTimeout(Audio521004 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// On timeout the dialog shows only the title and path, with every tag blank.
			owner.removeDialog(3);
			owner.stopTagReading();
			owner.prepareTagDialog();
			owner.tagTitle = item.title;
			owner.tagGenre = "";
			owner.tagAlbum = "";
			owner.tagArtist = "";
			owner.tagComment = "";
			owner.tagPath = item.path;
			owner.updateTagFields();
			owner.tagDialogPending = true;
			owner.showDialog(2);
		}
	}

	static final class TrackInfoMissing
		implements Runnable
	{
		final Audio521004 owner;

		TrackInfoMissing(Audio521004 owner)
		{
			this.owner = owner;
		}

		/**
		 * Closes dialog 3 and shows a long toast.
		 */
		@Override
		public final void run()
		{
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
