/*
 * Starts one activity under Robolectric with native graphics, chosen from this package by the
 * screen system property, with MainActivity as the default, next to an AndroidHost for
 * AudioService. Twenty times over it runs the host, advances the main looper by 100 ms and sleeps
 * 100 ms of real time, so that queued and background work can settle. It then prints each visible
 * non-empty text in the view tree and renders the decor view at 720x1280 into a PNG under target.
 */
package com.mivorio.dev137436.app215998;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app in Robolectric (the host), opens the launcher or the screen named by
 * -Dscreen=..., prints the texts on screen and writes target/screen-NAME.png.
 * Run: mvn -q test -Dtest=StartApp [-Dscreen=Radio10444]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "MainActivity");
		AndroidHost host = new AndroidHost(AudioService.class);
		// Class.forName fails if no class of that name is in the package, and asSubclass throws
		// ClassCastException if the class is not an Activity.
		Class<? extends Activity> screenClass = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
		for (int i = 0; i < 20; i++) {
			host.run();
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			// The real sleep lets work on other threads progress in wall-clock time, which looper
			// idling alone does not advance.
			Thread.sleep(100);
		}
		View window = controller.get().getWindow().getDecorView();
		System.out.println("== " + screen + " ==");
		printTexts(window);
		// Measuring and laying out to a fixed 720x1280 gives the picture a set size that matches
		// the bitmap below.
		window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/screen-" + screen + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// An invisible or gone view is skipped together with all its children, so hidden texts are
		// never printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
			System.out.println(((TextView)view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
