package com.Dalmevo.music.miiiido;

import android.os.AsyncTask;

import com.mpatric.mp3agic.BaseException;
import com.mpatric.mp3agic.Mp3File;

import java.io.IOException;

/**
 * Reads an MP3 file's duration, bitrate and sample rate in the background. On failure it reports
 * onStatus(message, STATUS_READ_ERROR) when the file cannot be read, or
 * onStatus(message, STATUS_NOT_AUDIO) when it is not audio that it can read, then
 * onTrackInfo(null).
 */
final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo>
{
	interface Listener
	{
		void onTrackInfo(TrackInfo info);

		void onStatus(String message, int status);
	}

	static final int STATUS_READ_ERROR = -1;
	static final int STATUS_NOT_AUDIO = -3;

	private final Listener listener;
	private String message;
	private int status;

	TrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... paths)
	{
		try
		{
			final Mp3File mp3 = new Mp3File(paths[0]);
			return new TrackInfo(mp3.getLengthInSeconds(), mp3.getBitrate(), mp3.getSampleRate());
		}
		catch (IOException e)
		{
			message = e.toString();
			status = STATUS_READ_ERROR;
		}
		catch (BaseException | IllegalArgumentException e)
		{
			// mp3agic throws IllegalArgumentException for a file too short to hold a frame.
			message = e.toString();
			status = STATUS_NOT_AUDIO;
		}
		return null;
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		if (info == null)
			listener.onStatus(message, status);
		listener.onTrackInfo(info);
	}
}
