package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264581$18 implements Runnable {
    final /* synthetic */ Radio264581 this$0;

    Radio264581$18(final Radio264581 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the failure toast appears.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
