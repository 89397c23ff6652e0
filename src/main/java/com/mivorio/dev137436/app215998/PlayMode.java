package com.mivorio.dev137436.app215998;

/**
 * How a podcast episode is played by default; stored by name under DEFAULT_PLAY_MODE.
 */
public enum PlayMode {
  STREAM,
  DOWNLOAD
}
