/*
 * Checks the app's Glide setup under Robolectric: the decode format set by the module in the
 * manifest, the colour-filtering ImageView target, and ClearingTarget handing its request to an
 * ImageRequest.
 */
package com.mivorio.dev137436.app215998;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class GlideTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void glideUsesTheModuleAndTargetsShowAndKeepRequests() {
		// GlideConfiguration is found in the manifest and sets the decode format.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(Glide.get(app), "getDecodeFormat"));

		ImageView image = new ImageView(app);
		ColorMatrix grey = new ColorMatrix();
		// Saturation 0 gives a greyscale matrix.
		grey.setSaturation(0);
		GlideBitmapDrawable loaded = new GlideBitmapDrawable(app.getResources(), Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888));
		// Calling onResourceReady directly skips a real load; the target must set the drawable and
		// apply the matrix to it.
		new ColorFilterImageViewTarget(image, grey).onResourceReady(loaded, null);
		assertSame(loaded, image.getDrawable());
		// The filter sits on the drawable's private state paint, reached by reflection;
		// ColorMatrix equality compares all twenty entries.
		ColorMatrixColorFilter filter = (ColorMatrixColorFilter) ReflectionHelpers.<android.graphics.Paint>getField(
				ReflectionHelpers.getField(loaded, "state"), "paint").getColorFilter();
		ColorMatrix applied = new ColorMatrix();
		filter.getColorMatrix(applied);
		assertEquals(grey, applied);

		ImageRequest request = new ImageRequest();
		ClearingTarget<GlideDrawable> target = new ClearingTarget<GlideDrawable>(request);
		// Starting the load is enough: the target must have stored the request in the
		// ImageRequest.
		Glide.with(app).load(R.drawable.ic_launcher).override(4, 4).into(target);
		assertNotNull(request.getRequest());
	}
}
