package com.talvotro.roro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/** Links to this app's page in the store that serves the device. */
final class StoreLinks
{
	private StoreLinks()
	{
	}

	/** Returns true on an Amazon device, where the Amazon store serves the app. */
	static boolean isAmazon()
	{
		// Comparing from the literal gives false, not an exception, when MANUFACTURER is null.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** Returns true under Windows' subsystem for Android, where the Windows store serves the app. */
	static boolean isWindows()
	{
		return Build.MODEL != null && Build.MODEL.startsWith("Subsystem for Android");
	}

	/** Returns the app id that a sublink such as details?id=com.example.app names, or an empty string. */
	private static String getAppId(String sublink)
	{
		int query = sublink.indexOf('?');
		if (query < 0)
			return "";
		// Only the query is parsed, under a placeholder scheme, so that Uri decodes the id. For
		// example, details?id=a.b gives a.b. A query with no id gives an empty string.
		String id = Uri.parse("store://link/" + sublink.substring(query)).getQueryParameter("id");
		return id != null ? id : "";
	}

	/** Returns the Amazon app path of the sublink's app, or an empty string if it names no app. */
	static String getAmazonAppId(String sublink)
	{
		String id = getAppId(sublink);
		// For example, com.example.app becomes android?p=com.example.app, which callers append to
		// the Amazon link bases.
		return id.length() > 0 ? "android?p=" + id : "";
	}

	/** Returns the Windows store link of the sublink's app, or an empty string if it names no app. */
	static String getWindowsAppId(Context context, String sublink)
	{
		String id = getAppId(sublink);
		// The id is encoded because it becomes a query value.
		return id.length() > 0 ? "ms-windows-store://search/?query=" + Uri.encode(id) : "";
	}

	/** Opens marketUri, or webUrl where no app handles it, or shows a toast where neither opens. */
	static void openMarketLink(Context context, String marketUri, String webUrl)
	{
		// The web link is tried only when no app handles the store URI.
		if (!open(context, marketUri) && !open(context, webUrl))
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
	}

	private static boolean open(Context context, String uri)
	{
		try
		{
			// The context may be the application, so the link opens as a new task.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		} catch (ActivityNotFoundException e)
		{
			// Only a missing handler moves on to the next link. Any other exception propagates to
			// the caller.
			return false;
		}
	}
}
