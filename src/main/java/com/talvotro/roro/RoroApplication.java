package com.talvotro.roro;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application, named in the manifest. Parts that are built with no context, such as
 * AudioCacheMap and NetworkChecker, take the application context from here.
 */
public class RoroApplication extends Application
{
	/**
	 * This holds the application context, not an activity, so the static field keeps no screen
	 * alive.
	 */
	private static Context context;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Until onCreate has run, getContext returns null.
		context = getApplicationContext();
	}

	/** Returns the application context, set when the app starts. */
	static Context getContext()
	{
		return context;
	}
}
