/*
 * fetch starts one thread per call, runs read on it and posts the result to a Handler on the main
 * looper, so listener calls always happen on the main thread. read returns ERROR_NO_PATH for a
 * null or empty path and ERROR_UNREADABLE when the retriever throws. Otherwise it returns code 0
 * with details, or with null details when none were found. Once created, the retriever is released
 * on every path.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

/**
 * Reads a track's details from the track itself, a file path or a URL, on a background thread,
 * and answers on the main thread: onError with a message first when the track can't be read,
 * then onFetched.
 */
public final class Fetcher {
    /** The track could not be read. */
    public static final int ERROR_UNREADABLE = -1;
    /** The item names no track. */
    public static final int ERROR_NO_PATH = -3;

    public interface FetchListener {
        void onFetched(FetchResult result);

        void onError(String message, int errorCode);
    }

    private Fetcher() {
    }

    public static void fetch(final String path, final FetchListener listener) {
        // Created on the calling thread but bound to the main looper, so fetch may be called from
        // any thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final FetchResult result = read(path);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.errorCode != 0) {
                            // The message depends only on the path: a null or empty path gives the
                            // fixed text, and any other path is named in it.
                            listener.onError(path == null || path.isEmpty() ? "No track to read" : "Unable to read " + path, result.errorCode);
                        }
                        listener.onFetched(result);
                    }
                });
            }
        }, "Fetcher").start();
    }

    private static FetchResult read(String path) {
        if (path == null || path.isEmpty()) {
            return new FetchResult(ERROR_NO_PATH, null);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackDetails details = new TrackDetails();
            details.artist = value(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            details.album = value(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            details.genre = value(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            details.year = value(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // value never returns null, so the joined string is empty only when all four values
            // are; a single non-empty value, such as just a year, keeps the details.
            boolean none = (details.artist + details.album + details.genre + details.year).isEmpty();
            return new FetchResult(0, none ? null : details);
        } catch (RuntimeException e) {
            return new FetchResult(ERROR_UNREADABLE, null);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }

    private static String value(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
