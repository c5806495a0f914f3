/*
 * Checks AudioCacheService against a local HTTP server that serves two small files and counts
 * requests. Each test drives the service through Host, which builds one service instance per class
 * and then hands it every start intent. A test then waits for the service's local broadcasts and
 * asks the same instance about its cache. The request counter shows when a cached URI is answered
 * without a new request. The tests cover filling and emptying the cache, having no network, and
 * binding.
 */
package com.talvotro.roro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Atomic because the server's handler thread increments it while the test thread reads it.
	 */
	final AtomicInteger requests = new AtomicInteger();
	HttpServer server;
	Host host;

	@Before
	public void setUp() throws Exception
	{
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("/one.mp3", new byte[] {1, 2, 3});
		files.put("/two.ogg", new byte[] {4, 5});
		// The .ogg file is also served as audio/mpeg. The server binds port 0, so each run gets a
		// free port and URLs must come from Host.url.
		server = Host.serve(files, "audio/mpeg", requests);
		// Host records only broadcasts of these five actions, and await cannot see any other
		// action.
		host = new Host(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
			AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_ERROR);
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	AudioCacheService download(String uri)
	{
		// Host keeps one instance per service class, so every call in a test returns the same
		// AudioCacheService.
		return host.start(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app, AudioCacheService.class)
			.putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
	}

	Intent downloaded(String uri)
	{
		// Matches on the source URI as well as the action, because the two downloads run side by
		// side and their DOWNLOADED broadcasts can come in either order.
		return host.await(intent -> AudioCacheService.BROADCAST_DOWNLOADED.equals(intent.getAction())
			&& uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)), "DOWNLOADED of " + uri);
	}

	@Test
	public void downloadsFillTheCacheOnceAndDeleteEmptiesIt()
	{
		String one = Host.url(server, "/one.mp3");
		String two = Host.url(server, "/two.ogg");
		download(one);
		AudioCacheService service = download(two);
		// Waiting for one and then for two works in any arrival order, because await searches
		// every broadcast recorded so far, not just new ones.
		String pathOne = downloaded(one).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		String pathTwo = downloaded(two).getStringExtra(AudioCacheService.EXTRA_TO_PATH);

		assertEquals(service.getCacheDirectory(), new File(pathOne).getParent());
		assertEquals(service.getCacheDirectory(), new File(pathTwo).getParent());
		assertTrue(pathOne.endsWith(".mp3") && pathTwo.endsWith(".ogg"));
		// 3 is the length of the body {1, 2, 3} served for /one.mp3.
		assertEquals(3, new File(pathOne).length());
		assertTrue(service.isCached(one) && service.isCached(two));
		assertEquals(pathOne, service.getItemPath(one));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(two).status);
		// Two requests, one per file, so neither download was fetched twice.
		assertEquals(2, requests.get());

		download(one);
		// A second download of a cached URI reports the existing path, and the counter stays at 2
		// because no request was made.
		assertEquals(pathOne, host.await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertEquals(2, requests.get());
		assertTrue(shadowOf(service).isForegroundStopped());

		// deleteFile answers at once, and the DELETED broadcast with the removed path follows.
		assertTrue(service.deleteFile(one));
		assertEquals(pathOne, host.await(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(new File(pathOne).exists());
		assertFalse(service.isCached(one));
	}

	@Test
	public void withoutAConnectionNothingIsDownloaded()
	{
		// An empty URI must start no further service and leave no cache item.
		AudioCacheService service = download("");
		assertNull(shadowOf(host.app).getNextStartedService());
		assertFalse(service.hasItem(""));

		// A null active network makes the shadowed ConnectivityManager report no connection. With
		// that, startDownload returns false and neither starts a service nor posts a foreground
		// notification.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.startDownload(Host.url(server, "/one.mp3"), false, false, null));
		assertNull(shadowOf(host.app).getNextStartedService());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void aBoundClientGetsTheService()
	{
		AudioCacheService service = host.start(new Intent(AudioCacheService.ACTION_START, null, host.app, AudioCacheService.class));
		// The binder from onBind must hand back the very instance that Host created.
		assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService());
	}
}
