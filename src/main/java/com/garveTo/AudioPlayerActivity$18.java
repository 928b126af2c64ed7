package com.garveTo;

final class AudioPlayerActivity$18 implements Runnable {

    final AudioPlayerActivity activity;
    final AudioItem val$item;

    AudioPlayerActivity$18(AudioPlayerActivity audioPlayerActivity, AudioItem audioItem) {
        this.activity = audioPlayerActivity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        AudioPlayerActivity.access$4500(this.activity);
        AudioPlayerActivity.access$4700(this.activity);
        this.activity.trackName = this.val$item.name;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackExtra = "";
        this.activity.trackUrl = this.val$item.url;
        AudioPlayerActivity.access$4300(this.activity);
        this.activity.ready = true;
        this.activity.showDialog(2);
    }
}
