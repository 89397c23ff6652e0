/*
 * A TextView that always reports itself as focused and passes on only focus gains, so TextView
 * behaviour that depends on focus, such as marquee scrolling, keeps running without real focus.
 */
package com.mivorio.dev137436.app215998;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Focus losses are dropped, so the superclass never learns the view lost focus.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		// Losing window focus is dropped in the same way.
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}
