/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is caught earlier on the main thread in onStartCommand. Each step records a
 * PlaylistStatus in a private SharedPreferences file, which static helpers read back, and
 * announces its outcome through local broadcasts whose extras carry the filename, playlist id or
 * status. The loaded or expanded playlist is kept in a static field shared across service
 * instances, and EXPAND and SAVE work on whatever that field holds. The loader and expander fields
 * are shared with the main thread so that cancel and onDestroy can stop work in progress.
 */
package com.Dalmevo.music.miiiido;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521004_PlaylistManager extends IntentService 
{
	// Extras use a different prefix than actions and broadcasts
	static final String EXTRA_PREFIX = "com.Dalmevo.music.miiiido.PlaylistManager.extra.";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written by the worker thread and read in onDestroy and in broadcasts, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by the worker thread and cancelled from the main thread, hence volatile.
	 */
	private volatile Playlist.Expander expander;
	private volatile Playlist.Loader loader;
	/**
	 * Once set to true, it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Static, so it outlives a single service run and is shared with callers through the accessors
	 * below.
	 */
	private static Playlist currentPlaylist;
	
	public Audio521004_PlaylistManager()
	{
		super("Audio521004_PlaylistManager");
	}
	
	/**
	 *
	 * @param context The action's context
	 * @param name The filename of the playlist to load
	 * @return The intent that will do it, pass in to context's startService()
	 */
	static Intent createLoadIntent(Context context, String name)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio521004_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", name);
		// A maximum age of 0 skips the staleness check in loadPlaylist, so a saved file of any age
		// is accepted.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus rs = PlaylistStatus.UNKNOWN;
		// The preferences file is named after the action prefix without its trailing dot; the
		// stored string must be a constant name, as written by setStatus.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS"))
			rs = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return rs;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus rs = loadStatus(contextWrapper);
		return ((rs == PlaylistStatus.LOADING) ||
				(rs == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus rs = loadStatus(contextWrapper);
		// EXPANDING counts as both loading and saving.
		return ((rs == PlaylistStatus.SAVING) ||
				(rs == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus rs = loadStatus(contextWrapper);
		return (rs == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix()
	{
		return "com.Dalmevo.music.miiiido.Audio521004.PlaylistManager.";
	}
	
	private Playlist loadPlaylist(String name, long cacheTime)
	{
		Playlist result = null;
    	
    	// Stored in the field before loading starts so that a CANCEL arriving meanwhile can mark
    	// this loader as cancelled.
    	loader = new Playlist.Loader();
		
	   	if (loader != null)
	   	{
	   		try
	   		{
	        	// Taken before the load, so the time spent reading does not count toward the age.
	        	final long timeNow = System.currentTimeMillis();
	    		
	   			loader.load(this, name);

	   			if (loader.isCancelled() || (loader.state == Playlist.Loader.State.FAILED))
		   		{
		       		// cancelled or error
			        result = null;
		       	}
	   			else
	   			{
					if (cacheTime > 0)
					{
						final long age = timeNow - loader.savedAt;
						// A negative age means the saved time is later than now. Example: with a
						// cacheTime of one day, 86400000 ms, a file saved 25 hours ago has an age
						// of 90000000 and is STALE.
						if ((age < 0) ||
						    (age > cacheTime))
						{
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}

	   				result = new Playlist(loader, this);
	   				setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(result);
	   			}
	   		}
	   		catch(FileNotFoundException e)
	   		{
				setStatus(PlaylistStatus.NOT_FOUND);
	   		}
	   		catch(IOException e)
	   		{
	       		e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
	   		}
	   	}
    	   	
    	return result;
	}
	
	private void setStatus(PlaylistStatus stat)
	{
		// Save status in SharedPreferences
		status = stat;
		SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", stat.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		// Send out status
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Carries whatever status was set last, so callers set the failure status first and then
		// broadcast.
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null)
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// onStartCommand runs for each start before the intent is queued, so a cancel takes
			// effect at once instead of waiting behind running work.
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelRequested = true;
				if (loader != null)
					loader.state = Playlist.Loader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued through super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{	
		if (intent != null)
		{
			final String action = intent.getAction();
			
			Playlist result;
			Intent sendIntent;
			
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// Set first, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
			
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				
				// Cache lifetime in milliseconds. 1 day, if not set
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", (long)1000 * 60 * 60 * 24);
				
				if ((filename == null) ||
				    "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				result = loadPlaylist(filename, maxAgeMilliSecs);
				
				// Any cancel signal wins over a loaded result.
				if (cancelRequested ||
						((loader != null) && loader.isCancelled()) ||
						(expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (result != null)
				{
					if (result != null)
					{
						sendIntent = new Intent();
						sendIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = result;
						
						sendIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						sendIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", result.id);
						
						broadcastManager.sendBroadcast(sendIntent);
					}
				}
				else
				{
					// The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING, or
					// still LOADING when the loader failed or was cancelled without throwing.
					sendIntent = new Intent();
					sendIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

					sendIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					sendIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					
					broadcastManager.sendBroadcast(sendIntent);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist != null)
				{
					final String srcPlaylistId = srcPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0); 
					final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// The save step also needs SAVE_AFTER_EXPANDING; a null filename passes this
					// test and is then handled by the null check in savePlaylist.
					final boolean save = (!"".equals(filename) &&
										  intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));
					
					result = null;
					
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
					}
					else if (srcPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.Expander(srcPlaylist.id, srcPlaylist.title);
							if (expander != null)
							{
								// Get the arrays of files, titles, descriptions and track types
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(typesResId);
								
								// The expanded playlist carries over the source's metadata.
								expander.description = srcPlaylist.description;
								expander.artwork = srcPlaylist.artwork;
								expander.category = srcPlaylist.category;
								expander.author = srcPlaylist.author;
								
								result = expander.expand(files, titles, descriptions, types).build();
							}
							else
								result = null;
						}
						else
							result = null;
					}
					else
						result = null;
					
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistId);
					}
					else if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, and only after that does
						// currentPlaylist switch to the expanded one.
						AudioService.onPlaylistExpanded(srcPlaylist);
						
						if (result != null)
						{
							sendIntent = new Intent();
							sendIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = result;
							
							sendIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", result.id);
							
							broadcastManager.sendBroadcast(sendIntent);
						}
						
						// Saving runs after the broadcast and sets its own SAVING, then SAVED or
						// ERROR_SAVING status.
						if (save)
							savePlaylist(result, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcPlaylistId);
					}
				}
				else
				{
					// With no current playlist there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Saves whatever playlist was last loaded or expanded; a null one ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Saves the playlist to the file 'filename' provided
	 *
	 * @param writePlaylist The playlist to be saved
	 * @param filename The filename to save to (in the app's private file storage)
	 */
	private void savePlaylist(Playlist  writePlaylist, String filename)
	{
		if ((writePlaylist == null) ||
			(filename == null) ||
		    "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The loader field now holds the writer; onDestroy skips cancelling it while the status is
		// SAVING.
		loader = new Playlist.Loader(writePlaylist);
		if (loader != null)
		{
			DataOutputStream dos = null;
			try
			{
				loader.state = Playlist.Loader.State.RUNNING;
				//Open file for private mode
				try
				{
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				
					loader.write(dos);
					loader.state = Playlist.Loader.State.FINISHED;
				}
				catch (IOException e)
				{
					loader.state = Playlist.Loader.State.FAILED;
					// Rethrown after the state is marked, so the outer catch reports ERROR_SAVING.
					throw e;
				}
				finally
				{
					if (dos != null)
					{
						try
						{
							dos.flush();
						}
						finally
						{
							// close sits in a nested finally so it runs even when flush throws;
							// errors from either still reach the outer catch.
							dos.close();
						}
					}
				}

				// SAVED is recorded only after the stream has been closed.
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);

				broadcastManager.sendBroadcast(intent);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast finds the manager set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a load that has not ended is marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			((loader.state == Playlist.Loader.State.NEW) ||
			 (loader.state == Playlist.Loader.State.RUNNING)))
			loader.state = Playlist.Loader.State.CANCELLED;
		if ((expander != null) &&
			((expander.state == Playlist.Expander.State.NEW) ||
			 (expander.state == Playlist.Expander.State.RUNNING)))
			expander.cancel();
		
		super.onDestroy();
	}
}
