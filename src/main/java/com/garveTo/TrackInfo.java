package com.garveTo;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * The tags of a track. A tag the audio lacks is "".
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String genre;
    public final String year;

    TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }

    /**
     * Reads the tags of the resolved audio; slow, so not on the main thread.
     *
     * @return null when the audio can't be read
     */
    static TrackInfo read(MediaMetadataRetriever retriever, ResolvedItem item) {
        try {
            if (item.cached) {
                retriever.setDataSource(item.source);
            } else {
                retriever.setDataSource(item.source, new HashMap<String, String>());
            }
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
