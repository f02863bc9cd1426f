package com.Dalmevo.music.miiiido;

/**
 * A track: its title and the path or URI of its file. A playlist track also keeps its description
 * and type.
 */
final class AudioItem
{
	final String title;
	final String path;
	final String description;
	final String type;

	AudioItem(String title, String path)
	{
		this(title, path, "", "");
	}

	AudioItem(String title, String path, String description, String type)
	{
		this.title = title;
		this.path = path;
		this.description = description;
		this.type = type;
	}
}
