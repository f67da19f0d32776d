/*
 * Opens a connection with 30-second connect and read timeouts, requires a 2xx HTTP status and an
 * acceptable MIME type, then streams the body into dest plus ".part" while a ProgressListener sees
 * the running byte count and may stop it. Only a finished, unstopped copy is renamed onto dest.
 * Every other exit deletes the temporary file in the finally block, and HTTP connections are
 * always disconnected there.
 */
package com.lorvedex.ratihpurwasihterbaik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies a URL's content to a file. The bytes go to a temporary file beside the target, which
 * takes the target's name only once the whole content has arrived, so the target never holds a
 * partial download.
 */
final class UrlDownloader {
    static final String TEMP_SUFFIX = ".part";
    private static final int TIMEOUT_MILLISECS = 30 * 1000;

    /**
     * chunkSize is asked for again after each progress call, and the onProgress answer decides
     * whether copying goes on.
     */
    interface ProgressListener {
        /** How many bytes to copy between two progress calls. */
        int chunkSize();

        /** Returns true to stop the transfer. */
        boolean onProgress(long progressBytes);

        /** The size the server announced, or 0 when it is unknown. */
        void setTotalBytes(long totalBytes);
    }

    private UrlDownloader() {
    }

    /**
     * Throws IOException for a failed response or one whose MIME type is in unacceptableMimeTypes.
     * A transfer that the listener stops leaves dest as it was.
     */
    static void download(String uri, File dest, String acceptHeader,
        Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        URLConnection connection = new URL(uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLISECS);
        connection.setReadTimeout(TIMEOUT_MILLISECS);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        File tempFile = new File(dest.getPath() + TEMP_SUFFIX);
        boolean complete = false;
        try {
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + uri);
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Keeps only the lowercased type before any parameters, so "Audio/MPEG; charset=x"
                // becomes "audio/mpeg"; the collection must hold lowercase entries to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + " for " + uri);
                }
            }
            // getContentLengthLong gives -1 for an unknown length, which max turns into 0.
            listener.setTotalBytes(Math.max(0, connection.getContentLengthLong()));
            File parent = dest.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long copied = 0;
            // For example, with a 2 MB chunk and a 5 MB body, progress calls come once copied
            // first reaches 2 MB and again past 4 MB, each overshooting by less than one 8192-byte
            // buffer, then the final call reports 5 MB.
            long nextProgress = listener.chunkSize();
            boolean stopped = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    copied += count;
                    if (copied >= nextProgress) {
                        stopped = listener.onProgress(copied);
                        nextProgress = copied + listener.chunkSize();
                    }
                }
            }
            // A last call reports the whole size, and can still stop the download.
            if (!stopped && !listener.onProgress(copied)) {
                // && binds tighter than ||: an existing dest that cannot be deleted throws before
                // any rename is tried, and a failed rename also throws.
                if (dest.exists() && !dest.delete() || !tempFile.renameTo(dest)) {
                    throw new IOException("Unable to write " + dest);
                }
                complete = true;
            }
        } finally {
            // Reached after a stop, a thrown error or an unwritable dest, so the temporary file
            // never outlives a download that did not reach dest.
            if (!complete) {
                tempFile.delete();
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
