/*
 * Checks where StoreLinkAction sends the user. By default Robolectric records any started
 * activity, so the first link it tries is seen. With checkActivities on, an intent that no
 * activity resolves fails, which forces the fallback to the web page or, if nothing resolves, a
 * toast. An Amazon manufacturer switches to the Amazon link.
 */
package com.talvotro.roro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest
{
	final Application app = RuntimeEnvironment.getApplication();

	String opened()
	{
		// Takes the next recorded activity start. If none was started this is null, and the call
		// throws.
		return shadowOf(app).getNextStartedActivity().getDataString();
	}

	@Test
	public void theGooglePathOpensTheStoreAndElseTheWebPage()
	{
		new StoreLinkAction().runIntent(app);
		assertEquals("market://details?id=com.talvotro.roro", opened());

		// From here on, starting an activity that nothing resolves fails, so the market link has
		// no taker.
		shadowOf(app).checkActivities(true);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		// A made-up browser activity with an http VIEW filter makes only the web link resolvable.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "Browser"));
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("browser", "Browser"), web);
		new StoreLinkAction().runIntent(app);
		assertEquals("http://play.google.com/store/apps/details?id=com.talvotro.roro", opened());
	}

	@Test
	public void withNoAppForEitherLinkAToastTellsTheUser()
	{
		shadowOf(app).checkActivities(true);
		new StoreLinkAction().runIntent(app);
		// With checkActivities on and no activity registered, both links fail and the user sees a
		// toast instead.
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAmazonDeviceOpensTheAmazonStore()
	{
		// Sets the static Build.MANUFACTURER that the action reads to pick the store.
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		new StoreLinkAction().runIntent(app);
		assertEquals("amzn://apps/android?p=com.talvotro.roro", opened());
		// A "developer?name=" argument gives an empty Amazon app id.
		assertEquals("", StoreLinks.getAmazonAppId("developer?name=Talvotro"));
	}
}
