package com.mivorio.dev137436.app215998;

import android.widget.Toast;

final class TrackInfoUnavailable implements Runnable {
  final Radio10444 radio;

  TrackInfoUnavailable(Radio10444 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    // 3: track info loading dialog
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
