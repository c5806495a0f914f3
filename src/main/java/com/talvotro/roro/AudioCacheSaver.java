package com.talvotro.roro;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the audio cache registered under a file name to that file in the app's files and
 * broadcasts SAVED, ERROR or CANCELLED with the file name. Runs as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	static final String BROADCAST_PREFIX = "com.example.roro.AudioCacheSaver.broadcast.";

	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/** Writes a cache to a file in the app's files. */
	static void write(Context context, String fileName, AudioCacheMap cache) throws IOException
	{
		// MODE_PRIVATE replaces an existing file, so a write that fails midway leaves only part of
		// the cache on disk.
		Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
		try
		{
			// The cache stays locked for the whole write, so changes from other threads wait until
			// it is done.
			cache.write(writer);
		} finally
		{
			writer.close();
		}
	}

	/** The notification of a service that writes a cache file in the foreground. */
	static Notification notification(Context context)
	{
		return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
			.setContentTitle(context.getString(R.string.status_saving))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setShowWhen(false)
			.build();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The service is foreground from creation, before any intent is handled. AudioCacheUpdater
		// uses the same notification id.
		startForeground(R.id.audio_cache_file_notification, notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
		// Stays ERROR when no cache is registered under the file name or the write fails.
		String result = "ERROR";
		// Checked once before writing. A write already under way finishes and reports SAVED.
		if (cancelled)
		{
			result = "CANCELLED";
		} else if (cache != null)
		{
			try
			{
				write(this, fileName, cache);
				result = "SAVED";
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		// A save that has not started writing when the service is stopped reports CANCELLED.
		cancelled = true;
		super.onDestroy();
	}
}
