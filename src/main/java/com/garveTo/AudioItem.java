package com.garveTo;

/**
 * A track of the playlist: its name, the playlist's title of it, and its URL, the playlist's file.
 */
public class AudioItem {

    public final String name;
    public final String url;

    public AudioItem(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
