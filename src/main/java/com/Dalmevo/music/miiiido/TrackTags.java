package com.Dalmevo.music.miiiido;

/**
 * The tags of an audio file that the tags dialog shows beside the track's title and path.
 */
final class TrackTags
{
	final String artist;
	final String album;
	final String genre;

	TrackTags(String artist, String album, String genre)
	{
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
