package com.mivorio.dev137436.app215998;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module that sets the decode format for every image load.
 */
public class GlideConfiguration implements a {

	@Override
	public final void a(GlideBuilder builder) {
		// Full 32-bit ARGB decoding, which costs more memory than the lower-color formats but
		// keeps color quality.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
