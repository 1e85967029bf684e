package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of track info.
 */
final class Radio264578$18 implements Runnable {
  final Radio264578 this$0;

  Radio264578$18(Radio264578 radio)
  {
    this$0 = radio;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
