package com.garveTo;

final class Audioplayer_1582514051_41f4d92766$18 implements Runnable {
    final Audioplayer_1582514051_41f4d92766 audioplayer;
    final AudioItem item;
    
    Audioplayer_1582514051_41f4d92766$18(final Audioplayer_1582514051_41f4d92766 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Audioplayer_1582514051_41f4d92766.access$4500(this.audioplayer);
        Audioplayer_1582514051_41f4d92766.access$4700(this.audioplayer);
        this.audioplayer.infoTitle = this.item.name;
        this.audioplayer.infoArtist = "";
        this.audioplayer.infoAlbum = "";
        this.audioplayer.infoYear = "";
        this.audioplayer.infoComment = "";
        this.audioplayer.infoPath = this.item.url;
        Audioplayer_1582514051_41f4d92766.access$4300(this.audioplayer);
        // infoLoaded is set only after every field is filled, just before dialog 2 is shown.
        this.audioplayer.infoLoaded = true;
        this.audioplayer.showDialog(2);
    }
}
