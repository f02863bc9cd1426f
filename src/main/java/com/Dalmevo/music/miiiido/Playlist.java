package com.Dalmevo.music.miiiido;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. Loader reads and writes it, Expander builds it from the
 * app's string arrays.
 */
final class Playlist
{
	final String id;
	final String title;
	final String description;
	final String artwork;
	final String category;
	final String author;
	final List<AudioItem> tracks;

	private Playlist(String id, String title, String description, String artwork, String category,
			String author, List<AudioItem> tracks)
	{
		this.id = id;
		this.title = title;
		this.description = description;
		this.artwork = artwork;
		this.category = category;
		this.author = author;
		this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
	}

	Playlist(Loader loader, Context context)
	{
		this(loader.id, loader.title, loader.description, loader.artwork, loader.category, loader.author,
				loader.tracks);
	}

	/**
	 * Reads a playlist from, or writes one to, an app-private file. The file is a DataOutputStream
	 * record: the save time, id, title, description, artwork, category and author, then the track
	 * count and each track's title, file, description and type. A null string is written as "".
	 */
	static final class Loader
	{
		enum State
		{
			NEW, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/** Set from the main thread to cancel a load that runs on the worker thread. */
		volatile State state = State.NEW;
		/** When the playlist was written, in milliseconds since the epoch. */
		long savedAt;

		private String id;
		private String title;
		private String description;
		private String artwork;
		private String category;
		private String author;
		private final List<AudioItem> tracks = new ArrayList<>();

		Loader()
		{
		}

		Loader(Playlist playlist)
		{
			id = playlist.id;
			title = playlist.title;
			description = playlist.description;
			artwork = playlist.artwork;
			category = playlist.category;
			author = playlist.author;
			tracks.addAll(playlist.tracks);
		}

		boolean isCancelled()
		{
			return (state == State.CANCELLED);
		}

		/**
		 * Reads the app-private file 'name', stopping at the next track once cancelled.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		void load(Context context, String name) throws IOException
		{
			state = State.RUNNING;
			try (DataInputStream dis = new DataInputStream(new BufferedInputStream(context.openFileInput(name))))
			{
				savedAt = dis.readLong();
				id = dis.readUTF();
				title = dis.readUTF();
				description = dis.readUTF();
				artwork = dis.readUTF();
				category = dis.readUTF();
				author = dis.readUTF();
				tracks.clear();
				for (int i = dis.readInt(); (i > 0) && !isCancelled(); i--)
					tracks.add(new AudioItem(dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF()));
			}
			catch (IOException e)
			{
				if (!isCancelled())
					state = State.FAILED;
				throw e;
			}
			if (!isCancelled())
				state = State.FINISHED;
		}

		/**
		 * Writes the playlist, stamping savedAt with the current time.
		 */
		void write(DataOutputStream dos) throws IOException
		{
			savedAt = System.currentTimeMillis();
			dos.writeLong(savedAt);
			for (String s : new String[] { id, title, description, artwork, category, author })
				writeString(dos, s);
			dos.writeInt(tracks.size());
			for (AudioItem track : tracks)
			{
				writeString(dos, track.title);
				writeString(dos, track.path);
				writeString(dos, track.description);
				writeString(dos, track.type);
			}
		}

		private static void writeString(DataOutputStream dos, String s) throws IOException
		{
			dos.writeUTF((s != null) ? s : "");
		}
	}

	/**
	 * Builds a playlist from parallel arrays of files, titles, descriptions and track types, one
	 * track a file.
	 */
	static final class Expander
	{
		enum State
		{
			NEW, RUNNING, FINISHED, CANCELLED
		}

		/** Set from the main thread to cancel an expansion that runs on the worker thread. */
		volatile State state = State.NEW;

		private final String id;
		private final String title;
		String description;
		String artwork;
		String category;
		String author;
		private final List<AudioItem> tracks = new ArrayList<>();

		Expander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		void cancel()
		{
			state = State.CANCELLED;
		}

		boolean isCancelled()
		{
			return (state == State.CANCELLED);
		}

		/**
		 * Adds one track for each file, stopping once cancelled.
		 */
		Expander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			state = State.RUNNING;
			for (int i = 0; (i < files.length) && !isCancelled(); i++)
				tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
			if (!isCancelled())
				state = State.FINISHED;
			return this;
		}

		Playlist build()
		{
			return new Playlist(id, title, description, artwork, category, author, tracks);
		}
	}
}
