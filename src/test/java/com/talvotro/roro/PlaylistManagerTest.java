/*
 * Checks the PlaylistManager service: expanding a playlist from the app's resource arrays and
 * saving it, loading it back, stale and missing files, saving with no playlist, and cancelling.
 * The current playlist is static state that the tests set and clear directly. expandAndSave is the
 * shared setup, and it clears the recorded broadcasts so that each test sees only its own.
 */
package com.talvotro.roro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * A field initializer, so each test instance registers its own Host receiver for these five
	 * actions.
	 */
	final Host host = new Host(PlaylistManager.BROADCAST_PLAYLIST_LOADED,
		PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
		PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
		PlaylistManager.BROADCAST_PLAYLIST_SAVED,
		PlaylistManager.BROADCAST_ERROR);

	Intent command(String action)
	{
		return new Intent(action, null, host.app, PlaylistManager.class);
	}

	/** Expands a one-track playlist with the app's track arrays and saves it to the file. */
	void expandAndSave(String filename)
	{
		// A playlist with the id "mix" and one track, track1.mp3, titled "Kept". The test later
		// expects that title to survive expanding with the app's arrays.
		Playlist.PlaylistExpander first = new Playlist.PlaylistExpander("mix", Collections.<Playlist.Track>emptyList());
		first.title = "Mix";
		PlaylistManager.setCurrentPlaylist(
			first.expand(new String[] {"track1.mp3"}, new String[] {"Kept"}, new String[] {""}, new String[] {"audio"}).build());
		// SAVE_AFTER_EXPANDING makes this single start produce EXPANDED first and then SAVED.
		host.start(command(PlaylistManager.ACTION_EXPAND)
			.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
			.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
			.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
			.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
			.putExtra(PlaylistManager.EXTRA_FILENAME, filename)
			.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
		host.await(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		assertEquals(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, host.broadcasts.get(0).getAction());
		// Cleared so that later awaits cannot match the setup's broadcasts.
		host.broadcasts.clear();
	}

	String status(Intent broadcast)
	{
		return broadcast.getStringExtra(PlaylistManager.EXTRA_STATUS);
	}

	@Test
	public void anExpandedPlaylistSavesAndLoadsBack()
	{
		expandAndSave("mix.playlist");
		Playlist expanded = PlaylistManager.getCurrentPlaylist();
		assertEquals("Kept", expanded.tracks.get(0).title);
		// The second track comes from the resource arrays, while the first keeps the title set
		// above.
		assertEquals("Track two", expanded.tracks.get(1).title);

		// Cleared so that only the load can set the current playlist again.
		PlaylistManager.setCurrentPlaylist(null);
		host.start(PlaylistManager.createLoadIntent(host.app, "mix.playlist"));
		assertEquals("mix", host.await(PlaylistManager.BROADCAST_PLAYLIST_LOADED)
			.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
		Playlist loaded = PlaylistManager.getCurrentPlaylist();
		assertEquals("Mix", loaded.title);
		assertEquals(2, loaded.tracks.size());
		assertEquals("track2.mp3", loaded.tracks.get(1).file);
		assertEquals("The second track", loaded.tracks.get(1).description);
		// Loading also queues that same instance in AudioService.
		assertSame(loaded, AudioService.getQueuedPlaylist());
		// The status FRESH is stored, and readStatus reads it back.
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
	}

	@Test
	public void anOldOrMissingPlaylistIsNotLoaded() throws Exception
	{
		expandAndSave("old.playlist");
		// A 5 ms wait makes the saved file older than the 1 ms maximum age below, so the load must
		// report STALE.
		Thread.sleep(5);
		host.start(command(PlaylistManager.ACTION_LOAD)
			.putExtra(PlaylistManager.EXTRA_FILENAME, "old.playlist")
			.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
		assertEquals("STALE", status(host.await(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)));

		host.broadcasts.clear();
		host.start(PlaylistManager.createLoadIntent(host.app, "missing.playlist"));
		assertEquals("NOT_FOUND", status(host.await(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)));
		// NOT_FOUND appears both in the broadcast and in the stored status.
		assertEquals(PlaylistStatus.NOT_FOUND, PlaylistManager.readStatus(host.app));
	}

	@Test
	public void savingWithNoPlaylistIsAnError()
	{
		PlaylistManager.setCurrentPlaylist(null);
		host.start(command(PlaylistManager.ACTION_SAVE)
			.putExtra(PlaylistManager.EXTRA_FILENAME, "none.playlist"));
		// With no current playlist, saving reports ERROR_SAVING under the error action.
		assertEquals("ERROR_SAVING", status(host.await(PlaylistManager.BROADCAST_ERROR)));
	}

	@Test
	public void aCancelledExpandAndLoadEachReportCancelledOnce()
	{
		expandAndSave("mix.playlist");
		// The cancel comes before an expand that has no extras and before a load.
		host.start(command(PlaylistManager.ACTION_CANCEL));
		host.start(command(PlaylistManager.ACTION_EXPAND));
		host.start(PlaylistManager.createLoadIntent(host.app, "mix.playlist"));
		// Waits for the loading status, then checks that only these two broadcasts were recorded,
		// in this order. An extra broadcast, even one without a status, would add an entry to the
		// list.
		host.await(broadcast -> "CANCELLED_LOADING".equals(status(broadcast)), "CANCELLED_LOADING");
		assertEquals(Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_LOADING"),
			host.broadcasts.stream().map(this::status).collect(Collectors.toList()));
	}
}
