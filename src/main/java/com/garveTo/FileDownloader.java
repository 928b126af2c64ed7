/*
 * Downloads one file per queued intent on the IntentService worker thread, and broadcasts its
 * state through LocalBroadcastManager: DOWNLOADING, then PROGRESS, then DOWNLOADED, ERROR or
 * CANCELLED, each carrying the request's extras. onStartCommand runs on the main thread and checks
 * CANCEL intents against the URI and timestamp of the running request, which onHandleIntent stores
 * in volatile fields. A matching cancel sets the service flag and the current
 * DownloadProgressListener's flag, and onProgress hands that flag back to DownloadUtils.download.
 * A Wi-Fi lock is held only while the transfer runs.
 */
package com.garveTo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads a file on its handler thread and reports
 * the download state and progress through local broadcasts.
 */
public class FileDownloader extends IntentService {

    LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in
     * onStartCommand, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for each download; onStartCommand and onDestroy reach through it to flag the
     * transfer in progress.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service flags the running download as cancelled, so onProgress reports a
        // cancel to DownloadUtils.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.garveTo.FileDownloader.action.CANCEL")) {
                    final String fromUri = intent.getStringExtra("com.garveTo.extra.FROM_URI");
                    final long timestamp = intent.getLongExtra("com.garveTo.extra.TIMESTAMP", 0L);
                    // A zero timestamp on either side matches anything; otherwise only a cancel
                    // stamped at or after the request's timestamp matches, so one aimed at an
                    // older request for the same URI is ignored.
                    final boolean timestampMatches = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // && binds tighter than ||: a cancel with no URI stops whatever is running,
                    // while one with a URI stops only a non-empty, equal URI whose timestamp
                    // matches.
                    if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatches) {
                        cancelled = true;
                        if (progressListener != null) progressListener.cancelled = true;
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, cancels included, is still passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand and is no download request.
        if ("com.garveTo.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.garveTo.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.garveTo.extra.TIMESTAMP", 0L);
        final String toPath = intent.getStringExtra("com.garveTo.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.garveTo.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.garveTo.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean allowOverwrite = intent.getBooleanExtra("com.garveTo.extra.OVERWRITE", true);

        // A missing URI or path is reported as an error without any download attempt.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {

            final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, allowOverwrite, intent);
            // A cancel takes precedence over the result: even a finished file is reported as
            // CANCELLED when the flag was set.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (toFile != null) {
                final String absolutePath = toFile.getAbsolutePath();

                final Intent doneIntent = new Intent();
                doneIntent.setAction("com.garveTo.FileDownloader.broadcast.DOWNLOADED");
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) doneIntent.putExtras(intent.getExtras());
                doneIntent.putExtra("com.garveTo.extra.FROM_URI", fromUri);
                doneIntent.putExtra("com.garveTo.extra.TO_PATH", absolutePath);
                localBroadcastManager.sendBroadcast(doneIntent);
            }
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean allowOverwrite, Intent intent) {
        File result = null;
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // When toPath is a directory, the filename is guessed from the URL, e.g. a URL ending
            // in /report.pdf gives toPath/report.pdf.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }
            // don't overwrite existing files unless specifically allowed
            if (allowOverwrite || !toFile.exists()) {
                final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "App-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    final String path = toFile.getAbsolutePath();
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.garveTo.FileDownloader.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) downloadingIntent.putExtras(intent.getExtras());
                    downloadingIntent.putExtra("com.garveTo.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.garveTo.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);

                    // The listener gets its own copy of the request intent for the extras it adds
                    // to PROGRESS broadcasts.
                    progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
                    // A cancel that came before the listener was set is carried over to it.
                    progressListener.cancelled = cancelled;
                    DownloadUtils.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                    result = toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    // The result stays null here, so onHandleIntent sends no DOWNLOADED broadcast.
                    broadcastError(fromUri, e.getMessage(), intent);
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                }
            } else {
                // An existing file that may not be overwritten counts as done and is reported as
                // DOWNLOADED without any network access.
                result = toFile;
            }
        }
        return result;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.garveTo.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get all request extras, with FROM_URI put afterwards so that it replaces any
        // copied value.
        if (intent != null) cancelledIntent.putExtras(intent.getExtras());
        cancelledIntent.putExtra("com.garveTo.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.garveTo.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) errorIntent.putExtras(intent.getExtras());
        errorIntent.putExtra("com.garveTo.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.garveTo.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final class DownloadProgressListener implements DownloadUtils.ProgressListener {

        private String fromUri;
        private Intent intent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        // report progress every 5% of the total size, but no more often than every 2 MB
        @Override
        public final int getProgressInterval() {
            // For 100 MB (104857600 bytes), 5% is 5242880, which is above 2097152, so the interval
            // is 5 MB. For 10 MB, 5% is 524288, so the 2 MB floor applies. Before setTotalBytes is
            // called, or with a zero or negative size, the interval is 2 MB.
            return Math.max((int) (0.05d * totalBytes), 2048 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long byteCount) {
            if (!cancelled) {
                final Intent progressIntent = new Intent();
                progressIntent.setAction("com.garveTo.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) progressIntent.putExtras(intent.getExtras());
                progressIntent.putExtra("com.garveTo.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.garveTo.extra.PROGRESS_BYTES", byteCount);
                progressIntent.putExtra("com.garveTo.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(progressIntent);
            }
            // The flag is returned whether or not a broadcast was sent, so a cancel set
            // mid-download reaches the caller on the next progress call.
            return cancelled;
        }
    }
}
