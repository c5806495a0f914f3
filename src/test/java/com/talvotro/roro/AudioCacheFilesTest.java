/*
 * Tests AudioCacheService's cache files under Robolectric. The tests cover four cases: a saved
 * cache loading back in a new service, a missing file reporting an error, a merge-and-delete load
 * through AudioCacheLoader, and a download that finishes after the service has switched cache
 * files. Each test drives the service by starting intents through host, then waits for a broadcast
 * before it asserts. saveTwoItems ends its service and clears the registered map, services and
 * broadcasts, so a later step sees only what was written to disk.
 */
package com.talvotro.roro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest
{
	static final String ONE = "http://example.org/one.mp3";
	static final String TWO = "http://example.org/two.mp3";
	Host host;

	@Before
	public void setUp()
	{
		// Each test gets a new host, built with the four broadcast actions that the tests later
		// await.
		host = new Host(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR,
			AudioCacheService.BROADCAST_DOWNLOADED);
	}

	/**
	 * Starts AudioCacheService with an action and a file name extra, and returns the instance that
	 * host started.
	 */
	AudioCacheService command(String action, String fileName)
	{
		return host.start(new Intent(action, null, host.app, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
	}

	/**
	 * Saves a cache of two items, ONE cached, to the file; an unchanged cache is then not saved
	 * again. Ends the service and forgets the cache, as a new process would.
	 */
	void saveTwoItems(String fileName)
	{
		AudioCacheService service = command(AudioCacheService.ACTION_START, "");
		service.setItemFlag(ONE, true);
		service.setStatus(ONE, CacheItem.Status.DOWNLOADED);
		service.setItemPriority(TWO, 5);
		command(AudioCacheService.ACTION_SAVE_CACHE, fileName);
		assertEquals(fileName, host.await(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class)
			.putExtra(AudioCacheService.EXTRA_FILENAME, fileName).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
		// The cache has not changed since the save, so this second save request must start no
		// further service.
		assertNull(shadowOf(host.app).getNextStartedService());
		service.onDestroy();
		host.services.clear();
		// Dropping the registered map means a later load cannot reuse the map in memory and has to
		// read the file.
		AudioCacheService.putCacheMap(fileName, null);
		host.broadcasts.clear();
	}

	@Test
	public void aSavedCacheLoadsBackInANewService()
	{
		saveTwoItems("saved.cache");
		AudioCacheService service = command(AudioCacheService.ACTION_START, "");
		service.switchCache("saved.cache", true);
		host.await(AudioCacheService.BROADCAST_LOADED);
		assertTrue(service.isCached(ONE));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(ONE).status);
		assertEquals(5, service.getCacheItem(TWO).priority);
		assertFalse(service.isCached(TWO));
	}

	@Test
	public void aMissingFileLoadsAsAnError()
	{
		command(AudioCacheService.ACTION_LOAD_CACHE, "missing.cache");
		assertEquals("", host.await(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE));
	}

	@Test
	public void aMergeAndDeleteLoadTakesOverTheOldFile()
	{
		saveTwoItems("old.cache");
		AudioCacheService service = command(AudioCacheService.ACTION_START, "");
		service.setItemFlag(TWO, true);
		// The loader is started directly with the merge-and-delete flag, which its broadcast
		// carries back. ONE, cached in the old file, should then join TWO, cached in the service's
		// current cache.
		host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "old.cache")
			.putExtra("com.example.roro.extra.MERGE_AND_DELETE", true));
		host.await(AudioCacheService.BROADCAST_LOADED);
		assertTrue(service.isCached(ONE));
		assertTrue(service.isCached(TWO));
		File old = host.app.getFileStreamPath("old.cache");
		// The old file may still exist when LOADED arrives, so the test waits for it to go before
		// asserting.
		host.until(() -> !old.exists(), "deletion of " + old);
		assertFalse(old.exists());
	}

	@Test
	public void aDownloadForAnotherCacheFileUpdatesThatFile() throws Exception
	{
		HttpServer server = Host.serve(Collections.singletonMap("/song.mp3", new byte[] {9}), "audio/mpeg", new AtomicInteger());
		try
		{
			String uri = Host.url(server, "/song.mp3");
			AudioCacheService service = command(AudioCacheService.ACTION_START, "");
			service.switchCache("first.cache", false);
			service.downloadFile(uri);
			service.switchCache("second.cache", false);
			assertEquals(uri, host.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
			// The download was started under first.cache, so the current cache, second.cache, must
			// not record it.
			assertFalse(service.hasItem(uri));
			AudioCacheService.putCacheMap("first.cache", null);
			// read parses the file itself, so these checks see what was written to first.cache,
			// with its item marked cached and DOWNLOADED.
			AudioCacheMap first = AudioCacheLoader.read(host.app, "first.cache");
			assertTrue(first.isCached(uri));
			assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(uri).status);
			assertTrue(new File(first.getItemPath(uri)).exists());
		} finally
		{
			server.stop(0);
		}
	}
}
