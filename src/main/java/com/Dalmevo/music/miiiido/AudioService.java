package com.Dalmevo.music.miiiido;

/**
 * Keeps the playlist that the playlist service last told it of.
 */
final class AudioService
{
	private static volatile Playlist playlist;

	private AudioService()
	{
	}

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}
}
