/*
 * Reads the device's maximum bitmap width and height from the canvas this layout draws on and
 * stores them in TextureSizeLimits' static fields.
 */
package com.mivorio.dev137436.app215998;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
  public MaxTextureSizeLinearLayout (Context context, AttributeSet attrs) {
    super (context, attrs);
    // A ViewGroup skips onDraw by default, so drawing must be enabled for the limits to be read at
    // all.
    setWillNotDraw (false);
  }

  public MaxTextureSizeLinearLayout (Context context, AttributeSet attrs, int defStyle) {
    super (context, attrs, defStyle);
    setWillNotDraw(false);
  }

  @Override
  public void onDraw (Canvas canvas) {
    super.onDraw (canvas);

    // The limits are only read from a hardware-accelerated canvas. Drawing is still turned off
    // afterwards, so they are read at most once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      if (canvas.isHardwareAccelerated()) {
        TextureSizeLimits.width = canvas.getMaximumBitmapWidth ();
        TextureSizeLimits.height = canvas.getMaximumBitmapHeight();
      }
    }

    // Turn off drawing operations so onDraw will not get called again
    setWillNotDraw (true);
  }
}
