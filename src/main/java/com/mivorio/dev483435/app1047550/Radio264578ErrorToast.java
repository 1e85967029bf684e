/*
 * Runnable that removes the radio's dialog 3, then shows the unable_to_get_track_info string as a
 * toast.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264578ErrorToast implements Runnable {
  final Radio264578 radio;

  Radio264578ErrorToast(Radio264578 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
