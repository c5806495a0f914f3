package com.talvotro.roro;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports the result on the main thread. */
@SuppressWarnings("deprecation")
class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	interface DeleteCallback
	{
		void onDeleted(boolean deleted);
	}

	private final DeleteCallback callback;

	FileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used. Calling execute with no path throws here.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		// Runs on the main thread, and not at all if the task is cancelled.
		callback.onDeleted(deleted);
	}
}
