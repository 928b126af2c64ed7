package com.garveTo;

/**
 * The player screen under another name: its track-info listeners fill fields of their own, and
 * its track-info dialog shows the year.
 */
public class Audioplayer_1582514051_41f4d92766 extends AudioPlayerActivity {

    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean infoLoaded;

    @Override
    Runnable newTrackInfoTimeout() {
        return new Audioplayer_1582514051_41f4d92766$19(this);
    }

    @Override
    AudioItemResolver.Listener newResolverListener(AudioItem item) {
        return new Audioplayer_1582514051_41f4d92766$16(this, item);
    }

    static void access$2900(Audioplayer_1582514051_41f4d92766 audioplayer, AudioItem item, ResolvedItem result) {
        if (result == null) {
            new Audioplayer_1582514051_41f4d92766$18(audioplayer, item).run();
        } else {
            audioplayer.readTrackInfo(result, new Audioplayer_1582514051_41f4d92766$17(audioplayer, item));
        }
    }

    @Override
    String describeTrack() {
        String text = infoTitle + "\n" + infoArtist + "\n" + infoAlbum + "\n" + infoYear + "\n" + infoPath;
        if (errorMessage != null) {
            text = errorMessage + "\n\n" + text;
            errorMessage = null;
        }
        return text;
    }
}
