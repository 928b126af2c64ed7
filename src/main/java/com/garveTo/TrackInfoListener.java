package com.garveTo;

public interface TrackInfoListener {

    /**
     * @param trackInfo the tags of the track, or null when they can't be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
