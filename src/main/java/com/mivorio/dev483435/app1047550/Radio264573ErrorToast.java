/*
 * Runnable that removes dialog 3 from the held Radio264573 and then shows a long toast with the
 * unable_to_get_track_info message, using that activity as the toast's context.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264573ErrorToast implements Runnable {
              final Radio264573 radio;
              
              Radio264573ErrorToast(final Radio264573 radio) {
                this.radio = radio;
              }
              
              /**
               * Closes the dialog before reporting failure.
               */
              @Override
              public final void run() {
                radio.removeDialog(3);
                // The literal 1 is Toast.LENGTH_LONG.
                Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
              }
            }
