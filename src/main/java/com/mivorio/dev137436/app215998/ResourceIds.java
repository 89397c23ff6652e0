package com.mivorio.dev137436.app215998;

public final class ResourceIds {

	/**
	 * The styleables the widgets read; each holds one attribute, at index 0.
	 */
	public static final class StyleableIds {
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
		public static final int[] TintableImageView = R.styleable.TintableImageView;
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;
	}
}
