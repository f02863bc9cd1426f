package com.Dalmevo.music.miiiido;

interface TrackTagsListener
{
	/**
	 * @param tags The file's tags, or null when it has none or cannot be read
	 */
	void onTagsRead(TrackTags tags);
}
