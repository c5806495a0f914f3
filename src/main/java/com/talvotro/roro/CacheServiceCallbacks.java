package com.talvotro.roro;

import android.app.PendingIntent;

/** What a bound client of the audio cache service can call. */
public interface CacheServiceCallbacks
{
	/** Told of each change of a cache item's status. */
	interface StatusListener
	{
		/**
		 * AudioCacheMap calls this on the thread that set the status, outside its lock, and only
		 * when the status really changed.
		 */
		void onStatusChanged(String uri, CacheItem.Status status);
	}

	boolean downloadFile(String uri);

	boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent pi);

	boolean deleteFile(String uri);

	String getCacheDirectory();

	String getFilePath(String uri);

	String getItemPath(String uri);

	boolean isCached(String uri);

	boolean hasItem(String uri);

	CacheItem getCacheItem(String uri);

	void setItemFlag(String uri, boolean cached);

	void setItemPriority(String uri, int priority);

	void setItemStatus(String uri, int priority, CacheItem.Status status);

	void setStatus(String uri, CacheItem.Status status);
}
