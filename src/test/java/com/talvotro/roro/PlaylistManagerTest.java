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
	final Host host = new Host(Audioplayer_1606336333_3415d997fe_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
		Audioplayer_1606336333_3415d997fe_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
		Audioplayer_1606336333_3415d997fe_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
		Audioplayer_1606336333_3415d997fe_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
		Audioplayer_1606336333_3415d997fe_PlaylistManager.BROADCAST_ERROR);

	Intent command(String action)
	{
		return new Intent(action, null, host.app, Audioplayer_1606336333_3415d997fe_PlaylistManager.class);
	}

	/** Expands a one-track playlist with the app's track arrays and saves it to the file. */
	void expandAndSave(String filename)
	{
		Playlist.PlaylistExpander first = new Playlist.PlaylistExpander("mix", Collections.<Playlist.Track>emptyList());
		first.title = "Mix";
		Audioplayer_1606336333_3415d997fe_PlaylistManager.setCurrentPlaylist(
			first.expand(new String[] {"track1.mp3"}, new String[] {"Kept"}, new String[] {""}, new String[] {"audio"}).build());
		host.start(command(Audioplayer_1606336333_3415d997fe_PlaylistManager.ACTION_EXPAND)
			.putExtra(Audioplayer_1606336333_3415d997fe_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_1606336333_3415d997fe_files)
			.putExtra(Audioplayer_1606336333_3415d997fe_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_1606336333_3415d997fe_titles)
			.putExtra(Audioplayer_1606336333_3415d997fe_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1606336333_3415d997fe_descriptions)
			.putExtra(Audioplayer_1606336333_3415d997fe_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1606336333_3415d997fe_track_types)
			.putExtra(Audioplayer_1606336333_3415d997fe_PlaylistManager.EXTRA_FILENAME, filename)
			.putExtra(Audioplayer_1606336333_3415d997fe_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
		host.await(Audioplayer_1606336333_3415d997fe_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		assertEquals(Audioplayer_1606336333_3415d997fe_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, host.broadcasts.get(0).getAction());
		host.broadcasts.clear();
	}

	String status(Intent broadcast)
	{
		return broadcast.getStringExtra(Audioplayer_1606336333_3415d997fe_PlaylistManager.EXTRA_STATUS);
	}

	@Test
	public void anExpandedPlaylistSavesAndLoadsBack()
	{
		expandAndSave("mix.playlist");
		Playlist expanded = Audioplayer_1606336333_3415d997fe_PlaylistManager.getCurrentPlaylist();
		assertEquals("Kept", expanded.tracks.get(0).title);
		assertEquals("Track two", expanded.tracks.get(1).title);

		Audioplayer_1606336333_3415d997fe_PlaylistManager.setCurrentPlaylist(null);
		host.start(Audioplayer_1606336333_3415d997fe_PlaylistManager.createLoadIntent(host.app, "mix.playlist"));
		assertEquals("mix", host.await(Audioplayer_1606336333_3415d997fe_PlaylistManager.BROADCAST_PLAYLIST_LOADED)
			.getStringExtra(Audioplayer_1606336333_3415d997fe_PlaylistManager.EXTRA_PLAYLIST_ID));
		Playlist loaded = Audioplayer_1606336333_3415d997fe_PlaylistManager.getCurrentPlaylist();
		assertEquals("Mix", loaded.title);
		assertEquals(2, loaded.tracks.size());
		assertEquals("track2.mp3", loaded.tracks.get(1).file);
		assertEquals("The second track", loaded.tracks.get(1).description);
		assertSame(loaded, AudioService.getQueuedPlaylist());
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1606336333_3415d997fe_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void anOldOrMissingPlaylistIsNotLoaded() throws Exception
	{
		expandAndSave("old.playlist");
		Thread.sleep(5);
		host.start(command(Audioplayer_1606336333_3415d997fe_PlaylistManager.ACTION_LOAD)
			.putExtra(Audioplayer_1606336333_3415d997fe_PlaylistManager.EXTRA_FILENAME, "old.playlist")
			.putExtra(Audioplayer_1606336333_3415d997fe_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
		assertEquals("STALE", status(host.await(Audioplayer_1606336333_3415d997fe_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)));

		host.broadcasts.clear();
		host.start(Audioplayer_1606336333_3415d997fe_PlaylistManager.createLoadIntent(host.app, "missing.playlist"));
		assertEquals("NOT_FOUND", status(host.await(Audioplayer_1606336333_3415d997fe_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)));
		assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1606336333_3415d997fe_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void savingWithNoPlaylistIsAnError()
	{
		Audioplayer_1606336333_3415d997fe_PlaylistManager.setCurrentPlaylist(null);
		host.start(command(Audioplayer_1606336333_3415d997fe_PlaylistManager.ACTION_SAVE)
			.putExtra(Audioplayer_1606336333_3415d997fe_PlaylistManager.EXTRA_FILENAME, "none.playlist"));
		assertEquals("ERROR_SAVING", status(host.await(Audioplayer_1606336333_3415d997fe_PlaylistManager.BROADCAST_ERROR)));
	}

	@Test
	public void aCancelledExpandAndLoadEachReportCancelledOnce()
	{
		expandAndSave("mix.playlist");
		host.start(command(Audioplayer_1606336333_3415d997fe_PlaylistManager.ACTION_CANCEL));
		host.start(command(Audioplayer_1606336333_3415d997fe_PlaylistManager.ACTION_EXPAND));
		host.start(Audioplayer_1606336333_3415d997fe_PlaylistManager.createLoadIntent(host.app, "mix.playlist"));
		host.await(broadcast -> "CANCELLED_LOADING".equals(status(broadcast)), "CANCELLED_LOADING");
		assertEquals(Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_LOADING"),
			host.broadcasts.stream().map(this::status).collect(Collectors.toList()));
	}
}
