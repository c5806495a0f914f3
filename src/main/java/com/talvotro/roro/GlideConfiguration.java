package com.talvotro.roro;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a
{
	@Override
	public final void a(GlideBuilder builder)
	{
		// Images decode as ARGB_8888 for full colour and alpha, at a higher memory cost.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
