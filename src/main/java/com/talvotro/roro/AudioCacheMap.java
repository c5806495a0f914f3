package com.talvotro.roro;

import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The items of an audio cache by uri, at most the size it is built with. Past that size the least
 * recently used item is dropped, its file deleted and the deletion reported to the entry listener.
 */
public class AudioCacheMap
{
	/** Told when the file of a dropped item has been deleted, or could not be. */
	interface EntryListener
	{
		void onFileDeleted(String uri, String path, boolean deleted);
	}

	/** A cache that stands for no cache. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	volatile CacheServiceCallbacks.StatusListener statusListener;
	volatile EntryListener entryListener;

	private final LinkedHashMap<String, CacheItem> items;

	AudioCacheMap(final int size, EntryListener entryListener)
	{
		this.entryListener = entryListener;
		// Access-ordered, so every get or put, reads included, moves an entry to the newest end.
		// That is why even the lookups hold the lock.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Runs after each put that adds a key. Example: with size 2, adding a third uri
				// drops the least recently used one. EMPTY, with size 0, drops every item as soon
				// as it is added.
				if (size() <= size)
					return false;
				drop(eldest.getValue());
				return true;
			}
		};
	}

	/** Deletes the file of an item that leaves the cache. */
	private void drop(CacheItem item)
	{
		String path = getFilePath(item);
		// An item that was never cached, or has no file name, leaves without a delete and without
		// a listener call.
		if (item.cached && path.length() > 0)
		{
			boolean deleted = new File(path).delete();
			// Read once, so the null check and the call use the same listener even if it is
			// replaced meanwhile.
			EntryListener listener = entryListener;
			if (listener != null)
				listener.onFileDeleted(item.uri, path, deleted);
		}
	}

	/** Returns the item for a uri, added to the cache if it has none. */
	private CacheItem item(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}

	/** Sets the status of an item and tells the status listener if it changed. */
	void setStatus(String uri, CacheItem.Status status)
	{
		CacheItem.Status old;
		synchronized (this)
		{
			CacheItem item = item(uri);
			old = item.status;
			item.status = status;
		}
		// The listener is called after the lock is released, on the thread that set the status.
		CacheServiceCallbacks.StatusListener listener = statusListener;
		if (old != status && listener != null)
			listener.onStatusChanged(uri, status);
	}

	/** Sets the priority and the status of an item, telling the status listener as setStatus does. */
	void updateStatus(String uri, int priority, CacheItem.Status status)
	{
		// These are two separately locked steps. Between them another thread can see the new
		// priority with the old status.
		setPriority(uri, priority);
		setStatus(uri, status);
	}

	synchronized void setPriority(String uri, int priority)
	{
		item(uri).priority = priority;
	}

	synchronized void setCached(String uri, boolean cached)
	{
		item(uri).cached = cached;
	}

	synchronized void setFileName(String uri, String fileName)
	{
		item(uri).fileName = fileName;
	}

	/** Returns a new unique file name for a uri that keeps the uri's extension. */
	String createFileName(String uri)
	{
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		// Example: a uri ending in a.mp3 gives a random UUID plus .mp3. A uri with no extension
		// gives the UUID alone.
		return UUID.randomUUID().toString() + (extension.length() > 0 ? "." + extension : "");
	}

	synchronized boolean isCached(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.cached;
	}

	synchronized boolean hasItem(String uri)
	{
		return items.containsKey(uri);
	}

	/** Returns the item for a uri, or an empty item if there is none. */
	synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	/** Returns the path of an item's file, cached or not, or an empty string if it has no file name. */
	synchronized String getFilePath(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? getFilePath(item) : "";
	}

	private String getFilePath(CacheItem item)
	{
		return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
	}

	/** Returns the path of a cached item's file, or an empty string if it is not cached. */
	synchronized String getItemPath(String uri)
	{
		return isCached(uri) ? getFilePath(uri) : "";
	}

	/** Returns the directory of the cached files, in the app's own files. */
	String getDirectory()
	{
		return new File(RoroApplication.getContext().getFilesDir(), "audio_cache").getPath();
	}

	/** Takes over the cached items of another cache that this cache has not cached. */
	void merge(AudioCacheMap other)
	{
		List<CacheItem> cachedItems = new ArrayList<CacheItem>();
		// The two locks are taken one after the other, never nested. The same CacheItem objects
		// then sit in both caches.
		synchronized (other)
		{
			for (CacheItem item : other.items.values())
			{
				if (item.cached)
					cachedItems.add(item);
			}
		}
		synchronized (this)
		{
			for (CacheItem item : cachedItems)
			{
				// An uncached item here is replaced by the other cache's cached one. Each put may
				// drop the least recently used item.
				if (!isCached(item.uri))
					items.put(item.uri, item);
			}
		}
	}

	/** Writes every item as a line: uri, file name, cached flag, priority and status, split by tabs. */
	synchronized void write(Writer writer) throws IOException
	{
		for (CacheItem item : items.values())
		{
			// A tab or line break inside the uri or file name would make read reject or split this
			// line.
			writer.write(item.uri + "\t" + item.fileName + "\t" + item.cached + "\t" + item.priority + "\t" + item.status.name() + "\n");
		}
		writer.flush();
	}

	/** Reads the items that write wrote. */
	synchronized void read(BufferedReader reader) throws IOException
	{
		String line;
		while ((line = reader.readLine()) != null)
		{
			// A limit of -1 keeps trailing empty fields, so every line splits into exactly one
			// field more than it has tabs.
			String[] fields = line.split("\t", -1);
			if (fields.length != 5)
				throw new IOException("Bad cache line: " + line);
			CacheItem item = new CacheItem(fields[0]);
			item.fileName = fields[1];
			// Anything but true, in any letter case, reads as false without an error.
			item.cached = Boolean.parseBoolean(fields[2]);
			try
			{
				item.priority = Integer.parseInt(fields[3]);
				item.status = CacheItem.Status.valueOf(fields[4]);
			} catch (IllegalArgumentException e)
			{
				throw new IOException("Bad cache line: " + line, e);
			}
			// This put can drop and delete older items once the map is over its size. A repeated
			// uri replaces the earlier line.
			items.put(item.uri, item);
		}
	}
}
