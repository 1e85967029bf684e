/*
 * Runnable that removes dialog 3 on a Radio264562 and shows a long toast reporting that track info
 * could not be obtained.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264562ErrorToast implements Runnable {
    final Radio264562 radio;

    Radio264562ErrorToast(Radio264562 radio)
    {
      this.radio = radio;
    }
    
    @Override
    public final void run()
    {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }    
  }
