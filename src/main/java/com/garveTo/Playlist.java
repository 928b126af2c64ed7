package com.garveTo;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist: its id and title, its tracks as the parallel arrays files, titles, descriptions and
 * trackTypes, and its settings. A PlaylistLoader reads and writes it as one JSON object in a file
 * of the app's private files, and a PlaylistExpander makes a longer one.
 */
public class Playlist {

	public final String id;
	public final String title;
	public String[] files = new String[0];
	public String[] titles = new String[0];
	public String[] descriptions = new String[0];
	public String[] trackTypes = new String[0];
	public String description;
	public String artwork;
	public String author;
	public String genre;
	public String csvFilename;
	public boolean lyricsIdFillPlaceholders;
	public boolean lyricsCycle;
	public String lyricsIdDefault;

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	private Playlist(Playlist source) {
		this(source.id, source.title);
		files = source.files;
		titles = source.titles;
		descriptions = source.descriptions;
		trackTypes = source.trackTypes;
		description = source.description;
		artwork = source.artwork;
		author = source.author;
		genre = source.genre;
		csvFilename = source.csvFilename;
		lyricsIdFillPlaceholders = source.lyricsIdFillPlaceholders;
		lyricsCycle = source.lyricsCycle;
		lyricsIdDefault = source.lyricsIdDefault;
	}

	private JSONObject toJson() throws JSONException {
		// A null setting is left out, and reads back as null.
		return new JSONObject()
				.put("id", id)
				.put("title", title)
				.put("files", new JSONArray(Arrays.asList(files)))
				.put("titles", new JSONArray(Arrays.asList(titles)))
				.put("descriptions", new JSONArray(Arrays.asList(descriptions)))
				.put("trackTypes", new JSONArray(Arrays.asList(trackTypes)))
				.put("description", description)
				.put("artwork", artwork)
				.put("author", author)
				.put("genre", genre)
				.put("csvFilename", csvFilename)
				.put("lyricsIdFillPlaceholders", lyricsIdFillPlaceholders)
				.put("lyricsCycle", lyricsCycle)
				.put("lyricsIdDefault", lyricsIdDefault);
	}

	/**
	 * Throws JSONException for an object that is no playlist: one without id, title or tracks.
	 */
	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist(json.getString("id"), json.getString("title"));
		playlist.files = strings(json.getJSONArray("files"));
		playlist.titles = strings(json.getJSONArray("titles"));
		playlist.descriptions = strings(json.getJSONArray("descriptions"));
		playlist.trackTypes = strings(json.getJSONArray("trackTypes"));
		playlist.description = json.optString("description", null);
		playlist.artwork = json.optString("artwork", null);
		playlist.author = json.optString("author", null);
		playlist.genre = json.optString("genre", null);
		playlist.csvFilename = json.optString("csvFilename", null);
		playlist.lyricsIdFillPlaceholders = json.optBoolean("lyricsIdFillPlaceholders");
		playlist.lyricsCycle = json.optBoolean("lyricsCycle");
		playlist.lyricsIdDefault = json.optString("lyricsIdDefault", null);
		return playlist;
	}

	private static String[] strings(JSONArray array) throws JSONException {
		String[] strings = new String[array.length()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = array.getString(i);
		}
		return strings;
	}

	/**
	 * Loads a playlist from, or saves one to, a file of the app's private files. The managers
	 * cancel it from the main thread by setting its state to CANCELLED.
	 */
	public static class PlaylistLoader {

		public enum State {
			PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		public volatile State state = State.PENDING;
		/**
		 * The time the loaded file was last modified.
		 */
		public long lastModified;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * A missing file throws FileNotFoundException and an unreadable one IOException. Content
		 * that is no playlist leaves the loader failed. A loader found cancelled stops and stays
		 * cancelled.
		 */
		public void load(Context context, String name) throws IOException {
			if (state == State.CANCELLED) {
				return;
			}
			state = State.LOADING;
			File file = context.getFileStreamPath(name);
			try (InputStream in = new FileInputStream(file)) {
				String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				if (state == State.CANCELLED) {
					return;
				}
				playlist = fromJson(new JSONObject(text));
				lastModified = file.lastModified();
				state = State.DONE;
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				if (state == State.LOADING) {
					state = State.FAILED;
				}
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String name) throws IOException {
			state = State.SAVING;
			try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
				out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
				state = State.DONE;
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				if (state == State.SAVING) {
					state = State.FAILED;
				}
			}
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.LOADING || state == State.SAVING;
		}

		public boolean isLoading() {
			return state == State.LOADING;
		}

		public boolean isSaving() {
			return state == State.SAVING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}
	}

	/**
	 * Makes a longer playlist: its own tracks and settings, as the managers set them from the
	 * source playlist, followed by the tracks given to expand. A cancel stops it between tracks.
	 */
	public static class PlaylistExpander extends Playlist {

		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean expanded;

		public PlaylistExpander(String id, String title) {
			super(id, title);
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			running = true;
			List<String> allFiles = new ArrayList<>(Arrays.asList(this.files));
			List<String> allTitles = new ArrayList<>(Arrays.asList(this.titles));
			List<String> allDescriptions = new ArrayList<>(Arrays.asList(this.descriptions));
			List<String> allTrackTypes = new ArrayList<>(Arrays.asList(this.trackTypes));
			for (int i = 0; i < files.length && !cancelled; i++) {
				allFiles.add(files[i]);
				allTitles.add(titles[i]);
				allDescriptions.add(descriptions[i]);
				allTrackTypes.add(trackTypes[i]);
			}
			this.files = allFiles.toArray(new String[0]);
			this.titles = allTitles.toArray(new String[0]);
			this.descriptions = allDescriptions.toArray(new String[0]);
			this.trackTypes = allTrackTypes.toArray(new String[0]);
			running = false;
			expanded = true;
			return this;
		}

		public Playlist build() {
			return new Playlist(this);
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !running && !expanded && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}
	}
}
