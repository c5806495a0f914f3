package com.talvotro.roro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a uri over HTTP(S) to a file, reporting progress to a callback. */
final class Downloader
{
	/** Told of the download's size and progress. */
	interface ProgressCallback
	{
		/** Number of bytes between two progress reports. */
		int getChunkSize();

		/** Reports the bytes written so far; returns true to cancel the download. */
		boolean onProgress(long progressBytes);

		/** Reports the total size in bytes, or 0 when it is unknown. */
		void setTotalBytes(long totalBytes);
	}

	private Downloader()
	{
	}

	/**
	 * Downloads fromUri to file. The body is written to a part file beside it, which takes the
	 * file's name only once it is complete, so a failed or cancelled download leaves no file behind.
	 * @throws IOException on a network or file error, an answer that is not 2xx or an unacceptable content type.
	 */
	static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		// The part file sits beside the target, so the final rename stays within one directory.
		File part = new File(file.getPath() + ".part");
		boolean complete = false;
		try
		{
			// Redirects between http and https are not followed even so. Such an answer is a 3xx
			// and fails the check below.
			connection.setInstanceFollowRedirects(true);
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);

			int code = connection.getResponseCode();
			if (code < 200 || code > 299)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);

			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null)
			{
				// Example: audio/mpeg; charset=UTF-8 becomes audio/mpeg. The set must hold
				// lower-case names.
				String mimeType = contentType.split(";")[0].trim().toLowerCase();
				if (unacceptableMimeTypes.contains(mimeType))
					throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
			}

			// A length of -1, meaning unknown, is reported as 0.
			callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try
			{
				byte[] buffer = new byte[8192];
				long written = 0;
				// The first report comes after one chunk. Reads of up to 8192 bytes can overshoot,
				// so each next threshold counts from the bytes actually written.
				long nextReport = callback.getChunkSize();
				int read;
				while ((read = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, read);
					written += read;
					if (written >= nextReport)
					{
						nextReport = written + callback.getChunkSize();
						if (callback.onProgress(written))
							return;
					}
				}
				// A final report always follows, so a body shorter than one chunk is reported too.
				// It may repeat the last count.
				if (callback.onProgress(written))
					return;
			} finally
			{
				out.close();
				in.close();
			}
			if (!part.renameTo(file))
				throw new IOException("Unable to write " + file);
			complete = true;
		} finally
		{
			connection.disconnect();
			if (!complete)
				part.delete();
		}
	}
}
