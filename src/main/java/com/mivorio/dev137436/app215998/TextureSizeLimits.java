package com.mivorio.dev137436.app215998;

/**
 * The largest bitmap a hardware-accelerated canvas can draw, as read by MaxTextureSizeLinearLayout.
 */
public final class TextureSizeLimits {
  public static int width;
  public static int height;
}
