package com.garveTo;

final class AudioPlayerActivity$17 implements TrackInfoListener {

    final AudioPlayerActivity activity;
    final AudioItem val$item;

    AudioPlayerActivity$17(AudioPlayerActivity audioPlayerActivity, AudioItem audioItem) {
        this.activity = audioPlayerActivity;
        this.val$item = audioItem;
    }

    /**
     * Fills the activity's track fields from the item and its TrackInfo, then marks it ready and
     * shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        AudioPlayerActivity.access$4500(this.activity);
        this.activity.trackName = this.val$item.name;
        // A null TrackInfo blanks artist, album and genre so no values remain from a previous
        // track.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackExtra = "";
        this.activity.trackUrl = this.val$item.url;
        AudioPlayerActivity.access$4300(this.activity);
        this.activity.ready = true;
        AudioPlayerActivity.access$4700(this.activity);
        this.activity.showDialog(2);
    }
}
