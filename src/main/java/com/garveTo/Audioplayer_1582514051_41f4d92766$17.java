package com.garveTo;

final class Audioplayer_1582514051_41f4d92766$17 implements TrackInfoListener {
    final Audioplayer_1582514051_41f4d92766 audioplayer;
    final AudioItem item;
    
    Audioplayer_1582514051_41f4d92766$17(final Audioplayer_1582514051_41f4d92766 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new info fields.
        this.audioplayer.removeDialog(3);
        Audioplayer_1582514051_41f4d92766.access$4500(this.audioplayer);
        this.audioplayer.infoTitle = this.item.name;
        if (trackInfo != null) {
            this.audioplayer.infoArtist = trackInfo.artist;
            this.audioplayer.infoAlbum = trackInfo.album;
            this.audioplayer.infoYear = trackInfo.year;
        }
        else {
            // With no track info, the chained assignments leave artist, album and year all as
            // empty strings.
            this.audioplayer.infoYear = (this.audioplayer.infoAlbum = "");
            this.audioplayer.infoArtist = (this.audioplayer.infoYear = "");
        }
        // The comment is always cleared, even when track info is present.
        this.audioplayer.infoComment = "";
        this.audioplayer.infoPath = this.item.url;
        Audioplayer_1582514051_41f4d92766.access$4300(this.audioplayer);
        this.audioplayer.infoLoaded = true;
        Audioplayer_1582514051_41f4d92766.access$4700(this.audioplayer);
        this.audioplayer.showDialog(2);
    }
}
