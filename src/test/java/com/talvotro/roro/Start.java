/*
 * Unlike the other tests, it starts services through host.app.startService, which Robolectric only
 * records. Host.await picks up each recorded intent and hands it to the service. Each step waits
 * for its outcome, success or error, before the next one begins, and the results are printed from
 * the instance that Host created. It asserts nothing, so an error broadcast does not fail the run.
 */
package com.talvotro.roro;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The README's example: runs the app in its host, Robolectric. Downloads -Durl into the audio
 * cache and saves the cache as -Dfile, printing each local broadcast and where the files landed:
 * mvn -q test -Dtest=Start -Durl=http://127.0.0.1:8000/song.mp3 -Dfile=songs.cache
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void run()
	{
		// Empty defaults let the check below report both missing properties with one message.
		String url = System.getProperty("url", "");
		String file = System.getProperty("file", "");
		if (url.isEmpty() || file.isEmpty())
			throw new IllegalArgumentException("Pass -Durl=<audio URL> and -Dfile=<cache file name>");

		// The downloader's and saver's own broadcasts are recorded too, so that every step gets
		// printed.
		String downloader = "com.example.roro.FileDownloader.broadcast.";
		String saver = "com.example.roro.AudioCacheSaver.broadcast.";
		Host host = new Host(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
			AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_STATUS_CHANGE,
			AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_CANCELLED,
			downloader + "DOWNLOADING", downloader + "PROGRESS", downloader + "DOWNLOADED", downloader + "ERROR",
			downloader + "CANCELLED", saver + "SAVED", saver + "ERROR", saver + "CANCELLED");
		host.print = true;

		// This only records the intent. The service sees it once await calls Host.run.
		host.app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app, AudioCacheService.class)
			.putExtra(AudioCacheService.EXTRA_FROM_URI, url));
		// Also waits for ALREADY_IN_CACHE or ERROR, so a cached URL or a failed download still
		// goes on to the save.
		host.await(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ERROR);
		// Cleared so that the save's await cannot match an ERROR left from the download.
		host.broadcasts.clear();
		host.app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class)
			.putExtra(AudioCacheService.EXTRA_FILENAME, file));
		host.await(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_ERROR);

		// The instance Host created on the first start, kept under its class.
		AudioCacheService service = (AudioCacheService) host.services.get(AudioCacheService.class);
		String path = service.getItemPath(url);
		System.out.println("Cache directory: " + service.getCacheDirectory());
		// An empty path is printed as none, meaning the URL is not in the cache.
		System.out.println("Cached audio: " + (path.isEmpty() ? "none" : path + " (" + new File(path).length() + " bytes)"));
		// Both the path and the length come from the app's files directory. File.length gives 0
		// when the file is missing.
		System.out.println("Cache file: " + host.app.getFileStreamPath(file) + " (" + host.app.getFileStreamPath(file).length() + " bytes)");
	}
}
