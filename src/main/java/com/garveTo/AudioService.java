package com.garveTo;

/**
 * Keeps the playlist now in use, as the playlist managers report it.
 */
public final class AudioService {

	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}
}
