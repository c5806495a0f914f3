package com.talvotro.roro;

/** Keeps the playlist that the audio player plays next. */
public class AudioService
{
	/** The queued playlist; null once it has been replaced by its expanded copy. */
	private static volatile Playlist queuedPlaylist;

	/** Keeps a playlist as the one to play next. */
	static void queuePlaylist(Playlist playlist)
	{
		// Replaces any playlist queued before.
		queuedPlaylist = playlist;
	}

	/** Told that a playlist has been replaced by its expanded copy, the playlist manager's current playlist. */
	static void onPlaylistExpanded(Playlist playlist)
	{
		// Compared by identity, so only the very object that was queued clears the queue.
		if (playlist == queuedPlaylist)
			queuedPlaylist = null;
	}

	/** Returns the playlist to play next: the queued one, or the current one where that was expanded. */
	static Playlist getQueuedPlaylist()
	{
		Playlist playlist = queuedPlaylist;
		return playlist != null ? playlist : PlaylistManager.getCurrentPlaylist();
	}
}
