/*
 * Checks the FileDownloader service through its string-named extras and broadcast actions, against
 * a local HTTP server. Each test fills the file map, starts the server, starts the service through
 * Host and waits for broadcasts. It then checks the target file, progress numbers, refusals by
 * MIME type or 404, skipping an existing file, missing extras and cancelling. The server reads the
 * map on each request, so a missing path answers 404.
 */
package com.talvotro.roro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
	/**
	 * The broadcasts use this com.example prefix, not the test's package name. They are matched by
	 * these literal strings, so a change to the service's action names must be made here too.
	 */
	static final String PREFIX = "com.example.roro.FileDownloader.broadcast.";
	final AtomicInteger requests = new AtomicInteger();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	HttpServer server;
	Host host;
	File target;

	@Before
	public void setUp() throws Exception
	{
		host = new Host(PREFIX + "DOWNLOADING", PREFIX + "PROGRESS", PREFIX + "DOWNLOADED", PREFIX + "ERROR", PREFIX + "CANCELLED");
		target = new File(host.app.getFilesDir(), "song.mp3");
	}

	@After
	public void tearDown()
	{
		// The test for missing extras never starts a server, so server can be null here.
		if (server != null)
			server.stop(0);
	}

	/**
	 * Returns the intent unstarted so that a test can add extras such as OVERWRITE first. The
	 * timestamp 42 is expected back on DOWNLOADED, and text/html is the one refused type.
	 */
	Intent download(String uri)
	{
		Intent intent = new Intent(host.app, FileDownloader.class);
		intent.putExtra("com.example.roro.extra.FROM_URI", uri);
		intent.putExtra("com.example.roro.extra.TO_PATH", target.getPath());
		intent.putExtra("com.example.roro.extra.TIMESTAMP", 42L);
		intent.putStringArrayListExtra("com.example.roro.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<String>(Collections.singletonList("text/html")));
		return intent;
	}

	@Test
	public void downloadWritesTheFileAndBroadcastsEachStep() throws Exception
	{
		byte[] body = new byte[3000];
		// A nonzero last byte means that a file of the right length but filled with zeros fails
		// the comparison.
		body[2999] = 7;
		files.put("/song.mp3", body);
		server = Host.serve(files, "audio/mpeg", requests);
		host.start(download(Host.url(server, "/song.mp3")));

		Intent downloaded = host.await(PREFIX + "DOWNLOADED");
		assertArrayEquals(body, Files.readAllBytes(target.toPath()));
		assertEquals(target.getAbsolutePath(), downloaded.getStringExtra("com.example.roro.extra.TO_PATH"));
		assertEquals(42L, downloaded.getLongExtra("com.example.roro.extra.TIMESTAMP", 0));
		// DOWNLOADING must be the first recorded broadcast of all.
		assertEquals(PREFIX + "DOWNLOADING", host.broadcasts.get(0).getAction());
		// await returns the earliest PROGRESS, so the very first progress report must already give
		// 3000 of 3000 bytes.
		Intent progress = host.await(PREFIX + "PROGRESS");
		assertEquals(3000L, progress.getLongExtra("com.example.roro.extra.PROGRESS_BYTES", 0));
		assertEquals(3000L, progress.getLongExtra("com.example.roro.extra.TOTAL_BYTES", 0));
	}

	@Test
	public void refusedAnswersBroadcastErrorAndLeaveNoFile() throws Exception
	{
		files.put("/page.html", "<html></html>".getBytes());
		// The header carries a charset parameter, yet the answer must still be refused as
		// text/html.
		server = Host.serve(files, "text/html; charset=utf-8", requests);
		host.start(download(Host.url(server, "/page.html")));
		assertTrue(host.await(PREFIX + "ERROR").getStringExtra("com.example.roro.extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(target.exists());

		// Cleared so that the next await finds the new ERROR and not the one from the HTML page.
		host.broadcasts.clear();
		host.start(download(Host.url(server, "/missing.mp3")));
		// /missing.mp3 is not in the map, so Host.serve answers 404, and the error message must
		// include that code.
		assertTrue(host.await(PREFIX + "ERROR").getStringExtra("com.example.roro.extra.ERROR_MESSAGE").contains("404"));
		assertFalse(target.exists());
		// No partial .part file may be left in the files directory after either failure.
		assertEquals(0, target.getParentFile().list((dir, name) -> name.endsWith(".part")).length);
	}

	@Test
	public void existingFileWithoutOverwriteIsReportedWithoutARequest() throws Exception
	{
		// The map is empty, so any request would get 404. The counter being 0 proves that no
		// request was made at all.
		server = Host.serve(files, "audio/mpeg", requests);
		Files.write(target.toPath(), new byte[] {1});
		host.start(download(Host.url(server, "/song.mp3")).putExtra("com.example.roro.extra.OVERWRITE", false));
		host.await(PREFIX + "DOWNLOADED");
		assertEquals(0, requests.get());
	}

	@Test
	public void missingExtrasBroadcastInvalidParameters()
	{
		// FROM_URI is missing, so the service must broadcast the string resource for invalid
		// parameters.
		host.start(new Intent(host.app, FileDownloader.class).putExtra("com.example.roro.extra.TO_PATH", target.getPath()));
		assertEquals(host.app.getString(R.string.error_invalid_parameters),
			host.await(PREFIX + "ERROR").getStringExtra("com.example.roro.extra.ERROR_MESSAGE"));

		// A cancel with no extras at all cancels whatever runs, and reaches the worker as well.
		host.broadcasts.clear();
		host.start(new Intent("com.example.roro.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class));
		host.await(PREFIX + "CANCELLED");
		// Both broadcasts must arrive, but their order is not checked.
		host.await(PREFIX + "ERROR");
	}

	/**
	 * Counts every CANCELLED recorded so far. await gives only the first match, so it cannot wait
	 * for a second one.
	 */
	long cancelled()
	{
		return host.broadcasts.stream().filter(b -> b.getAction().endsWith("CANCELLED")).count();
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception
	{
		// requested shows that the download reached the server. release holds back the body until
		// the cancel has been sent.
		final CountDownLatch requested = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requested.countDown();
			// Content-Length 100 goes out before any body, so the client waits inside its read.
			exchange.sendResponseHeaders(200, 100);
			try (OutputStream out = exchange.getResponseBody())
			{
				release.await(10, TimeUnit.SECONDS);
				out.write(new byte[100]);
			} catch (InterruptedException e)
			{
				// Sets the interrupt flag again so that the server thread still sees the
				// interruption.
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		String uri = Host.url(server, "/slow.mp3");
		host.start(download(uri));
		// Cancelling only after the request arrived makes sure that a download is actually running
		// when the cancel comes.
		assertTrue(requested.await(10, TimeUnit.SECONDS));

		host.start(new Intent("com.example.roro.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
			.putExtra("com.example.roro.extra.FROM_URI", uri));
		// The body is released only after the cancel intent has been handled, so the cancel always
		// comes first.
		release.countDown();
		assertEquals(uri, host.await(PREFIX + "CANCELLED").getStringExtra("com.example.roro.extra.FROM_URI"));
		// The worker reports CANCELLED again once the download has stopped.
		host.until(() -> cancelled() >= 2, "second CANCELLED");
		// Exactly two: one from the cancel command and one from the worker, with no further
		// CANCELLED.
		assertEquals(2, cancelled());
		assertFalse(target.exists());
		// Neither the target nor its .part file may be left behind.
		assertFalse(new File(target.getPath() + ".part").exists());
	}
}
