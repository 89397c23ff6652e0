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
    // 3: track info loading dialog, 2: track info dialog
    radio.removeDialog(3);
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
    radio.showDialog(2);
  }
}
