/*
 * Makes a WebView act as a nested-scrolling child, so a parent can take part of each vertical drag
 * before and after the page scrolls. Every NestedScrollingChild call goes to a
 * NestedScrollingChildHelper that each constructor creates. onTouchEvent drives the sequence.
 * ACTION_DOWN starts a vertical nested scroll, each ACTION_MOVE offers the drag to the parent
 * first and reports the leftover afterwards, and a second pointer, up or cancel stops it. The
 * WebView's own scrolling gets a copy of each event, shifted by how far the parent has moved this
 * view.
 */
package com.mivorio.dev137436.app215998;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements android.support.v4.view.NestedScrollingChild {
  public static final String TAG = NestedScrollWebView.class.getSimpleName();

  /**
   * Y of the previous touch in view coordinates, corrected by the parent's shifts, used to work
   * out each move's drag distance.
   */
  private int lastMotionY;

  /**
   * These output arrays are reused for the helper calls. Index 1 holds the vertical window shift,
   * or the distance the parent consumed.
   */
  private final int[] offsetInWindow = new int[2];
  private final int[] consumedNested = new int[2];
  /**
   * Total vertical shift of this view in the window since ACTION_DOWN. It is added to each copied
   * event so the WebView sees positions in one steady frame.
   */
  private int nestedYOffset;
  private android.support.v4.view.NestedScrollingChildHelper childHelper;

  public NestedScrollWebView(Context context) {
    super(context);
    initNestedScrolling();
  }

  public NestedScrollWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initNestedScrolling();
  }

  public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initNestedScrolling();
  }

  private void initNestedScrolling() {
    childHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
    setNestedScrollingEnabled(true);
  }

  @Override
  public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
    return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
  }

  @Override
  public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
    return childHelper.dispatchNestedPreFling(velocityX, velocityY);
  }

  @Override
  public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
    return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
  }

  @Override
  public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                                      int[] offsetInWindow) {
    return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed,
        dxUnconsumed, dyUnconsumed, offsetInWindow);
  }

  @Override
  public boolean hasNestedScrollingParent() {
    // Only touch-driven nested scrolls are tracked, matching the type passed to startNestedScroll
    // and stopNestedScroll.
    return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
  }

  @Override
  public boolean isNestedScrollingEnabled() {
    return childHelper.isNestedScrollingEnabled();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A copy is taken so parent offsets can shift it without altering the caller's event; it is
    // recycled once the view has handled it.
    MotionEvent trackedEvent = MotionEvent.obtain(event);
    final int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      // The shift is reset at the start of each gesture, before it is applied below, so a new drag
      // starts unshifted.
      nestedYOffset = 0;
    }
    int y = (int) event.getY();
    trackedEvent.offsetLocation(0, nestedYOffset);
    boolean handled = false;
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        lastMotionY = y;
        startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
        handled = super.onTouchEvent(trackedEvent);
        break;

      case MotionEvent.ACTION_MOVE:
        // Positive when the finger moves up. For example, a last y of 500 and a current y of 480
        // give 20.
        int deltaY = lastMotionY - y;
        // The parent may take part of the drag first. With deltaY 20 and the parent consuming 12,
        // only 8 is left for this view.
        if (dispatchNestedPreScroll(0, deltaY, consumedNested, offsetInWindow)) {
          deltaY -= consumedNested[1];
          trackedEvent.offsetLocation(0, offsetInWindow[1]);
          nestedYOffset += offsetInWindow[1];
        }
        final int oldY = getScrollY();
        // Subtracting the window shift keeps the next delta tied to the finger's travel rather
        // than to the view's own movement.
        lastMotionY = y - offsetInWindow[1];
        // Predicts the WebView's scroll, clamped at the top. For example, scrollY 5 and deltaY -8
        // give 0, leaving -3 unconsumed for the parent.
        final int newScrollY = Math.max(0, oldY + deltaY);
        final int unconsumedY = deltaY - (newScrollY - oldY);
        if (dispatchNestedScroll(0, newScrollY - oldY, 0, unconsumedY, offsetInWindow)) {
          lastMotionY -= offsetInWindow[1];
          trackedEvent.offsetLocation(0, offsetInWindow[1]);
          nestedYOffset += offsetInWindow[1];
        }
        handled = super.onTouchEvent(trackedEvent);
        break;

      // A second finger, a lift or a cancel ends the nested scroll, but the event still reaches
      // the WebView.
      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_CANCEL:
        stopNestedScroll();
        handled = super.onTouchEvent(trackedEvent);
        break;
    }
    trackedEvent.recycle();
    return handled;
  }

  @Override
  public void setNestedScrollingEnabled(boolean enabled) {
    childHelper.setNestedScrollingEnabled(enabled);
  }

  @Override
  public boolean startNestedScroll(int axes) {
    return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
  }

  @Override
  public void stopNestedScroll() {
    childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
  }
}
