package com.garveTo;

import android.widget.Toast;

final class AudioPlayerActivity$19 implements Runnable {

    final AudioPlayerActivity activity;

    AudioPlayerActivity$19(AudioPlayerActivity audioPlayerActivity) {
        this.activity = audioPlayerActivity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
