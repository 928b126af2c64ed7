package com.garveTo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL over HTTP(S) to a file.
 */
public final class DownloadUtils {

    /**
     * A download is written to its file's path with this suffix until it is complete.
     */
    static final String PARTIAL_SUFFIX = ".part";

    public interface ProgressListener {
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the download
         */
        boolean onProgress(long byteCount);
    }

    private DownloadUtils() {
    }

    /**
     * Sends the accept header, refuses a failing status or a content type in
     * unacceptableMimeTypes, and writes the body to the partial file, which becomes toFile once it
     * is complete. The listener hears the total size and, every getProgressInterval() bytes, the
     * bytes so far; when it answers true the download stops and leaves no file.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            final long interval = listener.getProgressInterval();
            final File partialFile = new File(toFile.getPath() + PARTIAL_SUFFIX);
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partialFile)) {
                final byte[] buffer = new byte[8192];
                long byteCount = 0;
                long nextProgress = interval;
                for (int read; !stopped && (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    byteCount += read;
                    if (byteCount >= nextProgress) {
                        nextProgress = byteCount + interval;
                        stopped = listener.onProgress(byteCount);
                    }
                }
            }
            if (stopped) {
                partialFile.delete();
            } else if (!partialFile.renameTo(toFile)) {
                throw new IOException("Unable to move " + partialFile + " to " + toFile);
            }
        } finally {
            connection.disconnect();
        }
    }
}
