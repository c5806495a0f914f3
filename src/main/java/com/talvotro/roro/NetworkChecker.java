package com.talvotro.roro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a network connection. */
final class NetworkChecker
{
	private NetworkChecker()
	{
	}

	/** Returns true if the device is connected to a network. */
	@SuppressWarnings("deprecation")
	static boolean isConnected()
	{
		ConnectivityManager manager = (ConnectivityManager) RoroApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no default network. A network that is still connecting gives false.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
