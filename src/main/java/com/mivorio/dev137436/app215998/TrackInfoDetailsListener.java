/*
 * Receives the loaded details for an AudioItem and fills the track info fields of the host
 * Radio10444. It then swaps the progress dialog for the track info dialog, with the scroll
 * position reset.
 */
package com.mivorio.dev137436.app215998;

final class TrackInfoDetailsListener implements LoadCallback {
  final Radio10444 radio;
  final AudioItem item;

  TrackInfoDetailsListener(Radio10444 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackDetails details) {
    radio.removeDialog(Radio10444.DIALOG_GETTING_TRACK_INFO);
    radio.trackInfoTask = null;
    radio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with the artist, album and year left blank.
    if (details != null) {
      radio.trackInfoArtist = details.artist;
      radio.trackInfoAlbum  = details.album;
      radio.trackInfoYear   = details.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum  = "";
      radio.trackInfoYear   = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.pendingTrackItem = null;
    radio.showDialog(Radio10444.DIALOG_TRACK_INFO);
  }
}
