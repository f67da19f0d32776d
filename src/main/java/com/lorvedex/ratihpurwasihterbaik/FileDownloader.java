/*
 * Downloads one URL per queued intent to a file or a directory on the IntentService worker thread,
 * and reports each stage through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and
 * CANCELLED, with the request's extras copied in plus FROM_URI. onHandleIntent reads the request
 * extras and calls download, which holds a Wi-Fi lock while UrlDownloader fetches the data and
 * reports to a ProgressBroadcaster. Cancel intents are acted on in onStartCommand on the main
 * thread. It sets the volatile cancelled flags, which the worker and the listener then check.
 */
package com.lorvedex.ratihpurwasihterbaik;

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

public class FileDownloader
    extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    LocalBroadcastManager broadcastManager;
    /**
     * Volatile fields are written on the worker thread and read in onStartCommand on the main
     * thread, and the reverse, so each thread sees the other's latest value.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;
    private volatile long timestamp;
    ProgressBroadcaster progressBroadcaster;

    /**
     * Returns the destination file, either freshly downloaded or already present when overwrite is
     * false, or null when an argument is null or the fetch fails with IOException.
     */
    private File download(String fromUri, String toPath, String acceptHeader,
        Collection<String> unacceptableMimeTypes,
        boolean overwrite, Intent originalIntent) {
        File downloadedFile = null;
        if (fromUri != null && toPath != null) {
            File destFile = new File(toPath);
            // A directory target gets a filename guessed from the URL. The
            // IllegalArgumentException below is not an IOException, so it propagates out of
            // onHandleIntent uncaught.
            if (destFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    destFile = new File(destFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // With overwrite false and an existing file, nothing is fetched and the file is
            // returned as if downloaded.
            if (overwrite || !destFile.exists()) {
                WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (lock != null) {
                        // Not reference counted, so the single release in finally frees the lock
                        // however many times it was acquired.
                        lock.setReferenceCounted(false);
                        try {
                            lock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    // Listeners receive the resolved absolute file path, not the directory that
                    // was requested.
                    toPath = destFile.getAbsolutePath();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lorvedex.ratihpurwasihterbaik.FileDownloader.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) {
                        broadcastIntent.putExtras(originalIntent.getExtras());
                    }
                    broadcastIntent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // The listener is stored in a field so that onStartCommand and onDestroy can
                    // set its cancelled flag while UrlDownloader is running.
                    progressBroadcaster = new ProgressBroadcaster(fromUri, new Intent(originalIntent));
                    UrlDownloader.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, progressBroadcaster);
                    downloadedFile = destFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(fromUri, e.getMessage(), originalIntent);
                } finally {
                    // Release only when held, which also covers the case where acquire threw.
                    if (lock != null) {
                        if (lock.isHeld()) {
                            lock.release();
                        }
                    }
                }
            } else {
                downloadedFile = destFile;
            }
        }
        return downloadedFile;
    }

    /**
     * Broadcast when the worker sees the cancel flag and also directly from onStartCommand when a
     * cancel request matches.
     */
    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lorvedex.ratihpurwasihterbaik.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent);
        }
        broadcastIntent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lorvedex.ratihpurwasihterbaik.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent);
        }
        broadcastIntent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any intent is handled, because every send method
        // uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service marks any running download as cancelled, so the listener stops
        // broadcasting and onHandleIntent reports CANCELLED.
        cancelled = true;
        if (progressBroadcaster != null) {
            progressBroadcaster.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents also reach this queue through super.onStartCommand and are dropped here.
        if ("com.lorvedex.ratihpurwasihterbaik.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // cancelling is handled in onStartCommand
            return;
        }
        String fromUri = intent.getStringExtra("com.lorvedex.ratihpurwasihterbaik.extra.FROM_URI");
        // A missing timestamp becomes 0, which turns off the timestamp check for cancel requests.
        timestamp = intent.getLongExtra("com.lorvedex.ratihpurwasihterbaik.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.lorvedex.ratihpurwasihterbaik.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.lorvedex.ratihpurwasihterbaik.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.lorvedex.ratihpurwasihterbaik.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.lorvedex.ratihpurwasihterbaik.extra.OVERWRITE", true);

        // Published for onStartCommand, which compares it against the URI of a cancel request.
        this.fromUri = fromUri;
        if (fromUri != null && toPath != null) {
            File downloadedFile = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation takes priority, so a cancelled run sends CANCELLED even when a file was
            // returned.
            if (cancelled) {
                sendCancelled(fromUri, intent);
                return;
            }
            if (downloadedFile != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.lorvedex.ratihpurwasihterbaik.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.TO_PATH", downloadedFile.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            // Covers a missing FROM_URI or TO_PATH; no download is attempted.
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.lorvedex.ratihpurwasihterbaik.FileDownloader.action.CANCEL")) {
                String checkUri = intent.getStringExtra("com.lorvedex.ratihpurwasihterbaik.extra.FROM_URI");
                long checkTimestamp = intent.getLongExtra("com.lorvedex.ratihpurwasihterbaik.extra.TIMESTAMP", 0);
                // A cancel request issued before the current download started is ignored
                boolean checkTimestampOK = (checkTimestamp == 0 || timestamp == 0 || checkTimestamp >= timestamp);
                // A cancel with no URI stops whatever is running. An empty URI never matches, and
                // otherwise the URI must equal the current fromUri and pass the timestamp check.
                if (checkUri == null || (checkUri.length() > 0 && checkUri.equals(fromUri) && checkTimestampOK)) {
                    cancelled = true;
                    if (progressBroadcaster != null) {
                        progressBroadcaster.cancelled = true;
                    }
                    sendCancelled(fromUri, intent);
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        // Every intent, cancel ones included, is still queued so that IntentService bookkeeping
        // stays consistent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * An inner class, so it sends through the outer broadcastManager; it re-broadcasts
     * UrlDownloader progress with the request's extras.
     */
    final class ProgressBroadcaster
        implements UrlDownloader.ProgressListener {
        private String fromUri;
        private long totalBytes;
        /**
         * Set from the main thread by onStartCommand or onDestroy and read on the worker thread,
         * hence volatile.
         */
        volatile boolean cancelled;
        private Intent sourceIntent;

        ProgressBroadcaster(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        // Progress is reported every 5% of the total size, but at least every 2 MB
        @Override
        public final int chunkSize() {
            // Example: 100 MB total gives 5 MB chunks, while 10 MB total gives 0.5 MB, which is
            // raised to the 2 MB floor. A total of 0 also gives 2 MB.
            return Math.max((int) (totalBytes * 0.05d), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After cancellation no further PROGRESS broadcasts are sent.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.lorvedex.ratihpurwasihterbaik.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    broadcastIntent.putExtras(sourceIntent.getExtras());
                }
                broadcastIntent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The returned flag tells UrlDownloader whether the download has been cancelled.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
