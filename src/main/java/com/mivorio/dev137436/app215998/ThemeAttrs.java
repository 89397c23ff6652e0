package com.mivorio.dev137436.app215998;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: the resource an attribute points at, and the text color of a theme.
 */
public final class ThemeAttrs {

	/**
	 * @return the resource id the attribute resolves to in the context's theme, or 0.
	 */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context resolveTheme(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	public static int colorOf(Context themed) {
		return colorOf(themed, 0xdfffffff);
	}

	/**
	 * @return the theme's primary text color, or defaultColor when the theme has none.
	 */
	public static int colorOf(Context themed, int defaultColor) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		try {
			return a.getColor(0, defaultColor);
		} finally {
			a.recycle();
		}
	}
}
