package com.talvotro.roro;

import android.content.Context;
import android.content.res.Configuration;

/** Facts about the device's screen. */
final class DisplayHelper
{
	private DisplayHelper()
	{
	}

	/** Returns true where the screen size is large or bigger. */
	static boolean isLargeScreen(Context context)
	{
		// screenLayout packs other flags too. The mask keeps only the size bits.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// An undefined size is 0, so it counts as not large.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** Returns the screen's width in pixels. */
	static int getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
