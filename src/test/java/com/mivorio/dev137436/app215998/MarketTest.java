/*
 * Checks the store-link classes against a package manager in which only chosen URI schemes have a
 * viewer activity, reading the link of each started activity. Each test installs just the viewers
 * it needs, so which link opens shows which scheme the code chose.
 */
package com.mivorio.dev137436.app215998;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Starting an activity that no app takes throws, as on a device.
		shadowOf(app).checkActivities(true);
	}

	@Test
	public void playDeviceOpensTheMarketLink() throws Exception {
		installViewer("market");
		// With a market viewer installed, the app link opens in it.
		new Market42391().runIntent(app);
		assertEquals("market://details?id=com.mivorio.dev137436.app215998", nextLink());
	}

	@Test
	public void webFallbackAmazonLinkAndUnmappedAmazonLink() throws Exception {
		// No store app: the web page of the link opens instead.
		installViewer("http");
		// Only http is viewable here, so the developer link is expected in its web form.
		new Market79561().runIntent(app);
		assertEquals("http://play.google.com/store/apps/developer?id=Mivorio", nextLink());

		// Switching the manufacturer makes the app link use the amzn scheme.
		ShadowBuild.setManufacturer("Amazon");
		installViewer("amzn");
		new Market42391().runIntent(app);
		assertEquals("amzn://apps/android?p=com.mivorio.dev137436.app215998", nextLink());
		// A developer link has no Amazon app id: a toast, nothing opened.
		new Market79561().runIntent(app);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
	}

	private String nextLink() {
		return shadowOf(app).getNextStartedActivity().getDataString();
	}

	/**
	 * Registers a fake activity whose VIEW filter takes one scheme; the default category is needed
	 * because startActivity adds it to implicit intents.
	 */
	private void installViewer(String scheme) throws Exception {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer." + scheme);
		pm.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		pm.addIntentFilterForActivity(viewer, filter);
	}
}
