/*
 * Shows the current playlist as a three-column grid and works with two services. PlaylistManager
 * is started to load the playlist file, and to build the playlist from the app's arrays when
 * loading fails. AudioCacheService is bound so that a tap can ask it to download a track's URL.
 * Playlist results come back as local broadcasts that refill the adapter. A long-press shows a
 * progress dialog and posts a time-out, resolves the item to a cached file or its URL, reads its
 * tags on a background thread, and replaces the progress dialog with an info dialog.
 */
package com.garveTo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The player screen: the tracks of the current playlist in a grid. A tap downloads a track into
 * the audio cache; a long-press shows its info.
 */
public class AudioPlayerActivity extends Activity {

    /**
     * These are names within the app's private files: the playlist that PlaylistManager loads, and
     * the cache file that the bound service is pointed at and that track info is resolved against.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache.json";
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000L;

    /**
     * ShowTrackInfo or ShowTrackWithoutInfo fills these just before dialog 2 is shown. The
     * resolver's onStatus leaves pendingMessage, and describeTrack consumes it.
     */
    String pendingMessage;
    String trackName;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackExtra;
    String trackUrl;
    boolean ready;

    /**
     * A main-looper handler that carries the time-out and hands tag results back from the
     * background thread; onDestroy clears everything posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private final CacheServiceConnection cacheServiceConnection = new CacheServiceConnection();
    /**
     * Null until the bind connects and again after it drops, so a tap before then downloads
     * nothing.
     */
    AudioCacheService cacheService;
    /**
     * Only the latest long-press's runnable is kept, so that exact runnable can be removed once
     * its info arrives.
     */
    private Runnable trackInfoTimeout;
    /**
     * The retriever of the latest read, kept so that releaseRetriever can free it after the result
     * or on destroy.
     */
    private MediaMetadataRetriever retriever;
    private String trackInfoText = "";
    /**
     * Kept because showDialog reuses dialog 2 after it is first created, so later messages have to
     * be set on this instance.
     */
    private AlertDialog trackInfoDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DetachingRecyclerView trackGrid = new DetachingRecyclerView(this);
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, 3));
        trackGrid.setAdapter(adapter);
        setContentView(trackGrid);

        // The receiver is registered before the load is started, so the load's result broadcast
        // has a receiver waiting.
        IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and the bind made in onCreate. Clearing the handler drops a
        // time-out or tag result that is still queued.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheServiceConnection);
        handler.removeCallbacksAndMessages(null);
        releaseRetriever(this);
        super.onDestroy();
    }

    /**
     * With no playlist file, the playlist is built from the app's arrays and saved, so the next
     * start loads it.
     */
    private void expandPlaylist() {
        PlaylistManager.setCurrentPlaylist(new Playlist("default", getString(R.string.app_name)));
        // The four extras carry string-array resource ids rather than the arrays themselves; the
        // file name and save flag go with them.
        Intent intent = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * Shows dialog 3 while the track's info is got, and gives up after the time-out.
     */
    final void showTrackInfo(AudioItem item) {
        // The time-out has to be posted before resolve, because resolve calls the listener at once
        // and a null result cancels the time-out straight away; posted later, it would still fire.
        showDialog(3);
        trackInfoTimeout = newTrackInfoTimeout();
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        AudioItemResolver.resolve(this, CACHE_FILE, item, newResolverListener(item));
    }

    Runnable newTrackInfoTimeout() {
        return new TrackInfoTimeout(this);
    }

    AudioItemResolver.Listener newResolverListener(AudioItem item) {
        return new ResolverListener(this, item);
    }

    /**
     * A null result means resolve has already reported why through onStatus, so the dialog shows
     * only the name and URL; otherwise the tags are read from the resolved file or URL.
     */
    static void onTrackResolved(AudioPlayerActivity activity, AudioItem item, ResolvedItem result) {
        if (result == null) {
            new ShowTrackWithoutInfo(activity, item).run();
        } else {
            activity.readTrackInfo(result, new ShowTrackInfo(activity, item));
        }
    }

    /**
     * Reads the tags of the resolved audio off the main thread and hands them to the listener on
     * it.
     */
    final void readTrackInfo(final ResolvedItem result, final TrackInfoListener listener) {
        // Each read gets a new retriever; the field keeps only the latest one.
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        this.retriever = retriever;
        // TrackInfo.read runs on AsyncTask's shared executor, and the listener is posted back to
        // the main thread so that it can work with the dialogs.
        AsyncTask.execute(() -> {
            final TrackInfo trackInfo = TrackInfo.read(retriever, result);
            handler.post(() -> listener.onTrackInfo(trackInfo));
        });
    }

    static void cancelTrackInfoTimeout(AudioPlayerActivity activity) {
        activity.handler.removeCallbacks(activity.trackInfoTimeout);
    }

    /**
     * The null check and the reset let this run after a result and again in onDestroy without
     * releasing twice.
     */
    static void releaseRetriever(AudioPlayerActivity activity) {
        if (activity.retriever != null) {
            try {
                activity.retriever.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
            activity.retriever = null;
        }
    }

    /**
     * An existing dialog 2 keeps the message it was created with, so it is updated here; a dialog
     * not yet created takes trackInfoText in onCreateDialog.
     */
    static void updateTrackInfoText(AudioPlayerActivity activity) {
        activity.trackInfoText = activity.describeTrack();
        if (activity.trackInfoDialog != null) {
            activity.trackInfoDialog.setMessage(activity.trackInfoText);
        }
    }

    /**
     * The text of dialog 2: the message the resolver left, if any, then the track's fields.
     */
    String describeTrack() {
        // For name "Song", blank artist, album and genre, and URL "u", the text is
        // "Song\n\n\n\nu"; with a pending message "m" it becomes "m\n\nSong\n\n\n\nu". The message
        // is then cleared so the next track does not show it.
        String text = trackName + "\n" + trackArtist + "\n" + trackAlbum + "\n" + trackGenre + "\n" + trackUrl;
        if (pendingMessage != null) {
            text = pendingMessage + "\n\n" + text;
            pendingMessage = null;
        }
        return text;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Runs only when showDialog has no dialog for the id yet. Dialog 3 is removed when its
        // wait ends, so the next long-press builds it anew.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        if (id == 2) {
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return trackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    final class PlaylistReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED and EXPANDED both mean the current playlist is ready. NOT_LOADED, or any of
            // these broadcasts whose status extra is ERROR_LOADING, makes the screen build the
            // playlist instead; other errors change nothing.
            if (PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                adapter.playlist = PlaylistManager.getCurrentPlaylist();
                adapter.notifyDataSetChanged();
            } else if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)
                    || PlaylistStatus.ERROR_LOADING.name().equals(intent.getStringExtra(PlaylistManager.EXTRA_STATUS))) {
                expandPlaylist();
            }
        }
    }

    final class CacheServiceConnection implements ServiceConnection {

        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast takes the binder as a ServiceBinder of AudioCacheService, whose getService
            // gives the instance; selectFile then points it at this screen's cache file.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.selectFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    }

    /**
     * One plain text cell a track.
     */
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        Playlist playlist;

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView cell = new TextView(parent.getContext());
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cell.setPadding(16, 32, 16, 32);
            return new TrackHolder(cell);
        }

        /**
         * titles is read at the same positions as files, which sets the count, so it must be at
         * least as long.
         */
        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            ((TextView) holder.itemView).setText(playlist.titles[position]);
        }

        @Override
        public int getItemCount() {
            return playlist != null ? playlist.files.length : 0;
        }
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TrackHolder(View cell) {
            super(cell);
            cell.setOnClickListener(this);
            cell.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Ignored until the service is bound; what gets downloaded is the tapped cell's URL.
            if (cacheService != null) {
                cacheService.download(adapter.playlist.files[getAdapterPosition()]);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            int position = getAdapterPosition();
            showTrackInfo(new AudioItem(adapter.playlist.titles[position], adapter.playlist.files[position]));
            // Returning true consumes the long-press, so no click and download follow it.
            return true;
        }
    }

    /**
     * Listener for resolving one AudioItem. The result is handed to the activity together with the
     * item it was started for.
     */
    static final class ResolverListener implements AudioItemResolver.Listener {

        final AudioPlayerActivity activity;
        final AudioItem item;

        ResolverListener(AudioPlayerActivity audioPlayerActivity, AudioItem audioItem) {
            this.activity = audioPlayerActivity;
            this.item = audioItem;
        }

        @Override
        public final void onResolved(ResolvedItem result) {
            AudioPlayerActivity.onTrackResolved(this.activity, this.item, result);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only NO_NETWORK and NO_URL keep the message, in pendingMessage. All other codes are
            // ignored.
            switch (code) {
                case AudioItemResolver.NO_NETWORK:
                case AudioItemResolver.NO_URL:
                    this.activity.pendingMessage = message;
                    return;
                default:
                    return;
            }
        }
    }

    static final class ShowTrackInfo implements TrackInfoListener {

        final AudioPlayerActivity activity;
        final AudioItem item;

        ShowTrackInfo(AudioPlayerActivity audioPlayerActivity, AudioItem audioItem) {
            this.activity = audioPlayerActivity;
            this.item = audioItem;
        }

        /**
         * Fills the activity's track fields from the item and its TrackInfo, then marks it ready and
         * shows dialog 2.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Removing dialog 3 dismisses and discards it. Cancelling the time-out keeps its toast
            // from appearing after the info has been shown.
            this.activity.removeDialog(3);
            AudioPlayerActivity.cancelTrackInfoTimeout(this.activity);
            this.activity.trackName = this.item.name;
            // A null TrackInfo blanks artist, album and genre so no values remain from a previous
            // track.
            if (trackInfo != null) {
                this.activity.trackArtist = trackInfo.artist;
                this.activity.trackAlbum = trackInfo.album;
                this.activity.trackGenre = trackInfo.genre;
            } else {
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackGenre = "";
            }
            this.activity.trackExtra = "";
            this.activity.trackUrl = this.item.url;
            AudioPlayerActivity.updateTrackInfoText(this.activity);
            this.activity.ready = true;
            // Frees the latest retriever, which has finished its read, before dialog 2 appears.
            AudioPlayerActivity.releaseRetriever(this.activity);
            this.activity.showDialog(2);
        }
    }

    static final class ShowTrackWithoutInfo implements Runnable {

        final AudioPlayerActivity activity;
        final AudioItem item;

        ShowTrackWithoutInfo(AudioPlayerActivity audioPlayerActivity, AudioItem audioItem) {
            this.activity = audioPlayerActivity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Takes the same steps as ShowTrackInfo with blank tags. No read was started for this
            // item, so the retriever released here is one left from an earlier long-press, if any.
            this.activity.removeDialog(3);
            AudioPlayerActivity.cancelTrackInfoTimeout(this.activity);
            AudioPlayerActivity.releaseRetriever(this.activity);
            this.activity.trackName = this.item.name;
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
            this.activity.trackExtra = "";
            this.activity.trackUrl = this.item.url;
            AudioPlayerActivity.updateTrackInfoText(this.activity);
            this.activity.ready = true;
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoTimeout implements Runnable {

        final AudioPlayerActivity activity;

        TrackInfoTimeout(AudioPlayerActivity audioPlayerActivity) {
            this.activity = audioPlayerActivity;
        }

        @Override
        public final void run() {
            // The read is not stopped here, so a result that comes later still fills the fields
            // and shows dialog 2.
            this.activity.removeDialog(3);
            // Dialog 3 is removed before the toast.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
