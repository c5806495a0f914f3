package com.talvotro.roro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Does the host's part for tests and the example, as Android would: runs each service that the app
 * starts (one instance a class, created on its first start), delivers the main thread's posts, and
 * records the local broadcasts of the given actions.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A copy-on-write list, so streaming it never throws ConcurrentModificationException, even
	 * while a broadcast is added.
	 */
	final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
	/**
	 * One instance per service class for this Host's life; later starts reuse it.
	 */
	final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	boolean print;

	Host(String... actions)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// An intent with no categories matches regardless; one with the default category matches
		// too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
				if (print)
					System.out.println(intent.getAction() + " " + intent.getExtras());
			}
		}, filter);
	}

	/** Starts a service the way the app's startService would reach it. */
	@SuppressWarnings("unchecked")
	<S extends Service> S start(Intent intent)
	{
		try
		{
			// Only explicit intents work: with no component, getComponent gives null and this
			// throws.
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Service service = services.get(type);
			if (service == null)
			{
				// create() runs onCreate, and only on the first start of the class.
				ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
				service = controller.get();
				services.put(type, service);
			}
			// Every start passes startId 1, not a rising number as Android does.
			service.onStartCommand(intent, 0, 1);
			return (S) service;
		} catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Runs the services that the app has started, and the main thread's posts. */
	void run()
	{
		Intent intent;
		// Also drains services that were started while this loop runs.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			start(intent);
		// Delivers the local broadcasts, which are posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the app until done holds, failing after 20 seconds with what was awaited. */
	void until(BooleanSupplier done, String what)
	{
		// 2000 rounds with a 10 ms sleep each: at least 20 seconds.
		for (int i = 0; i < 2000; i++)
		{
			run();
			if (done.getAsBoolean())
				return;
			try
			{
				Thread.sleep(10);
			} catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("No " + what + " in " + broadcasts);
	}

	/** Runs the app until a broadcast that matches arrives, and returns it. */
	Intent await(Predicate<Intent> wanted, String what)
	{
		until(() -> broadcasts.stream().anyMatch(wanted), what);
		// The earliest match wins; clear broadcasts first to wait for a new one.
		return broadcasts.stream().filter(wanted).findFirst().get();
	}

	/** Runs the app until a broadcast of one of the actions arrives, and returns it. */
	Intent await(String... actions)
	{
		List<String> wanted = Arrays.asList(actions);
		return await(intent -> wanted.contains(intent.getAction()), "broadcast " + wanted);
	}

	/** Serves files on 127.0.0.1, counting requests; a path it lacks answers 404. */
	static HttpServer serve(final Map<String, byte[]> files, final String contentType, final AtomicInteger requests) throws IOException
	{
		// Port 0 takes a free port; url reads it back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody())
			{
				if (body != null)
					out.write(body);
			}
		});
		server.start();
		return server;
	}

	static String url(HttpServer server, String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
