package com.mivorio.dev137436.app215998;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Finds the theme a screen runs with, and the name shown for it.
 */
public final class ThemeResolver {

	/**
	 * The activity's own theme from the manifest, else the application's.
	 */
	public static int getThemeId(Context context) {
		int themeId = 0;
		if (context instanceof Activity) {
			try {
				themeId = context.getPackageManager().getActivityInfo(((Activity)context).getComponentName(), 0).getThemeResource();
			} catch (PackageManager.NameNotFoundException e) {
				themeId = 0;
			}
		}
		return themeId != 0 ? themeId : context.getApplicationInfo().theme;
	}

	/**
	 * The name that shared texts use for a themed screen: the application's label.
	 */
	public static String getName(Context context, int themeId) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
