package com.garveTo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving Playlist
 * instances in a background thread.
 */
public class PlaylistManager extends IntentService {

	// Action types supported by this service.
	private static final String ACTION_LOAD_PLAYLIST = "com.musikTikTokSample.Audioplayer_1582514051_41f4d92766.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.musikTikTokSample.Audioplayer_1582514051_41f4d92766.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = "com.musikTikTokSample.Audioplayer_1582514051_41f4d92766.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL_ACTIVITY = "com.musikTikTokSample.Audioplayer_1582514051_41f4d92766.PlaylistManager.action.CANCEL";

	// Broadcast handles for local broadcast manager.
	public static final String BROADCAST_PLAYLIST_LOADED = "com.musikTikTokSample.Audioplayer_1582514051_41f4d92766.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.musikTikTokSample.Audioplayer_1582514051_41f4d92766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.musikTikTokSample.Audioplayer_1582514051_41f4d92766.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.musikTikTokSample.Audioplayer_1582514051_41f4d92766.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.musikTikTokSample.Audioplayer_1582514051_41f4d92766.PlaylistManager.broadcast.ERROR";

	// Extra properties supported in intents for this service.
	public static final String EXTRA_FILENAME = "com.musikTikTokSample.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.musikTikTokSample.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.musikTikTokSample.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.musikTikTokSample.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.musikTikTokSample.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.musikTikTokSample.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.musikTikTokSample.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.musikTikTokSample.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.musikTikTokSample.PlaylistManager.extra.STATUS";

