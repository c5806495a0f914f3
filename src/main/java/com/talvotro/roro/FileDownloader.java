/*
 * Runs queued download requests on the IntentService worker thread, saving the URI named in each
 * intent's extras to a file and reporting each stage through local broadcasts: DOWNLOADING,
 * PROGRESS, DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads the extras, downloadFile resolves
 * the target and calls Downloader with a DownloadListener, and that listener turns progress
 * callbacks into PROGRESS broadcasts. A CANCEL intent is matched in onStartCommand on the main
 * thread against the running request's URI and timestamp. That method and onDestroy set the
 * cancelled flags that the worker thread reads. onCreate must run first, because every broadcast
 * method uses broadcastManager.
 */
package com.talvotro.roro;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	/**
	 * One instance per download; onProgress hands Downloader its own cancelled flag as the return
	 * value.
	 */
	final class DownloadListener implements Downloader.ProgressCallback
	{
		volatile boolean cancelled;
		private Intent intent;
		private String fromUri;
		private long totalBytes;

		DownloadListener(String fromUri, Intent intent)
		{
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final int getChunkSize()
		{
			// Five percent of the total, but never below 2097152 bytes: a 100,000,000-byte total
			// gives 5,000,000, while 10,000,000 bytes or an unset total of 0 both give 2097152.
			// The double-to-int cast saturates, so huge totals cannot wrap negative.
			return Math.max((int) (0.05d * totalBytes), 2097152);
		}

		@Override
		public final boolean onProgress(long progressBytes)
		{
			if (!cancelled)
				broadcastProgress(fromUri, progressBytes, totalBytes, intent);
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * Replaced on each download and read from the main thread by onStartCommand and onDestroy.
	 */
	volatile DownloadListener progressListener;
	/**
	 * These fields, like progressListener and its cancelled flag, are volatile because
	 * onStartCommand runs on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;
	LocalBroadcastManager broadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Returns the target file on success, or when it exists and overwrite is false. Returns null
	 * for null arguments or after broadcasting an IOException as ERROR. The
	 * IllegalArgumentException for an unguessable name is thrown to the caller.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
	{
		if ((fromUri == null) || (toPath == null))
			return null;

		File file = new File(toPath);
		if (file.isDirectory())
		{
			toPath = URLUtil.guessFileName(fromUri, null, null);
			if (toPath == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

			file = new File(file, toPath);
		}

		// An existing file is returned without a DOWNLOADING broadcast; onHandleIntent still
		// reports it as DOWNLOADED unless cancelled.
		if ((!overwrite) && file.exists())
			return file;

		// Not reference-counted, so the single release in finally frees it on every exit path,
		// exceptions included.
		WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try
		{
			if (wifiLock != null)
			{
				wifiLock.setReferenceCounted(false);
				try
				{
					wifiLock.acquire();
				} catch (UnsupportedOperationException e)
				{
					e.printStackTrace();
				}
			}

			broadcastDownloading(fromUri, file.getAbsolutePath(), intent);
			progressListener = new DownloadListener(fromUri, new Intent(intent));
			// A cancel that came before the listener was set still stops this download.
			if (cancelled)
				progressListener.cancelled = true;
			Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

			return file;
		} catch (IOException e)
		{
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), intent);
			return null;
		} finally
		{
			if ((wifiLock != null) && wifiLock.isHeld())
				wifiLock.release();
		}
	}

	private void broadcastCancelled(String fromUri, Intent intent)
	{
		Intent i = new Intent();
		i.setAction("com.example.roro.FileDownloader.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras, if any, are copied so receivers can match each broadcast to its
		// request.
		if (intent != null)
			i.putExtras(intent);
		i.putExtra("com.example.roro.extra.FROM_URI", fromUri);

		broadcastManager.sendBroadcast(i);
	}

	/**
	 * FROM_URI and TO_PATH are added after the copied extras, so they override any request values
	 * under those keys. TO_PATH is the resolved absolute path, which differs from the request when
	 * it named a directory.
	 */
	private void broadcastDownloading(String fromUri, String toPath, Intent intent)
	{
		Intent i = new Intent();
		i.setAction("com.example.roro.FileDownloader.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			i.putExtras(intent.getExtras());
		i.putExtra("com.example.roro.extra.FROM_URI", fromUri);
		i.putExtra("com.example.roro.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(i);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent intent)
	{
		Intent i = new Intent();
		i.setAction("com.example.roro.FileDownloader.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			i.putExtras(intent.getExtras());
		i.putExtra("com.example.roro.extra.FROM_URI", fromUri);
		i.putExtra("com.example.roro.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent intent)
	{
		Intent i = new Intent();
		i.setAction("com.example.roro.FileDownloader.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			i.putExtras(intent);
		i.putExtra("com.example.roro.extra.FROM_URI", fromUri);
		i.putExtra("com.example.roro.extra.ERROR_MESSAGE", errorMessage);

		broadcastManager.sendBroadcast(i);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent)
	{
		Intent i = new Intent();
		i.setAction("com.example.roro.FileDownloader.broadcast.PROGRESS");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			i.putExtras(intent.getExtras());
		i.putExtra("com.example.roro.extra.FROM_URI", fromUri);
		i.putExtra("com.example.roro.extra.PROGRESS_BYTES", progressBytes);
		i.putExtra("com.example.roro.extra.TOTAL_BYTES", totalBytes);

		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Lets the listener report cancellation to Downloader at its next progress callback.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Stored in fields so a CANCEL intent handled on the main thread can compare against the
		// running request; a missing TIMESTAMP stays 0, which matches any cancel.
		fromUri = intent.getStringExtra("com.example.roro.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.example.roro.extra.TIMESTAMP", 0L);
		String toPath = intent.getStringExtra("com.example.roro.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.example.roro.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.roro.extra.UNACCEPTABLE_MIME_TYPES");
		// Missing OVERWRITE means an existing file is downloaded again.
		boolean overwrite = intent.getBooleanExtra("com.example.roro.extra.OVERWRITE", true);

		if ((fromUri == null) || (toPath == null))
		{
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Cancellation is checked first, so a cancelled run broadcasts CANCELLED even when a file
		// was returned.
		if (cancelled)
			broadcastCancelled(fromUri, intent);
		else if (file != null)
			broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ((action != null) && action.equals("com.example.roro.FileDownloader.action.CANCEL"))
			{
				String fromUri = intent.getStringExtra("com.example.roro.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.example.roro.extra.TIMESTAMP", 0);
				// With the current request at 1000, a cancel stamped 900 is older and is ignored,
				// while 1000 or 1200 match. A zero on either side always matches.
				boolean match = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);
				// A null FROM_URI cancels whatever is running; an empty one never matches.
				if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && match))
				{
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					// Reports the running request's URI, carrying the cancel intent's extras.
					broadcastCancelled(this.fromUri, intent);
					stopSelf();
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
