package com.talvotro.roro;

/** One entry of the audio cache. */
public class CacheItem
{
	public enum Status
	{
		/**
		 * Cache files store these by name. A renamed constant makes lines with the old name fail
		 * to read.
		 */
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public final String uri;
	public String fileName = "";
	public boolean cached;
	public int priority;
	public Status status = Status.READY;

	public CacheItem(String uri)
	{
		this.uri = uri;
	}

	/** Returns an item for no uri. */
	public static CacheItem empty()
	{
		return new CacheItem("");
	}
}
