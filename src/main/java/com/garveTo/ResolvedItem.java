package com.garveTo;

/**
 * Where the audio of an AudioItem can be read: the path of its cached file, or its URL.
 */
public class ResolvedItem {

    public final String source;
    public final boolean cached;

    public ResolvedItem(String source, boolean cached) {
        this.source = source;
        this.cached = cached;
    }
}
