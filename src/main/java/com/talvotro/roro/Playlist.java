package com.talvotro.roro;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** A playlist of audio tracks, with the time it was made. */
public class Playlist
{
	/** One track: its file, title, description and type. */
	public static class Track
	{
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		public Track(String file, String title, String description, String type)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	public final String id;
	public final String title;
	public final String description;
	public final String category;
	public final String language;
	public final List<Track> tracks;
	/** When the playlist was made, in milliseconds since the epoch. */
	public final long timestamp;

	/**
	 * Keeps the given list as it is. The public constructor and build pass fresh copies.
	 */
	private Playlist(String id, String title, String description, String category, String language, List<Track> tracks, long timestamp)
	{
		this.id = id;
		this.title = title;
		this.description = description;
		this.category = category;
		this.language = language;
		this.tracks = tracks;
		this.timestamp = timestamp;
	}

	/** Builds the playlist of a finished load. */
	public Playlist(PlaylistLoader loader, Context context)
	{
		// A copy of the loader's list, so later changes to the loader do not reach the playlist.
		this(loader.id, loader.title, loader.description, loader.category, loader.language, new ArrayList<Track>(loader.tracks), loader.timestamp);
	}

	/**
	 * Loads a playlist from a file in the app's files, or saves one there. The file is a
	 * properties file: the playlist's fields, its timestamp, the number of tracks and each
	 * track's fields under track.N.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState
		{
			PENDING, RUNNING, CANCELLED, FAILED, FINISHED
		}

		public volatile LoadState state = LoadState.PENDING;
		/** When the loaded playlist was made. */
		public long timestamp;
		String id;
		String title;
		String description;
		String category;
		String language;
		final List<Track> tracks = new ArrayList<Track>();

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			id = playlist.id;
			title = playlist.title;
			description = playlist.description;
			category = playlist.category;
			language = playlist.language;
			// The Track objects are shared. Their fields are final.
			tracks.addAll(playlist.tracks);
			timestamp = playlist.timestamp;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		/**
		 * Reads a playlist file; state becomes FAILED on content it can't use.
		 * @throws java.io.FileNotFoundException if there is no such file.
		 */
		public void load(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;
			Properties properties = new Properties();
			// A missing file or a read error leaves by exception, with state still RUNNING.
			InputStream in = context.openFileInput(filename);
			try
			{
				// Read as UTF-8 to match the writer in save.
				properties.load(new InputStreamReader(in, "UTF-8"));
			} finally
			{
				in.close();
			}
			try
			{
				// A missing timestamp or tracks key passes null here. That throws
				// NumberFormatException and so marks the load FAILED.
				timestamp = Long.parseLong(properties.getProperty("timestamp"));
				int count = Integer.parseInt(properties.getProperty("tracks"));
				id = properties.getProperty("id");
				title = properties.getProperty("title");
				description = properties.getProperty("description");
				category = properties.getProperty("category");
				language = properties.getProperty("language");
				// A negative count loads no tracks.
				for (int i = 0; i < count; i++)
				{
					// On cancel, the tracks read so far stay and state stays CANCELLED.
					if (isCancelled())
						return;
					String track = "track." + i + ".";
					String file = properties.getProperty(track + "file");
					// Thrown as NumberFormatException only so the catch below marks the load
					// FAILED. Earlier tracks stay in the list.
					if (file == null)
						throw new NumberFormatException("No file for track " + i);
					tracks.add(new Track(file, properties.getProperty(track + "title"),
						properties.getProperty(track + "description"), properties.getProperty(track + "type")));
				}
			} catch (NumberFormatException e)
			{
				state = LoadState.FAILED;
				return;
			}
			// The id is the only field that must be present; the others may be null. A cancel that
			// arrived during reading is kept.
			if (id == null)
				state = LoadState.FAILED;
			else if (!isCancelled())
				state = LoadState.FINISHED;
		}

		/** Writes the playlist, with its timestamp, to a file in the app's files. */
		public void save(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;
			Properties properties = new Properties();
			// The stored timestamp is the playlist's own, not the time of saving, so its age goes
			// on from when it was made.
			properties.setProperty("timestamp", Long.toString(timestamp));
			properties.setProperty("tracks", Integer.toString(tracks.size()));
			put(properties, "id", id);
			put(properties, "title", title);
			put(properties, "description", description);
			put(properties, "category", category);
			put(properties, "language", language);
			for (int i = 0; i < tracks.size(); i++)
			{
				Track track = tracks.get(i);
				put(properties, "track." + i + ".file", track.file);
				put(properties, "track." + i + ".title", track.title);
				put(properties, "track." + i + ".description", track.description);
				put(properties, "track." + i + ".type", track.type);
			}
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try
			{
				// store flushes the writer when done, so closing only the underlying stream loses
				// no text.
				properties.store(new OutputStreamWriter(out, "UTF-8"), null);
			} finally
			{
				out.close();
			}
			state = LoadState.FINISHED;
		}

		private static void put(Properties properties, String key, String value)
		{
			// A null field is left out, and load reads it back as null.
			if (value != null)
				properties.setProperty(key, value);
		}
	}

	/** Makes a playlist's expanded copy from lists of track files, titles, descriptions and types. */
	public static class PlaylistExpander
	{
		public enum State
		{
			PENDING, RUNNING, CANCELLED, FINISHED
		}

		public volatile State state = State.PENDING;
		public String title;
		public String description;
		public String category;
		public String language;
		private final String id;
		private final List<Track> tracks;
		private final List<Track> expandedTracks = new ArrayList<Track>();

		public PlaylistExpander(String id, List<Track> tracks)
		{
			this.id = id;
			this.tracks = tracks;
		}

		/**
		 * Makes one track per file, with the title, description and type at the same index. A
		 * file that the playlist already held keeps its track. Stops when cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			state = State.RUNNING;
			// If the old list holds a file twice, the later track wins.
			Map<String, Track> held = new HashMap<String, Track>();
			if (tracks != null)
			{
				for (Track track : tracks)
					held.put(track.file, track);
			}
			// titles, descriptions and trackTypes must reach every index where a new track is
			// made. A held file never reads them.
			for (int i = 0; i < files.length; i++)
			{
				if (isCancelled())
					return this;
				Track track = held.get(files[i]);
				expandedTracks.add(track != null ? track : new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled())
				state = State.FINISHED;
			return this;
		}

		/** Returns the expanded playlist, made now. */
		public Playlist build()
		{
			// Builds from whatever was expanded, even after a cancel. The new timestamp makes the
			// copy count as just made.
			return new Playlist(id, title, description, category, language, new ArrayList<Track>(expandedTracks), System.currentTimeMillis());
		}

		public void cancel()
		{
			state = State.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}
	}
}
