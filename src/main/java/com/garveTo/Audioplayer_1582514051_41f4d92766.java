/*
 * Gathers a track's info for the player screen and shows it. The resolver's listener stores a
 * NO_NETWORK or NO_URL message and then passes the result to onTrackResolved. That either fills
 * the info fields with blanks at once, or hands the result to readTrackInfo with ShowTrackInfo as
 * the callback. Both paths take the title and URL from the AudioItem, set infoLoaded, remove
 * dialog 3 and show dialog 2. The info fields and errorMessage live on the screen instance: these
 * listeners write them, and describeTrack reads them.
 */
package com.garveTo;

import android.widget.Toast;

/**
 * The player screen under another name: its track-info listeners fill fields of their own, and
 * its track-info dialog shows the year.
 */
public class Audioplayer_1582514051_41f4d92766 extends AudioPlayerActivity {

    /**
     * Set by ResolverListener.onStatus and read by the next describeTrack, which clears it, so a
     * message is shown only once.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoUrl;
    /**
     * Both ShowTrackInfo and ShowTrackWithoutInfo set this to true after filling the fields;
     * nothing here sets it back to false.
     */
    boolean infoLoaded;

    @Override
    Runnable newTrackInfoTimeout() {
        return new TrackInfoTimeout(this);
    }

    @Override
    AudioItemResolver.Listener newResolverListener(AudioItem item) {
        return new ResolverListener(this, item);
    }

    /**
     * A null result means the resolver gave up after reporting why through onStatus, so only the
     * item's name and URL are shown.
     */
    static void onTrackResolved(Audioplayer_1582514051_41f4d92766 audioplayer, AudioItem item, ResolvedItem result) {
        if (result == null) {
            new ShowTrackWithoutInfo(audioplayer, item).run();
        } else {
            audioplayer.readTrackInfo(result, new ShowTrackInfo(audioplayer, item));
        }
    }

    @Override
    String describeTrack() {
        // infoComment is left out, and a field that was never filled is joined as "null". For
        // example, title A, artist B, album C, year Y and URL u give "A\nB\nC\nY\nu".
        String text = infoTitle + "\n" + infoArtist + "\n" + infoAlbum + "\n" + infoYear + "\n" + infoUrl;
        if (errorMessage != null) {
            // With errorMessage "No network", the example becomes "No network\n\nA\nB\nC\nY\nu".
            text = errorMessage + "\n\n" + text;
            errorMessage = null;
        }
        return text;
    }

    static final class ResolverListener implements AudioItemResolver.Listener {
        final Audioplayer_1582514051_41f4d92766 audioplayer;
        final AudioItem item;

        ResolverListener(final Audioplayer_1582514051_41f4d92766 audioplayer, final AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        /**
         * AudioItemResolver.resolve calls this after any onStatus, and response is null when the
         * track could not be resolved.
         */
        @Override
        public final void onResolved(final ResolvedItem response) {
            Audioplayer_1582514051_41f4d92766.onTrackResolved(this.audioplayer, this.item, response);
        }

        @Override
        public final void onStatus(final String message, final int code) {
            // Only NO_NETWORK and NO_URL store the message. Any other code is ignored, and
            // errorMessage keeps its earlier value.
            if (code == AudioItemResolver.NO_NETWORK || code == AudioItemResolver.NO_URL) {
                this.audioplayer.errorMessage = message;
            }
        }
    }

    static final class ShowTrackInfo implements TrackInfoListener {
        final Audioplayer_1582514051_41f4d92766 audioplayer;
        final AudioItem item;

        ShowTrackInfo(final Audioplayer_1582514051_41f4d92766 audioplayer, final AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            this.audioplayer.removeDialog(3);
            Audioplayer_1582514051_41f4d92766.cancelTrackInfoTimeout(this.audioplayer);
            this.audioplayer.infoTitle = this.item.name;
            // A null trackInfo leaves artist, album and year empty, the same as
            // ShowTrackWithoutInfo.
            if (trackInfo != null) {
                this.audioplayer.infoArtist = trackInfo.artist;
                this.audioplayer.infoAlbum = trackInfo.album;
                this.audioplayer.infoYear = trackInfo.year;
            }
            else {
                this.audioplayer.infoArtist = "";
                this.audioplayer.infoAlbum = "";
                this.audioplayer.infoYear = "";
            }
            this.audioplayer.infoComment = "";
            this.audioplayer.infoUrl = this.item.url;
            Audioplayer_1582514051_41f4d92766.updateTrackInfoText(this.audioplayer);
            this.audioplayer.infoLoaded = true;
            Audioplayer_1582514051_41f4d92766.releaseRetriever(this.audioplayer);
            this.audioplayer.showDialog(2);
        }
    }

    static final class ShowTrackWithoutInfo implements Runnable {
        final Audioplayer_1582514051_41f4d92766 audioplayer;
        final AudioItem item;

        ShowTrackWithoutInfo(final Audioplayer_1582514051_41f4d92766 audioplayer, final AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void run() {
            this.audioplayer.removeDialog(3);
            Audioplayer_1582514051_41f4d92766.cancelTrackInfoTimeout(this.audioplayer);
            Audioplayer_1582514051_41f4d92766.releaseRetriever(this.audioplayer);
            this.audioplayer.infoTitle = this.item.name;
            this.audioplayer.infoArtist = "";
            this.audioplayer.infoAlbum = "";
            this.audioplayer.infoYear = "";
            this.audioplayer.infoComment = "";
            this.audioplayer.infoUrl = this.item.url;
            Audioplayer_1582514051_41f4d92766.updateTrackInfoText(this.audioplayer);
            this.audioplayer.infoLoaded = true;
            this.audioplayer.showDialog(2);
        }
    }

    /**
     * Built by newTrackInfoTimeout. Unlike the two info paths, it neither sets infoLoaded nor
     * shows dialog 2, so the info fields keep their earlier values.
     */
    static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_1582514051_41f4d92766 audioplayer;

        TrackInfoTimeout(final Audioplayer_1582514051_41f4d92766 audioplayer) {
            this.audioplayer = audioplayer;
        }

        @Override
        public final void run() {
            this.audioplayer.removeDialog(3);
            // Dialog 3 is removed first so the message is not hidden behind it.
            Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
