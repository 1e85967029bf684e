/*
 * Runnable that shows track info for one audio item on a Radio264573 activity: run fills the
 * activity's track info fields from the item, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264573ShowTrackInfo implements Runnable {
          final Radio264573 radio;
          final AudioItem item;
          
          Radio264573ShowTrackInfo(final Radio264573 radio, final AudioItem a_item) {
            this.radio = radio;
            this.item = a_item;
          }
          
          /**
           * Fallback that shows only the item's title and description, with every other field
           * blank.
           */
          @Override
          public final void run() {
            radio.removeDialog(3);
            // radio2 is set back to the same radio before every write, so all writes and the final
            // showDialog go to one activity.
            Radio264573 radio2 = radio;
            radio2.trackInfoTitle = item.title;
            radio2 = radio;
            radio2.trackInfoArtist = "";
            radio2 = radio;
            radio2.trackInfoAlbum = "";
            radio2 = radio;
            radio2.trackInfoYear = "";
            radio2 = radio;
            radio2.trackInfoShoutcast = "";
            radio2 = radio;
            radio2.trackInfoDescription = item.description;
            radio2 = radio;
            // The flag and every field are written before showDialog(2) is called, which comes
            // last.
            radio2.showingTrackInfo = true;
            radio2 = radio;
            radio2.showDialog(2);
          }
        }
