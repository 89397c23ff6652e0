/*
 * Runnable that shows the track info dialog using only an AudioItem's title and description, after
 * removing the progress dialog and clearing the pending lookup. The artist, album, year and
 * shoutcast fields are blanked, and the scroll position is reset.
 */
package com.mivorio.dev137436.app215998;

final class TrackInfoWithoutDetails implements Runnable {
  final Radio10444 radio;
  final AudioItem item;

  TrackInfoWithoutDetails(Radio10444 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(Radio10444.DIALOG_GETTING_TRACK_INFO);
    radio.trackInfoTask = null;
    radio.pendingTrackItem = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum  = "";
    radio.trackInfoYear   = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(Radio10444.DIALOG_TRACK_INFO);
  }
}
