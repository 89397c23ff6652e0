/*
 * Passes stream info for an AudioItem to Radio10444.showTrackInfo. On failure, codes -1 and -3
 * store the error text in lastBadHtml, and any other code is ignored.
 */
package com.mivorio.dev137436.app215998;

final class TrackInfoStreamListener implements PlaybackCallback.Listener {
  final Radio10444 radio;
  final AudioItem item;

  TrackInfoStreamListener(Radio10444 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    radio.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onFailure(String error, int code) {
    switch (code) {
    case -3:
    case -1:
      radio.lastBadHtml = error;
      break;
    }
  }
}