	/**
	 * Set in onCreate. Every broadcast goes through it, so none can be sent before onCreate has
	 * run.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The current playlist being managed.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Shared by every instance and caller. It is replaced only after a successful load or
	 * expansion, and expand and save requests read it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		PlaylistManager.currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return PlaylistManager.currentPlaylist;
	}

	/**
	 * Volatile because cancel requests are handled on the main thread in onStartCommand while
	 * onHandleIntent runs on the worker thread. The worker must see the flag and the current
	 * loader or expander.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1582514051_41f4d92766_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Clean up any loaders, etc.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isLoading() || this.loader.isSaving()) {
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// If the expansion or loading or saving should stop, stop it now.
			if (ACTION_CANCEL_ACTIVITY.equals(action)) {
				// Cancel any loads or expansions.
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}

				// Stop this service immediately.
				stopSelf();
			}
		}

		// The cancel intent is still queued. onHandleIntent matches no branch for it and ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default age limit is one day. A value of 0 or less turns the staleness check
				// off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails at once with ERROR_LOADING. The error broadcast
				// has no filename extra when it was null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				// Load the playlist.
				Playlist playlist = loadPlaylist(filename, maxAge);
	
				// Cancellation wins over any result. It is checked after loading because the
				// cancel can arrive from the main thread while loadPlaylist runs.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					// A null result means stale, not found, failed or cancelled inside the loader.
					// The status sent in EXTRA_STATUS tells which.
					if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so that receivers calling getCurrentPlaylist get
							// the new playlist.
							setCurrentPlaylist(playlist);
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, this.status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the current playlist, so a load must have succeeded first.
				final Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
	
				final String sourcePlaylistId = sourcePlaylist.id;
	
				Playlist playlist = null;
	
				// Fetch the extra data needed for each track type.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveIt = !("").equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
	
				if (this.cancelled) {
					// Was cancelled before doing anything.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(
								sourcePlaylist.id, sourcePlaylist.title);
						if (this.expander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							// The expander starts from the source playlist's own arrays. The
							// resource arrays are handed to expand.
							this.expander.files = sourcePlaylist.files;
							this.expander.descriptions = sourcePlaylist.descriptions;
							this.expander.titles = sourcePlaylist.titles;
							this.expander.trackTypes = sourcePlaylist.trackTypes;
							playlist = this.expander.expand(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}
	
				// A cancel during expand takes precedence over a built playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					// Expansion was cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, sourcePlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
	
					// AudioService is told about the expanded playlist, which becomes current below.
					AudioService.onPlaylistExpanded(playlist);
					// Use this playlist now.
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
	
					// Save the expanded playlist if required.
					if (saveIt) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, sourcePlaylistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. A null playlist or a null or empty filename
				// ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Loads a playlist from the given file. Returns null if loading was
	 * cancelled or failed, or if the playlist is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;
		if (loader != null) {
			try {
				// Load the file.
				long timeOfLoading = System.currentTimeMillis();
				// When the loader reports failed instead of throwing, the status is ERROR_LOADING.
				// A cancel is reported by the caller.
				loader.load(this, filename);

				// Only use the result if loading was neither cancelled nor
				// failed and it is not stale.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Is it time to renew it?
					long age = timeOfLoading - loader.lastModified;
					// A maxAgeMillis of 0 or less disables the check. A negative age, from a
					// lastModified later than timeOfLoading, counts as stale. With the 86400000
					// default, a file modified 25 hours earlier has age 90000000 and is stale.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						// Playlist is stale.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
	
						setStatus(PlaylistStatus.FRESH);
	
						// Only a fresh playlist is reported to AudioService.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its clause must come
				// first. Swapping the clauses would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Log the exception.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves a playlist to a file.
	 *
	 * @param playlist is the playlist to save.
	 * @param filename is the name of the file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Stays false for a null playlist or a null or empty filename, which then reports
		// ERROR_SAVING with that filename.
		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Wrap the playlist in a loader for saving.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				success = true;
			} catch (IOException e) {
				// Log the exception.
				e.printStackTrace();
			}
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Sets the status of the service.
	 * @param status is the status to set.
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is persisted so that readStatus can report it to other components, including
		// after this service has stopped.
		this.status = status;
		storeStatus("STATUS", status);
	}

	/**
	 * Stores status value for this service in the given shared preferences key.
	 * @param key is the key to store the status value in.
	 * @param status is the status to set.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		// Must match the name readStatus derives from getActionPrefix() without its trailing dot.
		SharedPreferences shared = getSharedPreferences(
				"com.musikTikTokSample.Audioplayer_1582514051_41f4d92766.PlaylistManager",
				Context.MODE_PRIVATE);
		if (shared != null) {
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so a readStatus that follows
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was stored. The preferences name is getActionPrefix() without
	 * its trailing dot and must match storeStatus. Values written by storeStatus are enum names;
	 * any other string makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Read the status value from the save state for this service.
		SharedPreferences shared = activity
				.getSharedPreferences(getActionPrefix().substring(
						0,
						getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (shared != null) {
			if (shared.contains("STATUS")) {
				status = PlaylistStatus.valueOf(shared.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		// Return that status.
		return status;
	}

	/**
	 * Checks if the status of this service is PlaylistStatus.EXPANDING.
	 * @param activity is the activity from which this method was run.
	 * @return true if the status of the PlaylistManager is 
	 * PlaylistStatus.EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the status of this service is PlaylistStatus.LOADING or
	 * PlaylistStatus.EXPANDING.
	 * @param activity is the activity from which this method was run.
	 * @return true if the status of the PlaylistManager is
	 * PlaylistStatus.LOADING or PlaylistStatus.EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the status of this service is PlaylistStatus.SAVING or
	 * PlaylistStatus.EXPANDING.
	 * @param activity is the activity from which this method was run.
	 * @return true if the status of the PlaylistManager is
	 * PlaylistStatus.SAVING or PlaylistStatus.EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates an intent to start this service.
	 * 
	 * @param context is the application context to use.
	 * @param filename is the name of the playlist file to load.
	 * @return an intent for this service which should be started using
	 *         <code>Context#startService(Intent)</code>.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Max age 0 turns off the staleness check, so a load from this intent accepts a playlist
		// file of any age.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * @return the prefix for intent actions of this service.
	 */
	public static String getActionPrefix() {
		// readStatus strips the trailing dot to form the preferences name.
		return "com.musikTikTokSample.Audioplayer_1582514051_41f4d92766.PlaylistManager.";
	}

	/**
	 * Sends a successfully saved broadcast.
	 * @param filename is the name of the file that the playlist was saved to.
	 */
	private void sendSavedBroadcast(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Sends an error or cancellation broadcast.
	 * @param filename is the name of the file being operated on when the error
	 * occurred.
	 * @param playlistID is the identifier of the Playlist being operated on when
	 * the error occurred. This is used with expansion.
	 */
	private void sendErrorBroadcast(String filename, String playlistID) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status as of sending. Filename and playlist ID are added only when non-null.
		localIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(localIntent);
	}
}
