/*
 * Runnable that closes the track info progress dialog on the given Radio10444 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev137436.app215998;

import android.widget.Toast;

final class TrackInfoUnavailable implements Runnable {
  final Radio10444 radio;

  TrackInfoUnavailable(Radio10444 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(Radio10444.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
