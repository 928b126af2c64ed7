package com.garveTo;

/**
 * Listener for resolving one AudioItem. The result is handed to the activity together with the
 * item it was started for.
 */
final class AudioPlayerActivity$16 implements AudioItemResolver.Listener {

    final AudioPlayerActivity activity;
    final AudioItem val$item;

    AudioPlayerActivity$16(AudioPlayerActivity audioPlayerActivity, AudioItem audioItem) {
        this.activity = audioPlayerActivity;
        this.val$item = audioItem;
    }

    @Override
    public final void onResolved(ResolvedItem result) {
        AudioPlayerActivity.access$2900(this.activity, this.val$item, result);
    }

    @Override
    public final void onStatus(String str, int i) {
        // Only codes -3 and -1 keep the message, in pendingMessage. All other codes are ignored.
        switch (i) {
            case -3:
            case -1:
                this.activity.pendingMessage = str;
                return;
            default:
                return;
        }
    }
}
