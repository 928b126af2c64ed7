package com.garveTo;

import android.widget.Toast;

final class Audioplayer_1582514051_41f4d92766$19 implements Runnable {
    final Audioplayer_1582514051_41f4d92766 audioplayer;
    
    Audioplayer_1582514051_41f4d92766$19(final Audioplayer_1582514051_41f4d92766 audioplayer) {
        this.audioplayer = audioplayer;
    }
    
    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the message is not
        // hidden behind it.
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
