package com.talvotro.roro;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Loads a saved audio cache file from the app's files, registers it with AudioCacheService and
 * broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the file name.
 */
public class AudioCacheLoader extends IntentService
{
	static final String BROADCAST_PREFIX = "com.example.roro.AudioCacheLoader.broadcast.";
	static final String EXTRA_MERGE_AND_DELETE = "com.example.roro.extra.MERGE_AND_DELETE";

	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/** Reads a cache file from the app's files. @throws FileNotFoundException if there is none. */
	static AudioCacheMap read(Context context, String fileName) throws IOException
	{
		// Built with the default size and no entry listener, so a file with more items than that
		// size keeps only the later ones. The files of cached items dropped while reading are
		// deleted without a report.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(context.getFileStreamPath(fileName)), "UTF-8"));
		try
		{
			cache.read(reader);
		} finally
		{
			reader.close();
		}
		return cache;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		try
		{
			AudioCacheMap cache = read(this, fileName);
			// Cancellation is checked only once the whole file is read. A cancelled load's cache
			// is thrown away and never registered.
			if (cancelled)
			{
				result = "CANCELLED";
			} else
			{
				AudioCacheService.putCacheMap(fileName, cache);
				result = "LOADED";
			}
		} catch (FileNotFoundException e)
		{
			// FileNotFoundException is an IOException, so its catch has to come before the general
			// one for FILE_NOT_FOUND to be reported.
			result = "FILE_NOT_FOUND";
		} catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		// The flag only passes through, and is false when the start intent lacks it, so the
		// receiver of the result can act on it.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		// A load that is still running when the service is stopped reports CANCELLED.
		cancelled = true;
		super.onDestroy();
	}
}
