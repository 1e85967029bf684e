/*
 * Runnable that removes dialog 3 on Radio264576 and shows the unable_to_get_track_info toast; the
 * duration argument 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264576ErrorToast implements Runnable {
   final Radio264576 radio;

   Radio264576ErrorToast(Radio264576 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }
}
