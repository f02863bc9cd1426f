package com.Dalmevo.music.miiiido;

import android.os.AsyncTask;

import com.mpatric.mp3agic.BaseException;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.IOException;

/**
 * Reads an MP3 file's ID3 tag in the background, version 2 before version 1, and hands it to the
 * listener on the main thread. A cancelled reader reports nothing.
 */
final class TrackTagsReader extends AsyncTask<String, Void, TrackTags>
{
	private final TrackTagsListener listener;

	TrackTagsReader(TrackTagsListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackTags doInBackground(String... paths)
	{
		try
		{
			final Mp3File mp3 = new Mp3File(paths[0]);
			final ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
			if (tag != null)
				return new TrackTags(tag.getArtist(), tag.getAlbum(), tag.getGenreDescription());
		}
		catch (IOException | BaseException | IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(TrackTags tags)
	{
		listener.onTagsRead(tags);
	}
}
