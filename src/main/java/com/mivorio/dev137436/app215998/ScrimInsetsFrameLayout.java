/*
 * A FrameLayout that records the window insets it is given and paints a drawable from the
 * insetForeground attribute over those edge strips, on top of its children. fitSystemWindows
 * stores the insets and turns drawing on; draw then paints four strips around the content area.
 * The drawable's callback is tied to this view only while it is attached to a window.
 */
package com.mivorio.dev137436.app215998;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{
	private Drawable scrimDrawable;
	
	private Rect scrimBounds = new Rect();
	
	private Rect insets;
	
	private OnInsetsCallback insetsCallback;

	public interface OnInsetsCallback
	{
	}
	
	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		
		initAttributes(context, attrs, defStyleAttr);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initAttributes(context, attrs, 0);
	}
	
	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		// Reads the same styleable as the other scrim layouts. The TypedArray is recycled right
		// after use, as the framework requires.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a != null) {
        	this.scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        	a.recycle();
        	
        	// Drawing stays off until insets arrive, because there is nothing to paint before
        	// then.
        	setWillNotDraw(true);
        }
	}
	
	// paints the scrim over the top, bottom, left and right inset areas
	public void draw(Canvas c)
	{
		super.draw(c);
		int width = getWidth();
		int height = getHeight();
		if (this.insets != null && this.scrimDrawable != null)
		{
			int sc = c.save();
			
			// Offsets by the scroll position so the strips stay on the visible edges, and
			// restoreToCount undoes the offset.
			c.translate(getScrollX(), getScrollY());
			this.scrimBounds.set(0, 0, width, this.insets.top);
			this.scrimDrawable.setBounds(this.scrimBounds);
			this.scrimDrawable.draw(c);
			this.scrimBounds.set(0, height - this.insets.bottom, width, height);
			this.scrimDrawable.setBounds(this.scrimBounds);
			this.scrimDrawable.draw(c);
			this.scrimBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
			this.scrimDrawable.setBounds(this.scrimBounds);
			this.scrimDrawable.draw(c);
			this.scrimBounds.set(width - this.insets.right, this.insets.top, width, height
					- this.insets.bottom);
			this.scrimDrawable.setBounds(this.scrimBounds);
			this.scrimDrawable.draw(c);
			
			c.restoreToCount(sc);
		}
	}
	
	protected boolean fitSystemWindows(Rect insets)
	{
		// Keeps its own copy of the insets. Returning true consumes them, so children are not
		// given them.
		this.insets = new Rect(insets);
		this.setWillNotDraw(this.scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (this.scrimDrawable != null)
		{
			// Lets the drawable invalidate this view when it changes or animates. The callback is
			// cleared on detach.
			this.scrimDrawable.setCallback(this);
		}
	}

	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (this.scrimDrawable != null)
		{
			this.scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(OnInsetsCallback insetsCallback)
	{
		this.insetsCallback = insetsCallback;
	}
}
