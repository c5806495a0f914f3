/*
 * Builds Glide for the test application and reads its private decodeFormat field by reflection to
 * check that decoding prefers ARGB_8888.
 */
package com.talvotro.roro;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest
{
	@Test
	public void glideTakesTheModuleFromTheManifest() throws Exception
	{
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// A private field name of the Glide version in use. If it is renamed, getDeclaredField
		// throws NoSuchFieldException and the test fails.
		Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
	}
}
