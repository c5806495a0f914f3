package com.talvotro.roro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service managing the audio cache: loading, saving, downloading and deleting cached files.
 * 
 * Intent actions: {@link #ACTION_SAVE_CACHE ACTION_SAVE_CACHE}
 * {@link #ACTION_LOAD_CACHE ACTION_LOAD_CACHE}
 * {@link #ACTION_SET_ITEM ACTION_SET_ITEM}
 * {@link #ACTION_DOWNLOAD ACTION_DOWNLOAD}
 * {@link #ACTION_DELETE ACTION_DELETE}
 * 
 */
public class AudioCacheService extends Service implements CacheServiceCallbacks {

	/** Default size of the audio cache. */
	static int defaultCacheSize() {
		// The default size is passed to every new AudioCacheMap this service creates.
		return 1024;
	}

	/** Notification id for the download notification. */
	public static final int AUDIO_DOWNLOAD_NOTIFICATION_ID = R.id.audio_download_notification;

	/** Notification channel of the download notification. */
	static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	/** Service intent action to start the service. */
	public static final String ACTION_START = "com.example.roro.AudioCache.action.START";

	/** Service intent action to save cache */
	public static final String ACTION_SAVE_CACHE = "com.example.roro.AudioCache.action.SAVE_CACHE";

	/** Service intent action to load cache */
	public static final String ACTION_LOAD_CACHE = "com.example.roro.AudioCache.action.LOAD_CACHE";

	/** Service intent action to set item. */
	public static final String ACTION_SET_ITEM = "com.example.roro.AudioCache.action.SET_ITEM";

	/** Service intent action to download a file. */
	public static final String ACTION_DOWNLOAD = "com.example.roro.AudioCache.action.DOWNLOAD";

	/** Intent action to delete a file. */
	public static final String ACTION_DELETE = "com.example.roro.AudioCache.action.DELETE";




	/** Broadcast on saved */
	public static final String BROADCAST_SAVED = "com.example.roro.AudioCache.broadcast.SAVED";

	/** Broadcast when loaded. */
	public static final String BROADCAST_LOADED = "com.example.roro.AudioCache.broadcast.LOADED";

	/** Broadcast when item status has changed. */
	public static final String BROADCAST_STATUS_CHANGE = "com.example.roro.AudioCache.broadcast.STATUS_CHANGE";

	/** Broadcast when a file has been downloaded. */
	public static final String BROADCAST_DOWNLOADED = "com.example.roro.AudioCache.broadcast.DOWNLOADED";

	/** Broadcast when a file is already in the cache. */
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.example.roro.AudioCache.broadcast.ALREADY_IN_CACHE";

	/** Broadcast when downloading. */
	public static final String BROADCAST_DOWNLOADING = "com.example.roro.AudioCache.broadcast.DOWNLOADING";

	/** Broadcast when loading or saving has been cancelled. */
	public static final String BROADCAST_CANCELLED = "com.example.roro.AudioCache.broadcast.CANCELLED";

	/** Broadcast when a file has been deleted. */
	public static final String BROADCAST_DELETED = "com.example.roro.AudioCache.broadcast.DELETED";

	/** Broadcast on an error. */
	public static final String BROADCAST_ERROR = "com.example.roro.AudioCache.broadcast.ERROR";


	/** Extra key for the status */
	public static final String EXTRA_STATUS = "com.example.roro.extra.STATUS";

	/** Extra key for a file */
	public static final String EXTRA_FILE = "com.example.roro.extra.FILE";




	/** Extra key for an web uri. */
	public static final String EXTRA_FROM_URI = "com.example.roro.extra.FROM_URI";

	/** Extra key for a file uri or path. */
	public static final String EXTRA_TO_PATH = "com.example.roro.extra.TO_PATH";

	/** Broadcast receivers for this service. */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/** Optional listener notified of status changes. */
	private CacheServiceCallbacks.StatusListener statusListener;

	/** To send local broadcasts. */
	LocalBroadcastManager localBroadcast;

	/** Cache file currently in use. */
	String currentFile = "";

	/** File being saved file. */
	private String savingFile;

	/** File being loaded. */
	private String loadingFile;

	/** File to load after saving is finished. */
	private String pendingLoadFile = "";

	/** Files being downloaded. */
	private Set<String> pendingDownloads;

	/** Listener for the results of deleting cached files. */
	private AudioCacheMap.EntryListener mapListener = new AudioCacheMap.EntryListener() {
		@Override
		public final void onFileDeleted(String uri, String path, boolean deleted) {
			// A failed deletion is reported as an error broadcast carrying the path in the
			// message.
			if (deleted) {
				broadcastDeleted(uri, path);
			}
			else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/** Cache of our audio files. */
	AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), mapListener);

	/** Map of per file caches */
	private static Map<String, AudioCacheMap> cacheMaps = null;

	/**
	 * Registers an audio cache map for a file.
	 * If a file name is registered with a null cache the file cache is unregistered.
	 * @param fileName Name of the cache file.
	 * @param audioCache The cache.
	 * @see #getCacheMap(String).
	 */
	public static void putCacheMap(String fileName, AudioCacheMap audioCache) {
		// Null or empty names are ignored. The registry is created on first use and is shared by
		// all instances of the service because it is static.
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (audioCache != null) {
				cacheMaps.put(fileName, audioCache);
			}
			else {
				cacheMaps.remove(fileName);
			}
		}
	}

	/** Returns a cache map if registered. */
	public static AudioCacheMap getCacheMap(String fileName) {
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(fileName);
		}
		return null;
	}


	/** Number of currently active downloads. */
	private int activeDownloads;

	/** Returns true if the cache has changed since it was last saved. */
	private boolean hasChanged() {
		// The cache counts as changed when the last status change is newer than the last completed
		// save. Both times start at zero, so a fresh service reports no change.
		return (lastChangeTime > lastSaveTime);
	}

	/** Last time the cache was changed. */
	private long lastChangeTime;

	/** Last time we saved the cache. */
	private long lastSaveTime;

	/** Notification manager for our notifications. */
	private NotificationManager notificationManager;

	/** @see #getNotificationBuilder() getNotificationBuilder */
	private NotificationCompat.Builder notificationBuilder;

	/** Gets a download notification builder. */
	private NotificationCompat.Builder getNotificationBuilder() {
		// The builder is created once and reused. Each use sets only the content text and
		// progress.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/** Adds an item to the pending downloads. */
	private void addPending(String uri) {
		// The set is created on first use and set back to null when it empties, so isPending
		// checks for null first.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(uri);
	}

	/** Saves the current file or the cache. */
	final void save(String fileName) {
		startSave(fileName, cache);
	}

	/** Sets the priority of an item.
	 * @param uri Uri of item.
	 * @param priority Priority.
	 */
	public final void setItemPriority(String uri, int priority) {
		if (cache != null) {
			cache.setPriority(uri, priority);
		}
	}

	/** Sets status of an item.
	 * @param uri Uri of item.
	 * @param priority Priority of item.
	 * @param status Status of item.
	 */
	public final void setItemStatus(String uri, int priority, CacheItem.Status status) {
		if (cache != null) {
			cache.updateStatus(uri, priority, status);
		}
	}

	/** Callback to update the status of a cache item.
	 * @param uri Uri of item.
	 * @param status Status of item.
	 */
	public final void setStatus(String uri, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}

	/** Broadcasts our status changes */
	private CacheServiceCallbacks.StatusListener cacheStatusListener = new CacheServiceCallbacks.StatusListener() {
		@Override
		public final void onStatusChanged(String uri, CacheItem.Status status) {
			// Every status change counts as a cache change, and hasChanged() later uses it to
			// decide whether to save.
			lastChangeTime = System.currentTimeMillis();
			broadcastStatus(uri, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(uri, status);
			}
		}
	};

	/** Sends a broadcast when a file has been downloaded. */
	final void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		this.localBroadcast.sendBroadcast(intent);
	}

	/** Sends a broadcast when a file is being downloaded. */
	final void broadcastDownloading(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		this.localBroadcast.sendBroadcast(intent);
	}

	/** Sends a broadcast whenever the status of a cache item changes. */
	final void broadcastStatus(String uri, CacheItem.Status status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, uri);
		this.localBroadcast.sendBroadcast(intent);
	}

	/** Switches to a registered cache or creates and loads a new one if none is registered.
	 * @param fileName Name of the cache.
	 */
	final void switchCache(String fileName, boolean merge) {
		AudioCacheMap audioCache = getCacheMap(fileName);
		// With no registered cache, a new empty cache becomes current at once and is filled by the
		// loader. Its LOADED broadcast then finds it through getCacheMap.
		if (audioCache == null) {
			// create new cache
			audioCache = cache = new AudioCacheMap(defaultCacheSize(), mapListener);
			cache.statusListener = this.cacheStatusListener;
			putCacheMap(fileName, audioCache);
			loadFile(fileName);
		}
		else {
			// switch to loaded cache
			final boolean isOtherMap = audioCache != cache;
			audioCache.entryListener = mapListener;
			audioCache.statusListener = cacheStatusListener;
			if (merge && cache != null && isOtherMap) {
				// cached items from other caches
				audioCache.merge(cache);
			}
			cache = audioCache; // switch cache
		}
		// currentFile is updated on both paths. Download and loader receivers compare incoming
		// file names against it.
		currentFile = fileName;
	}

	/** Returns true if a file is being downloaded. */
	final boolean isPending(String uri) {
		// A null set or a null uri both mean the uri is not pending.
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	/** Downloads and saves the file at the specified uri in the current
	 *  audio cache directory.
	 * @param uri Uri that points to the file to download.
	 * @return Returns true if successful.
	 */
	public final boolean downloadFile(String uri) {
		return startDownload(uri, false, false, null);
	}

	/** Downloads and saves the file at the specified uri in the current audio cache directory.
	 * @param uri Uri that points to the file to download.
	 * @param overwrite If false and the file is already cached, it is not downloaded again.
	 * @param autoplay Play the file on completion of the download.
	 * @param pi Pending intent for on completion. Could be null.
	 * @return Returns true if successful.
	 */
	public final boolean startDownload(String uri, boolean overwrite,
			boolean autoplay, PendingIntent pi) {
		// A uri already in pendingDownloads counts as success and is not queued again, so the
		// foreground counter is not raised twice for it.
		if (isPending(uri)) {
			// already downloading
			return true;
		}
		if (cache != null && uri != null && uri.length() > 0) {
			if (!overwrite && cache.isCached(uri)) {
				// file already downloaded?
				String path = cache.getFilePath(uri);
				// and physically exists
				if (new File(path).exists()) {
					// A cached entry counts only if the file still exists. Otherwise it is
					// downloaded again.
					cache.setStatus(uri, CacheItem.Status.READY);
					broadcastAlreadyInCache(uri, path);
					return true;
				}
			}
			// With no connection nothing is queued and false is returned. Only a queued download
			// raises activeDownloads, so every raise is lowered by the download's end event.
			if (NetworkChecker.isConnected()) {
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				// download file
				cache.setStatus(uri, CacheItem.Status.QUEUED);
				// create directory
				new File(cache.getDirectory()).mkdirs();
				// The file name is stored in the cache before the intent is built, because
				// cache.getFilePath(uri) below depends on it to produce the target path.
				String fileName = cache.createFileName(uri);
				// add to local cache
				cache.setFileName(uri, fileName);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, uri);
				intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
				intent.putExtra("com.example.roro.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFile);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (pi != null) {
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, pi);
				}
				// The downloader is always told not to overwrite. The overwrite choice is made
				// above, through the cached-file check, rather than passed on.
				intent.putExtra("com.example.roro.extra.OVERWRITE", false);
				// don't accept html
				ArrayList<String> badMimeTypes = new ArrayList<String>();
				badMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.example.roro.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
				startService(intent);
				// add to pending downloads
				addPending(uri);
				return true;
			}
		}
		return false;
	}

	/** Returns the directory of the current cache or an empty string. */
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		}
		return "";
	}

	/** Loads a saved cache file. */
	final void loadFile(String fileName) {
		// A request for the file already being loaded is dropped, so one load runs per name at a
		// time. Null or empty names are ignored.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, fileName);
			this.loadingFile = fileName;
			startService(intent);
			// Starting the load satisfies any deferred load of the same file, so the deferred load
			// is cleared to avoid loading it twice.
			if (fileName.equals(this.pendingLoadFile)) {
				this.pendingLoadFile = "";
			}
		}
	}

	/** Saves the cache file.
	 * @param fileName File to save.
	 * @param audioCache Cache to save.
	 */
	private void startSave(String fileName, AudioCacheMap audioCache) {
		// The same rule as loading: one save per file name at a time, and null or empty names or a
		// null cache are ignored.
		if (fileName != null && fileName.length() > 0 && audioCache != null && !fileName.equals(this.savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The cache is registered under the file name before the saver starts, so the saver
			// can fetch it by name through getCacheMap.
			putCacheMap(fileName, audioCache);
			intent.putExtra(EXTRA_FILENAME, fileName);
			this.savingFile = fileName;
			// Started as a foreground service, so saving can begin even when the app is in the
			// background.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/** Saves the current cache file if it's changed.
	 */
	private void saveCurrent() {
		if (hasChanged()) {
			startSave(currentFile, cache);
		}
	}

	/** File not found marker in prefs. */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences(
					"AudioCacheService",
					Context.MODE_PRIVATE
			);
			if (preferences != null) {
				SharedPreferences.Editor prefsEditor = preferences.edit();
				if (prefsEditor != null) {
					// The flag is stored per file under "notfound_" plus the file name, in this
					// service's private preferences.
					prefsEditor.putBoolean("notfound_" + fileName, true);
					prefsEditor.apply();

				}
			}
		}
	}

	/** Sends a broadcast when the cache file has been saved. */
	final void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		this.localBroadcast.sendBroadcast(intent);
	}

	/** Sends a broadcast when the cache file has been loaded. */
	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		this.localBroadcast.sendBroadcast(intent);
	}

	/** Sends a broadcast when loading or saving has been cancelled. */
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		this.localBroadcast.sendBroadcast(intent);
	}

	/** Sends a broadcast when file has already been dowloaded.
	 * @param uri The file uri.
	 * @param path The file path.
	 */
	final void broadcastAlreadyInCache(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		this.localBroadcast.sendBroadcast(intent);
	}

	/** Sends an error broadcast. */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		this.localBroadcast.sendBroadcast(intent);
	}

	/** Sends an error broadcast with a message. */
	final void broadcastErrorMessage(String uri, String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, uri);
		this.localBroadcast.sendBroadcast(intent);
	}

	/** Sends a broadcast when a cached file has been deleted. */
	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		this.localBroadcast.sendBroadcast(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	/** Gets a file path from a cache. @param uri Uri that points to the file.
	 * @return The file path or an empty string if the file isn't cached.
	 */
	public final String getFilePath(String uri) {
		if (cache != null) {
			return cache.getFilePath(uri);
		}
		return "";
	}

	/** Gets if an uri is in the cache.
	 * @param uri Uri that points to the file.
	 * @return True if the file is in the cache.
	 */
	public final boolean isCached(String uri) {
		if (cache != null) {
			return cache.isCached(uri);
		}
		return false;
	}

	/** Gets if the cache has an item for an uri.
	 * @param uri Uri that points to the file.
	 * @return True if the cache has an item for the uri.
	 */
	public final boolean hasItem(String uri) {
		if (cache != null) {
			return cache.hasItem(uri);
		}
		return false;
	}

	/** Gets an item from the cache. @param uri Uri that points to the file.
	 * @return The cache item or an empty item if there is no cache.
	 */
	public final CacheItem getCacheItem(String uri) {
		if (cache != null) {
			return cache.getItem(uri);
		}
		return CacheItem.empty();
	}

	/** Gets the item path for an uri.
	 * @param uri Uri that points to the file.
	 * @return The item path or an empty string if there is no cache.
	 */
	public final String getItemPath(String uri) {
		if (cache != null) {
			return cache.getItemPath(uri);
		}
		return "";
	}

	/** Deletes a cached file and removes it from the cache.
	 * @param uri Uri that points to the file.
	 * @return True if the file was cached.
	 */
	public final boolean deleteFile(String uri) {
		// Deletion is refused when there is no network connection, even for a local file.
		if (cache != null && uri != null && uri.length() > 0 && NetworkChecker.isConnected()) {
			if (cache.isCached(uri)) {
				// currently cached
				final String path = cache.getFilePath(uri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public final void onDeleted(boolean deleted) {
								if (deleted) {
									cache.setCached(uri, false);
									cache.setStatus(uri, CacheItem.Status.READY);
									broadcastDeleted(uri, path);
								}
								else {
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						// The file is deleted asynchronously. The method returns true right away,
						// and the result arrives later as a DELETED or ERROR broadcast.
						deleter.execute(path);
					}
					else {
						// A file that is missing on disk is only marked as not cached, and no
						// broadcast is sent.
						cache.setCached(uri, false);
						cache.setStatus(uri, CacheItem.Status.READY);
					}
				}
				// True means the uri was cached, even if the path was empty and nothing was done.
				return true;
			}
		}
		return false;
	}

	/** Sets the cached flag of an item. @param uri Uri of item.
	 */
	public final void setItemFlag(String uri, boolean cached) {
		if (cache != null) {
			cache.setCached(uri, cached);
		}
	}




	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcast = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26. This one is low importance, hidden on the
		// lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
				getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration (false);
			notificationManager.createNotificationChannel(channel);
		}

		// AudioCacheMap instance
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), mapListener);
		}

		// status listener
		cache.statusListener = this.cacheStatusListener;

		// download receiver
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.roro.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.roro.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.roro.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.roro.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.roro.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			this.localBroadcast.registerReceiver(fileDownloaderReceiver, filter);
		}

		//cache receiver
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.roro.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.roro.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.roro.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			this.localBroadcast.registerReceiver(saverReceiver, filter);
			// savingFile and loadingFile start as empty strings so the equals checks in
			// startSave, loadFile and the receivers never compare against null.
			this.savingFile = "";
		}

		//cache receiver
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.roro.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.roro.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.roro.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			this.localBroadcast.registerReceiver(loaderReceiver, filter);
			this.loadingFile = "";
		}

		//cache updater receiver
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.roro.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.roro.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.roro.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			this.localBroadcast.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		if (fileDownloaderReceiver != null) {
			this.localBroadcast.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (saverReceiver != null) {
			this.localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			this.savingFile = "";
		}
		if (loaderReceiver != null) {
			this.localBroadcast.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			this.loadingFile = "";
		}
		if (updaterReceiver != null) {
			this.localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// This runs after the receivers are unregistered, so the SAVED result of this last save is
		// not handled by this instance.
		saveCurrent();

		if (cache != null) {
			cache.statusListener = null;
			cache.entryListener = null;
		}
		// Clearing the listeners and the reference detaches the cache from this instance. The map
		// can still stay in the static registry.
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/** String extra with a cache file name. Optional, if omitted
	 *  the current cache file is used.
	 */
	public static final String EXTRA_FILENAME = "com.example.roro.extra.FILENAME";

	/** Boolean extra to process a service intent only if the cache has changed. */
	public static final String EXTRA_ONLY_IF_CHANGED = "com.example.roro.extra.ONLY_IF_CHANGED";


	/** String extra for an error message. */
	public static final String EXTRA_ERROR_MESSAGE = "com.example.roro.extra.ERROR_MESSAGE";

	/** Autoplay the file at the end of the download. */
	public static final String EXTRA_AUTOPLAY = "com.example.roro.extra.AUTOPLAY";

	/** Pending intent sent on completion when autoplaying. */
	public static final String EXTRA_AUTOPLAY_INTENT = "com.example.roro.extra.AUTOPLAY_INTENT";

	/** Audio cache file extra. */
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.roro.extra.AUDIO_CACHE_FILENAME";

	/** Timestamp extra passed to the downloader. */
	public static final String EXTRA_TIMESTAMP = "com.example.roro.extra.TIMESTAMP";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// nothing to do
			return START_NOT_STICKY;
		}
		if (action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty or missing file name falls back to the current cache file. If both are
			// empty, save ignores the request.
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
				fileName = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// With ONLY_IF_CHANGED set, the save is skipped when no status changed since the last
			// completed save.
			if (!onlyIfChanged || hasChanged()) {
				save(fileName);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
				fileName = currentFile;
			}
			loadFile(fileName);
		}
		else if (action.equals(ACTION_SET_ITEM)) {
			// nothing to do
		}
		else if (action.equals(ACTION_DOWNLOAD)) {
			startDownload(
					intent.getStringExtra(EXTRA_FROM_URI),
					intent.getBooleanExtra("com.example.roro.extra.OVERWRITE", false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
					intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
			);
		}
		else if (action.equals(ACTION_DELETE)) {
			deleteFile(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return START_NOT_STICKY;
	}

	/**
	 * Raises activeDownloads and puts the service in the foreground. Every path that ends a
	 * download (downloaded, cancelled or error from the downloader or the updater) lowers the
	 * counter, and the service leaves the foreground only when it reaches zero.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(AUDIO_DOWNLOAD_NOTIFICATION_ID, notification);
	}

	/** Receiver for FileDownloader broadcasts. */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			boolean isCurrent = (fileName != null && fileName.equals(currentFile));
			if ("com.example.roro.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					// Events are accepted for the current cache file, or for uris the current
					// cache already knows about.
					if (isCurrent || cache.hasItem(uri)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
						// add pending
						addPending(uri);
						// send message to other listeners
						broadcastDownloading(uri, path);
					}
				}
			}
			else if ("com.example.roro.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isCurrent || cache.hasItem(uri)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setCached(uri, true);
						cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
						// autoplay?
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// This is computed before the uri is removed from pendingDownloads below.
						// Computed afterwards, isPending would be false and the foreground counter
						// would never be lowered for downloads from another cache.
						boolean canUpdateActive = isCurrent || isPending(uri);
						if (pendingDownloads != null) {
							// remove pending downloads
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// send message to other listeners
						broadcastDownloaded(uri, path);
						if (canUpdateActive) {
							activeDownloads--;
							// The counter is clamped at zero so that extra end events cannot push
							// it negative and keep the foreground notification from being removed
							// later.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// save cache and stop
								if (hasChanged()) {
									saveCurrent();
								}
								stopForeground(true);
							}
						}
					}
					// A download that belongs to another cache file is handed to
					// AudioCacheUpdater. That service updates that cache file, and its SAVED
					// broadcast then completes the download here.
					if (!isCurrent) {
						// download to another audio cache
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (fileName != null && fileName.length() > 0 &&
								uri != null && uri.length() > 0 &&
								path != null && path.length() > 0) {
							// start AudioCacheUpdater
							Intent updateIntent = new Intent(
									"com.example.roro.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class);
							// All downloader extras, such as the autoplay flag and intent, are
							// copied first. The keys set next then override any values with
							// the same name.
							updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
							updateIntent.putExtra("com.example.roro.extra.KEY", uri);
							updateIntent.putExtra("com.example.roro.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}// download finished
			else if ("com.example.roro.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isCurrent || cache.hasItem(uri)) {
						long progress = intent.getLongExtra("com.example.roro.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.example.roro.extra.TOTAL_BYTES", 0);
						String fileNameStatus = "";
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (path != null) {
							// Takes the last path segment for the notification text, for example
							// "/data/cache/song.mp3" becomes "song.mp3". A path with no separator
							// is shown whole.
							int i = path.lastIndexOf('/');
							if (i < 0) {
								i = path.lastIndexOf('\\');
							}
							if (i >= 0) {
								fileNameStatus = path.substring(i + 1);
							} else {
								fileNameStatus = path;
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(fileNameStatus)
								.setProgress((int) total, (int) progress, false)
								.build();
						notificationManager.notify(AUDIO_DOWNLOAD_NOTIFICATION_ID, notification);
					}
				}
			}// download progress
			else if ("com.example.roro.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isCurrent || cache.hasItem(uri)) {
						cache.setStatus(uri, CacheItem.Status.CANCELLED);
						if (isCurrent || isPending(uri)) {
							// remove pending downloads
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// save cache and stop
								if (hasChanged()) {
									saveCurrent();
								}
								stopForeground(true);
							}
						}
					}
				}
			}// download cancelled
			else if ("com.example.roro.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isCurrent || cache.hasItem(uri)) {
						cache.setStatus(uri, CacheItem.Status.ERROR);
						String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (message != null && message.length() > 0) {
							broadcastErrorMessage(uri, message);
						}
						else {
							broadcastError();
						}
						if (isCurrent || isPending(uri)) {
							// remove pending downloads
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// save cache and stop
								if (hasChanged()) {
									saveCurrent();
								}
								stopForeground(true);
							}
						}
					}
				}
			} // download error
		}
	}

	/** Receiver for AudioCacheSaver broadcasts. */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.roro.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only a result for the file this service is saving is handled. Clearing
				// savingFile lets a later save of the same name start, and a load deferred until
				// the save finishes is started next.
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					AudioCacheService.this.savingFile = "";
					if (AudioCacheService.this.pendingLoadFile != null && AudioCacheService.this.pendingLoadFile.length() > 0) {
						loadFile(AudioCacheService.this.pendingLoadFile);
						AudioCacheService.this.pendingLoadFile = "";
					}
				}
			}// cache was saved
			else if ("com.example.roro.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
					broadcastCancelled(fileName);
					AudioCacheService.this.savingFile = "";
					if (AudioCacheService.this.pendingLoadFile != null && AudioCacheService.this.pendingLoadFile.length() > 0) {
						loadFile(AudioCacheService.this.pendingLoadFile);
						AudioCacheService.this.pendingLoadFile = "";
					}
				}
			}// cache save cancelled
			else if ("com.example.roro.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
					broadcastError();
					AudioCacheService.this.savingFile = "";
					if (AudioCacheService.this.pendingLoadFile != null && AudioCacheService.this.pendingLoadFile.length() > 0) {
						loadFile(AudioCacheService.this.pendingLoadFile);
						AudioCacheService.this.pendingLoadFile = "";
					}
				}
			}// error saving cache
		}
	}

	/** Receiver for AudioCacheLoader broadcasts. */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.roro.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.length() > 0) {
					// In a merge-and-delete load, the loaded cache absorbs the current cache and
					// becomes current under currentFile. Its own file is then deleted, marked as
					// not found, and dropped from the registry, so it is not loaded again.
					if (intent.getBooleanExtra("com.example.roro.extra.MERGE_AND_DELETE", false)) {
						if (!fileName.equals(AudioCacheService.this.currentFile)) {
							AudioCacheMap audioCache = getCacheMap(fileName);
							if (audioCache != null) {
								audioCache.entryListener = mapListener;
								audioCache.statusListener = cacheStatusListener;
								if (audioCache != cache) {
									// cached items from other caches
									if (cache != null) {
										audioCache.merge(cache);
									}
								}
								// switch cache
								cache = audioCache;
								// The merged map is registered under the current file name, so
								// the next save of currentFile writes the merged contents.
								putCacheMap(currentFile, cache);
								final File file = getFileStreamPath(fileName);
								final String filePath = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public final void onDeleted(boolean deleted) {
											// result is ignored
										}
									});
									deleter.execute(filePath);
								}
								markNotFound(AudioCacheService.this, fileName);
								putCacheMap(fileName, null);
								// Marking the change makes hasChanged true, so the merged cache is
								// saved on the next conditional save.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
					}
					else if (fileName.equals(AudioCacheService.this.currentFile)) {
						// switch to loaded cache
						switchCache(fileName, true);
						if (fileName.equals(pendingLoadFile)) {
							pendingLoadFile = ""; // reset pending
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						AudioCacheService.this.loadingFile = "";
					}
					else if (fileName.equals(AudioCacheService.this.loadingFile)) {
						// a file that is no longer current stays registered; free its name
						AudioCacheService.this.loadingFile = "";
					}
				}
			}// cache was loaded
			else if ("com.example.roro.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only the tracked load is cancelled, which frees the name for a new loadFile
				// call.
				if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
					broadcastCancelled(fileName);
					AudioCacheService.this.loadingFile = "";
				}
			}// cache load cancelled
			else if ("com.example.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// In a merge-and-delete load, a missing file is only recorded in preferences. No
				// error is broadcast, and loadingFile is left as it is.
				if (intent.getBooleanExtra("com.example.roro.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
					broadcastError();
					AudioCacheService.this.loadingFile = "";
				}
			}// file not found
			else if ("com.example.roro.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from merge-and-delete loads are ignored. Only the load this service is
				// tracking reports an error.
				if (!intent.getBooleanExtra("com.example.roro.extra.MERGE_AND_DELETE", false) &&
						fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
					broadcastError();
					AudioCacheService.this.loadingFile = "";
				}
			}// error loading cache
		}
	}

	/** Receiver for AudioCacheUpdater broadcasts. */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.roro.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.example.roro.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String path = intent.getStringExtra("com.example.roro.extra.PATH");
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// Only downloads started by this service instance are in pendingDownloads.
					// Others are still broadcast as downloaded, but the foreground counter is left
					// alone.
					boolean canUpdateActive = isPending(uri);
					if (canUpdateActive) {
						if (pendingDownloads != null) {
							// remove pending downloads
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// send message to other listeners
						broadcastDownloaded(uri, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// save cache and stop
							if (hasChanged()) {
								saveCurrent();
							}
							stopForeground(true);
						}
					}
					else {
						// from another cache
						broadcastDownloaded(uri, path);
					}
				}
			}// file was downloaded
			else if ("com.example.roro.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.example.roro.extra.KEY");
				if (uri != null && uri.length() > 0 && isPending(uri)) {
					// remove pending downloads
					if (pendingDownloads != null) {
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						// save cache and stop
						if (hasChanged()) {
							saveCurrent();
						}
						stopForeground(true);
					}
				}
			}// update cancelled
			else if ("com.example.roro.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.example.roro.extra.KEY");
				if (uri != null && uri.length() > 0 && isPending(uri)) {
					// remove pending downloads
					if (pendingDownloads != null) {
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						// save cache and stop
						if (hasChanged()) {
							saveCurrent();
						}
						stopForeground(true);
					}
				}
			}// update error
		}
	}

}
