package com.talvotro.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download as cached in a cache file other than the current one: in its
 * registered cache, else the file, else a new cache. Saves the file and broadcasts SAVED with the
 * extras it was started with, or ERROR or CANCELLED. Runs as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	static final String ACTION_SET_DOWNLOADED = "com.example.roro.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String BROADCAST_PREFIX = "com.example.roro.AudioCacheUpdater.broadcast.";
	static final String EXTRA_KEY = "com.example.roro.extra.KEY";
	static final String EXTRA_PATH = "com.example.roro.extra.PATH";

	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action is dropped without a broadcast.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;
		// The cache file is named by EXTRA_AUDIO_CACHE_FILENAME, not EXTRA_FILENAME.
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String uri = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String result = "ERROR";
		try
		{
			// A registered cache is changed in place, so its holders see the new item at once.
			AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
			if (cache == null)
			{
				try
				{
					cache = AudioCacheLoader.read(this, fileName);
				} catch (FileNotFoundException e)
				{
					// With no file yet, the item goes into a new cache, which is written to that
					// file below.
					cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			if (cancelled)
			{
				result = "CANCELLED";
			} else
			{
				// Only the name is kept. The file is later looked up by that name in the cache
				// directory.
				cache.setFileName(uri, new File(path).getName());
				cache.setCached(uri, true);
				cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
				AudioCacheSaver.write(this, fileName, cache);
				result = "SAVED";
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the start intent is copied, so receivers get the key, path and cache file
		// name back.
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		// An update that has not started when the service is stopped reports CANCELLED.
		cancelled = true;
		super.onDestroy();
	}
}
