/*
 * Keeps an in-memory map of audio cache entries keyed by source URI, runs downloads for them, and
 * saves and loads these maps through the AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * services. download() marks an entry QUEUED, raises a foreground notification, bumps
 * activeDownloads and starts FileDownloader; FileDownloaderReceiver then applies DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR results to the held map and lowers the count, and at
 * zero it saves unsaved changes and leaves the foreground. Maps are passed between services
 * through the static registry (registerMap/getMap) keyed by cache file name, so intents carry only
 * the name. Unsaved work is tracked by comparing lastChangeTime with lastSaveTime. Outcomes go out
 * as local broadcasts using the BROADCAST_ACTION_* and EXTRA_* keys declared below.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.lorvedex.ratihpurwasihterbaik.CacheItem.State;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either bind, getting this instance through the ServiceBinder that onBind returns, or
 * send start intents with the ACTION_* constants, which onStartCommand dispatches. The nested
 * receivers run on the main thread through LocalBroadcastManager and share the fields below with
 * the public methods.
 */
public class AudioCacheService extends Service implements CacheListener {

    /**
     * Start-intent actions read by onStartCommand; ACTION_START and ACTION_SET_ITEM lead to no
     * work there beyond returning START_NOT_STICKY.
     */
    public static final String ACTION_DELETE = "com.lorvedex.ratihpurwasihterbaik.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD = "com.lorvedex.ratihpurwasihterbaik.AudioCache.action.DOWNLOAD";
    public static final String ACTION_LOAD_CACHE = "com.lorvedex.ratihpurwasihterbaik.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.lorvedex.ratihpurwasihterbaik.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.lorvedex.ratihpurwasihterbaik.AudioCache.action.SET_ITEM";
    public static final String ACTION_START = "com.lorvedex.ratihpurwasihterbaik.AudioCache.action.START";
    /**
     * Actions for the local broadcasts this service sends; every one is sent with
     * CATEGORY_DEFAULT, so a receiver's IntentFilter must list that category too or it will not
     * match.
     */
    public static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.lorvedex.ratihpurwasihterbaik.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ACTION_CANCELLED = "com.lorvedex.ratihpurwasihterbaik.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_DELETED = "com.lorvedex.ratihpurwasihterbaik.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.lorvedex.ratihpurwasihterbaik.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.lorvedex.ratihpurwasihterbaik.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_ERROR = "com.lorvedex.ratihpurwasihterbaik.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ACTION_LOADED = "com.lorvedex.ratihpurwasihterbaik.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ACTION_SAVED = "com.lorvedex.ratihpurwasihterbaik.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ACTION_STATUS_CHANGE = "com.lorvedex.ratihpurwasihterbaik.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Extra keys. STATUS_CHANGE and ERROR broadcasts carry the URI under the literal "extra.FILE"
     * key rather than EXTRA_FROM_URI, so listeners must read that key for them.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.lorvedex.ratihpurwasihterbaik.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.lorvedex.ratihpurwasihterbaik.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.lorvedex.ratihpurwasihterbaik.extra.FROM_URI";
    public static final String EXTRA_MERGE_AND_DELETE = "com.lorvedex.ratihpurwasihterbaik.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.lorvedex.ratihpurwasihterbaik.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE = "com.lorvedex.ratihpurwasihterbaik.extra.OVERWRITE";
    public static final String EXTRA_PATH = "com.lorvedex.ratihpurwasihterbaik.extra.PATH";
    public static final String EXTRA_STATUS = "com.lorvedex.ratihpurwasihterbaik.extra.STATUS";
    public static final String EXTRA_TO_PATH = "com.lorvedex.ratihpurwasihterbaik.extra.TO_PATH";
    /**
     * Name of the cache file whose map is held in cache; the empty string means none has been
     * chosen, which setCurrent treats as "merge what was gathered so far into the first file
     * chosen".
     */
    private String currentFilename = "";
    /**
     * If set, it is told of each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener externalListener;
    /**
     * Name of the load in flight, used by loadFile to skip a second request for the same name;
     * onCreate and the loader receiver reset it to "".
     */
    private String loadingFilename;
    /**
     * A load to start once the running save finishes; the saver receiver starts it on SAVED,
     * CANCELLED or ERROR, and loadFile clears it when it starts that same name.
     */
    private String nextFilename = "";
    /**
     * Number of downloads holding the foreground notification: raised once per
     * startForegroundNotification call, lowered when a download ends, clamped at zero, and on
     * reaching zero the service saves changes and calls stopForeground.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Wall-clock milliseconds of the last status change, load or merge; compared with lastSaveTime
     * by hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime when the saver reports SAVED for the name startSave launched.
     */
    private long lastSaveTime;
    /** When the running save started; a change after it is not in that save. */
    private long saveStartTime;
    /**
     * Receivers are created and registered in onCreate and unregistered and nulled in onDestroy;
     * the null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationManager notificationManager;
    /**
     * URIs whose download was started here or reported DOWNLOADING. The set is created lazily and
     * put back to null whenever it becomes empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the save in flight; startSave refuses a second save of the same name until the saver
     * reports SAVED, CANCELLED or ERROR for it, which resets this to "".
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Assigned in onCreate; the send* helpers use it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Handed to each map this service holds so a map-side delete is reported as a DELETED
     * broadcast on success or an ERROR broadcast with the unable_to_delete_file message on
     * failure.
     */
    private AudioCacheMap.Listener deleteResultListener = new AudioCacheMap.Listener() {
        @Override
        public final void onDeleteResult(String uri, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.sendDeleted(uri, path);
            } else {
                AudioCacheService.this.sendError(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created at construction with the delete listener but no status listener; onCreate attaches
     * statusChangeListener, and onDestroy detaches both listeners and sets this to null, after
     * which the public getters fall back to empty results.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteResultListener);
    /**
     * Static registry of maps by cache file name, shared by the whole process and created lazily
     * on the first registerMap with a non-empty name; ConcurrentHashMap lets it be read and
     * written from different threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Each status change stamps lastChangeTime, so any change made through the map marks the
     * service as having unsaved work, then broadcasts STATUS_CHANGE with the state's enum name.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, State state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * Raises activeDownloads on every call even though startForeground with the same id only
     * replaces the notification, so each download started must be matched by exactly one decrement
     * in the receivers.
     */
    private void startForegroundNotification(Notification notification) {
        this.activeDownloads += 1;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * A null map removes the name from the registry, and an empty or null name is ignored. The
     * registry is created here on first use, so getMap returns null until some map has been
     * registered.
     */
    public static void registerMap(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cache != null) {
            cacheMaps.put(filename, cache);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
            return AudioCacheService.cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Records a "notfound_<name>" flag in the private "AudioCacheService" preferences;
     * mergeAndDelete reads it to skip files already merged away or known to be missing. apply()
     * writes it to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * The saver intent carries only the name, so the map is published in the registry under that
     * name before the saver is started. A null or empty name, a null map, or a name already being
     * saved leaves everything unchanged. ContextCompat uses startForegroundService on Android O
     * and later and startService before that.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.savingFilename = filename;
            // Stamped before the saver starts, so a change made while the save runs has a later
            // lastChangeTime and still counts as unsaved after SAVED arrives.
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no map registered under the name, the map held so far (with merge set) or an empty one
     * is registered at once and a load is requested. A later switchTo for the same name, such as
     * the one the LOADED receiver makes, then takes the other branch. With merge set, the map held
     * so far is merged into the found one.
     */
    private void switchTo(String currentFilename, boolean merge) {
        // Example: nothing current and entries already held, setCurrent("a") calls this with merge
        // true; "a" is not registered, so the held map is registered under "a" and a load
        // requested; when LOADED for "a" arrives, this runs again, finds a map under "a", and
        // merges the held map into it if it is a different object.
        AudioCacheMap cache = getMap(currentFilename);
        if (cache == null) {
            // Without merge, or with no map held, a fresh empty map replaces the held one; the old
            // map stays in the registry only if it was registered under its own name beforehand,
            // as setCurrent does.
            if (!merge || this.cache == null) {
                this.cache = new AudioCacheMap(defaultCapacity(), deleteResultListener);
            }
            this.cache.statusListener = statusChangeListener;
            registerMap(currentFilename, this.cache);
            // loadFile returns early if the same name is already loading, so repeated switches to
            // one name start a single load.
            this.loadFile(currentFilename);
        }
        else {
            // The found map gets this service's listeners so its status changes and deletes are
            // reported here.
            cache.deleteListener = deleteResultListener;
            cache.statusListener = statusChangeListener;
            if (merge && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            // currentFilename is updated only after the map is chosen, so the loader receiver's
            // later check against currentFilename sees the new name.
            this.cache = cache;
        }
        this.currentFilename = currentFilename;
    }

    /**
     * Saves the held map under currentFilename; with no file chosen yet startSave ignores the
     * empty name.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSave(this.currentFilename, this.cache);
        }
    }

    private void sendAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at 1000 and a save started at 1200 that succeeds leave lastSaveTime 1200,
     * so this is false; a change at 1300 makes it true again. Equal stamps count as saved.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused for the foreground notification and each PROGRESS update; the
     * "audio_cache" channel id matches the channel created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Saves whatever map is held now under the given name; setCurrent calls this before switching
     * so the old map is written under the old name.
     */
    private void save(String filename) {
        this.startSave(filename, this.cache);
    }

    /**
     * Adding a URI already present has no effect, since the backing collection is a set.
     */
    private void addPending(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(uri);
    }

    /**
     * A null or empty name, or the name already loading, starts nothing. The loader is started as
     * a plain service, unlike the saver, and its result comes back as a broadcast to
     * AudioCacheLoaderReceiver.
     */
    final void loadFile(String loadingFilename) {
        if (loadingFilename == null || loadingFilename.length() <= 0 || loadingFilename.equals(this.loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, loadingFilename);
        this.loadingFilename = loadingFilename;
        this.startService(intent);
        // Clears a queued next load for the same name so the saver receiver does not start it a
        // second time.
        if (loadingFilename.equals(this.nextFilename)) {
            this.nextFilename = "";
        }
    }

    /**
     * These setters forward to the held map and do nothing when no map is held, as after
     * onDestroy.
     */
    public final void setProgress(String uri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progress);
        }
    }

    public final void setProgress(String uri, int progress, State state) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progress, state);
        }
    }

    public final void setState(String uri, State state) {
        if (this.cache != null) {
            this.cache.setState(uri, state);
        }
    }

    /**
     * Sent for a finished download, both from the downloader receiver and from the updater
     * receiver.
     */
    final void sendDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setCompleted(String uri, boolean completed) {
        if (this.cache != null) {
            this.cache.setCompleted(uri, completed);
        }
    }

    /**
     * uri is the source URI and key, overwrite skips the already-cached check, and pendingIntent
     * is sent when the download finishes. Returns true when the URI is already
     * pending, already on disk, or a download was started. Returns false for no cache, an empty
     * URI or no network.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // Checked first so a second request for a URI already in progress neither starts another
        // download nor raises activeDownloads.
        if (this.isPending(uri)) {
            return true;
        }
        if (this.cache != null && uri != null && uri.length() > 0) {
            // An entry that is cached but whose file is gone from disk falls through and is
            // downloaded again.
            if (!overwrite && this.cache.isCached(uri)) {
                final String filePath = this.cache.getFilePath(uri);
                if (new File(filePath).exists()) {
                    this.cache.setState(uri, State.READY);
                    this.sendAlreadyInCache(uri, filePath);
                    return true;
                }
            }
            // With no network the method returns false without touching the entry's state.
            if (NetworkUtils.isNetworkAvailable()) {
                this.cache.setState(uri, State.QUEUED);
                // Creates the cache directory, and any missing parents, before a temp path inside
                // it is handed out.
                new File(this.cache.getDirectory()).mkdirs();
                // The temp path is recorded on the entry, while the downloader is given the final
                // file path as its target.
                final String tempPath = this.cache.createTempPath(uri);
                this.cache.setTempPath(uri, tempPath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, this.cache.getFilePath(uri));
                intent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.AUTOPLAY", autoplay);
                // Tags the download with the file name current now so FileDownloaderReceiver can
                // tell later whether the result belongs to the map held at that time.
                intent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader is told not to overwrite; the overwrite argument of this method
                // only bypasses the already-cached shortcut above.
                intent.putExtra(EXTRA_OVERWRITE, false);
                final ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.lorvedex.ratihpurwasihterbaik.extra.UNACCEPTABLE_MIME_TYPES", list);
                // The foreground notification and the count go up before the downloader starts, so
                // the result broadcast can lower a count that is already raised.
                this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
                this.startService(intent);
                this.addPending(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" when no map is held.
     */
    public final String getDirectory() {
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return "";
    }

    final void sendDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message; used when the loader, saver or
     * downloader reports a failure without details.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * filename must not be null. The file is skipped if it is the current file or was marked not
     * found. The loader's LOADED broadcast with MERGE_AND_DELETE does the merge.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        // Example: after an earlier merge of "old" marked it not found, a later
        // mergeAndDelete("old") reads true here and starts nothing.
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        if (!notFound && !filename.equals(currentFilename)) {
            // The loader is asked to load the other file with MERGE_AND_DELETE;
            // AudioCacheLoaderReceiver then merges the held map into it, adopts it, deletes the
            // file and marks it not found.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * Error broadcast carrying a message and the URI under the "extra.FILE" key.
     */
    final void sendError(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * filename must not be null. The same name does nothing; with nothing current yet the held
     * entries are merged into the new file; otherwise the held map is registered and saved under
     * the old name, then the service switches without merging. With no map held it switches
     * directly.
     */
    public final void setCurrent(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cache != null) {
            if (filename.equals(currentFilename)) {
                return;
            }
            if (currentFilename == null || currentFilename.length() <= 0) {
                this.switchTo(filename, true);
                return;
            }
            registerMap(currentFilename, cache);
            save(currentFilename);
        }
        this.switchTo(filename, false);
    }

    /**
     * Returns false for a null URI or when nothing is pending.
     */
    final boolean isPending(String uri) {
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    /**
     * A download with no overwrite, no autoplay and no completion intent.
     */
    public final boolean fetch(String uri) {
        return this.download(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled; the entry's state is left alone here and
     * becomes CANCELLED when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            final State state = this.cache.getState(uri);
            if (state == State.QUEUED || state == State.DOWNLOADING) {
                final Intent intent = new Intent("com.lorvedex.ratihpurwasihterbaik.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns false with no map held, an empty URI, no network, or an entry that is not cached.
     * Otherwise it returns true before the delete has run: the file is deleted asynchronously and
     * the outcome comes back as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCached(final String uri) {
        if (this.cache == null) {
            return false;
        }
        if (uri == null || uri.length() <= 0) {
            return false;
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            return false;
        }
        if (!this.cache.isCached(uri)) {
            return false;
        }
        final String path = this.cache.getFilePath(uri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                new AsyncFileDeleter(new AsyncFileDeleter.Callback() {
                    @Override
                    public final void onDeleted(boolean deleted) {
                        if (deleted) {
                            // On success the entry is marked not completed and READY again, so it
                            // can be downloaded anew.
                            AudioCacheService.this.cache.setCompleted(uri, false);
                            AudioCacheService.this.cache.setState(uri, State.READY);
                            AudioCacheService.this.sendDeleted(uri, path);
                        }
                        else {
                            AudioCacheService.this.sendError(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            }
            else {
                // The file is already gone, so the entry is reset at once and no broadcast is
                // sent.
                this.cache.setCompleted(uri, false);
                this.cache.setState(uri, State.READY);
            }
        }
        return true;
    }

    /**
     * Returns CacheItem.emptyItem() rather than null when no map is held.
     */
    public final CacheItem getItem(String uri) {
        if (this.cache != null) {
            return this.cache.getItem(uri);
        }
        return CacheItem.emptyItem();
    }

    /**
     * These lookups return false or "" when no map is held, as after onDestroy.
     */
    public final boolean contains(String uri) {
        return this.cache != null && this.cache.contains(uri);
    }

    public final boolean isCached(String uri) {
        return this.cache != null && this.cache.isCached(uri);
    }

    public final String getFilePath(String uri) {
        if (this.cache != null) {
            return this.cache.getFilePath(uri);
        }
        return "";
    }

    public final String getTempPath(String uri) {
        if (this.cache != null) {
            return this.cache.getTempPath(uri);
        }
        return "";
    }

    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both a cancelled load and a cancelled save; the extra names the cache file.
     */
    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, before any receiver is registered, because every receiver and send helper
        // goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later, where the foreground
        // notification needs one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Download progress stays silent and is hidden on the lock screen.
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // A map that is the shared DEFAULT_CACHE is swapped for a private one so the status
        // listener set below is not attached to the shared instance.
        if (this.cache == null || this.cache == AudioCacheMap.DEFAULT_CACHE) {
            this.cache = new AudioCacheMap(defaultCapacity(), this.deleteResultListener);
        }
        this.cache.statusListener = this.statusChangeListener;
        if (this.downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lorvedex.ratihpurwasihterbaik.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lorvedex.ratihpurwasihterbaik.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lorvedex.ratihpurwasihterbaik.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.lorvedex.ratihpurwasihterbaik.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lorvedex.ratihpurwasihterbaik.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.lorvedex.ratihpurwasihterbaik.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.lorvedex.ratihpurwasihterbaik.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.lorvedex.ratihpurwasihterbaik.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter2);
                // A fresh registration means no save result is awaited, so the in-flight name is
                // reset and startSave will accept any name.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.lorvedex.ratihpurwasihterbaik.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.lorvedex.ratihpurwasihterbaik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.lorvedex.ratihpurwasihterbaik.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.lorvedex.ratihpurwasihterbaik.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter3);
                // Likewise, resetting the loading name lets loadFile start any file.
                this.loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.lorvedex.ratihpurwasihterbaik.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("com.lorvedex.ratihpurwasihterbaik.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("com.lorvedex.ratihpurwasihterbaik.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter4);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so the SAVED broadcast for that save is not
        // handled here and lastSaveTime is not updated by it.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save of the held map under currentFilename if anything changed since the last
        // recorded save.
        saveIfChanged();
        if (cache != null) {
            // Listeners are detached before the map is dropped so a map kept in the static
            // registry no longer calls back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Every start intent needs an action, since getAction() is used without a null check.
        // START_NOT_STICKY keeps the system from restarting the service with a null intent.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save request without a name falls back to the current file; if both are empty,
            // startSave ignores it.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // Example: ONLY_IF_CHANGED true with lastChangeTime 500 and lastSaveTime 800 skips the
            // save and falls through to the final return.
            final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || this.hasUnsavedChanges()) {
                this.save(filename);
                return START_NOT_STICKY;
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A load request without a name falls back to the current file; loadFile ignores an
            // empty name and a repeat of the load in flight.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            this.loadFile(filename);
            return START_NOT_STICKY;
        }
        else {
            if (action.equals(ACTION_SET_ITEM)) {
                return START_NOT_STICKY;
            }
            if (action.equals(ACTION_DOWNLOAD)) {
                // The download result is not reported here; the caller learns of it through the
                // local broadcasts.
                this.download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra("com.lorvedex.ratihpurwasihterbaik.extra.AUTOPLAY", false), intent.getParcelableExtra("com.lorvedex.ratihpurwasihterbaik.extra.AUTOPLAY_INTENT"));
                return START_NOT_STICKY;
            }
            if (action.equals(ACTION_DELETE)) {
                // A false result from deleteCached is not reported back to the caller.
                this.deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
                return START_NOT_STICKY;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
     * tagged with a cache file other than the current one. Events are keyed by the "extra.KEY" URI
     * rather than EXTRA_FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.lorvedex.ratihpurwasihterbaik.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.lorvedex.ratihpurwasihterbaik.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    PendingIntent pendingIntent = null;
                    // The autoplay intent is sent before the pending bookkeeping; a PendingIntent
                    // that was cancelled meanwhile is skipped silently.
                    if (intent.getBooleanExtra("com.lorvedex.ratihpurwasihterbaik.extra.AUTOPLAY", false)) {
                        pendingIntent = intent.getParcelableExtra("com.lorvedex.ratihpurwasihterbaik.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {}
                        }
                    }
                    // Example: for a download tagged with another file whose URI the held map also
                    // has, the downloader receiver already released the URI and lowered the count,
                    // so isPending is false here and only the DOWNLOADED broadcast is repeated,
                    // keeping the count from dropping twice.
                    if (AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                // Put back to null when empty, keeping the rule that an empty
                                // pending set is represented by null.
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.sendDownloaded(uri, path);
                        AudioCacheService.this.activeDownloads -= 1;
                        // Clamped at zero; at zero the held map is saved if changed and the
                        // foreground notification is removed.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.sendDownloaded(uri, path);
                    }
                }
                return;
            }
            // A cancelled or failed update only releases the pending URI and the count; no
            // broadcast is sent for it.
            if ("com.lorvedex.ratihpurwasihterbaik.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.lorvedex.ratihpurwasihterbaik.extra.KEY");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.isPending(uri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(uri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads -= 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                return;
            }
            if ("com.lorvedex.ratihpurwasihterbaik.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.lorvedex.ratihpurwasihterbaik.extra.KEY");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.isPending(uri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(uri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads -= 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader results. An event acts on the held map when the download was tagged
     * with the current file name or the held map has the URI. This reads cache without a null
     * check, which relies on onDestroy unregistering the receiver before it sets cache to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String cacheFilename = intent.getStringExtra("com.lorvedex.ratihpurwasihterbaik.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFile = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            if ("com.lorvedex.ratihpurwasihterbaik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // The entry moves to DOWNLOADING and is added to pending, but activeDownloads is
                // not raised here; the clamp at zero in the end handlers keeps the count from
                // going negative for a URI added this way.
                if (uri != null && uri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.contains(uri))) {
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);
                    AudioCacheService.this.cache.setState(uri, State.DOWNLOADING);
                    AudioCacheService.this.addPending(uri);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, uri);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.lorvedex.ratihpurwasihterbaik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cache.contains(uri)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        AudioCacheService.this.cache.setCompleted(uri, true);
                        AudioCacheService.this.cache.setState(uri, State.DOWNLOADED);
                        if (intent.getBooleanExtra("com.lorvedex.ratihpurwasihterbaik.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.lorvedex.ratihpurwasihterbaik.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {}
                            }
                        }
                        // Computed before the URI is removed from the pending set, since isPending
                        // would be false afterwards.
                        final boolean counted = isCurrentFile || AudioCacheService.this.isPending(uri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.sendDownloaded(uri, path);
                        // Only a download this service counted lowers activeDownloads; one that
                        // merely matched an entry in the held map just broadcasts DOWNLOADED.
                        if (counted) {
                            AudioCacheService.this.activeDownloads -= 1;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is handed to AudioCacheUpdater
                    // together with all the downloader's extras, so it can be recorded in that
                    // file's map; its result comes back to AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        // the download belongs to another cache file: let the updater record it there
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheFilename != null && !cacheFilename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            final Intent updaterIntent = new Intent("com.lorvedex.ratihpurwasihterbaik.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.lorvedex.ratihpurwasihterbaik.extra.KEY", uri);
                            updaterIntent.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.lorvedex.ratihpurwasihterbaik.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.contains(uri))) {
                    final long progressBytes = intent.getLongExtra("com.lorvedex.ratihpurwasihterbaik.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.lorvedex.ratihpurwasihterbaik.extra.TOTAL_BYTES", 0L);
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Example: "/data/files/song.mp3" shows "song.mp3"; "C:\\a\\b.mp3" falls back
                    // to the backslash and shows "b.mp3"; a path with no separator shows whole; a
                    // null path shows "".
                    String name = "";
                    if (path != null) {
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        name = path;
                        if (index >= 0) {
                            name = path.substring(index + 1);
                        }
                    }
                    // Updates the same notification id used by startForeground, so the progress
                    // replaces the foreground notification rather than adding another.
                    notificationManager.notify(R.id.audio_download_notification, getNotificationBuilder().setContentText(name).setProgress((int)totalBytes, (int)progressBytes, false).build());
                }
            }
            else if ("com.lorvedex.ratihpurwasihterbaik.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // A pending download is released even when the user switched to a file whose map
                // lacks it.
                if (uri != null && uri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.contains(uri) || AudioCacheService.this.isPending(uri))) {
                    // The entry is marked CANCELLED only in a map that is current or holds the
                    // URI, while the pending release below can happen without it.
                    if (isCurrentFile || AudioCacheService.this.cache.contains(uri)) {
                        AudioCacheService.this.cache.setState(uri, State.CANCELLED);
                    }
                    if (isCurrentFile || AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.lorvedex.ratihpurwasihterbaik.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // A pending download is released even when the user switched to a file whose map
                // lacks it.
                if (uri != null && uri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.contains(uri) || AudioCacheService.this.isPending(uri))) {
                    // The entry is marked ERROR only where it belongs to the held map; the error
                    // broadcast and the pending release still happen otherwise.
                    if (isCurrentFile || AudioCacheService.this.cache.contains(uri)) {
                        AudioCacheService.this.cache.setState(uri, State.ERROR);
                    }
                    final String errorMessage = intent.getStringExtra("com.lorvedex.ratihpurwasihterbaik.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // This broadcast carries the downloader's message but no "extra.FILE" URI,
                        // unlike sendError(uri, message).
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ACTION_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        AudioCacheService.this.sendError();
                    }
                    if (isCurrentFile || AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A load requested by mergeAndDelete carries MERGE_AND_DELETE and is
     * folded into the held map; a plain load is applied only if its name is still the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.lorvedex.ratihpurwasihterbaik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    boolean merged = false;
                    // The current file is never merged into itself and deleted.
                    if (filename.length() > 0 && !filename.equals(currentFilename)) {
                        final AudioCacheMap loadedMap = AudioCacheService.getMap(filename);
                        if (loadedMap != null) {
                            if (loadedMap != null) {
                                // The loaded map takes over as the held map: it gets this
                                // service's listeners, receives the held entries, and is
                                // registered under the current name in place of the old held map.
                                loadedMap.deleteListener = AudioCacheService.this.deleteResultListener;
                                loadedMap.statusListener = AudioCacheService.this.statusChangeListener;
                                if (loadedMap != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    loadedMap.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = loadedMap;
                                registerMap(currentFilename, AudioCacheService.this.cache);
                            }
                            // The merged file lives in the app's private files directory under its
                            // bare name; it is deleted asynchronously and the outcome is ignored.
                            final File fileStreamPath = getFileStreamPath(filename);
                            final String absolutePath = fileStreamPath.getAbsolutePath();
                            if (fileStreamPath.exists()) {
                                new AsyncFileDeleter(new AsyncFileDeleter.Callback() {
                                    @Override
                                    public final void onDeleted(boolean deleted) {
                                    }
                                }).execute(absolutePath);
                            }
                            // Marking the file not found and removing it from the registry keeps
                            // later mergeAndDelete calls from loading it again.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                                AudioCacheService.cacheMaps.remove(filename);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        // Stamping a change means the merged map will be written under the current
                        // name by the next saveIfChanged.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.sendLoaded(filename);
                    }
                    return;
                }
                // A load that finishes after the user switched to another file is ignored. For the
                // current file, switchTo finds the loaded map in the registry and merges any
                // entries gathered while it loaded.
                if (filename.equals(AudioCacheService.this.currentFilename)) {
                    AudioCacheService.this.switchTo(filename, true);
                    if (filename.equals(AudioCacheService.this.nextFilename)) {
                        AudioCacheService.this.nextFilename = "";
                    }
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.sendLoaded(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            else {
                // Only a cancellation of the load in flight is reported; stale ones are ignored.
                if ("com.lorvedex.ratihpurwasihterbaik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (filename == null || !filename.equals(AudioCacheService.this.loadingFilename)) {
                        return;
                    }
                    AudioCacheService.this.sendCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                    return;
                }
                if ("com.lorvedex.ratihpurwasihterbaik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A file requested for merging that does not exist is marked so mergeAndDelete
                    // will not request it again.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        markNotFound(AudioCacheService.this, filename);
                        return;
                    }
                    if (filename == null || !filename.equals(AudioCacheService.this.loadingFilename)) {
                        return;
                    }
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.loadingFilename = "";
                    return;
                }
                else {
                    if ("com.lorvedex.ratihpurwasihterbaik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A failed merge load is dropped silently and leaves loadingFilename
                        // untouched.
                        if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                            return;
                        }
                        if (filename == null || !filename.equals(AudioCacheService.this.loadingFilename)) {
                            return;
                        }
                        AudioCacheService.this.sendError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the name recorded by startSave; a result for any other name is
     * ignored. Each outcome frees savingFilename and then starts the queued next load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.lorvedex.ratihpurwasihterbaik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the save started by startSave counts. lastSaveTime is stamped only on
                // success, with the time the save started, so after a cancelled or failed save,
                // or a change made while it ran, hasUnsavedChanges stays true.
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_ACTION_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.nextFilename != null && AudioCacheService.this.nextFilename.length() > 0) {
                        // loadFile clears nextFilename itself when it starts the same name; the
                        // explicit reset also covers the case where loadFile skipped it because it
                        // was already loading.
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFilename);
                        AudioCacheService.this.nextFilename = "";
                    }
                }
            }
            else if ("com.lorvedex.ratihpurwasihterbaik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so hasUnsavedChanges stays
                    // true and the next saveIfChanged tries again.
                    AudioCacheService.this.sendCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.nextFilename != null && AudioCacheService.this.nextFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFilename);
                        AudioCacheService.this.nextFilename = "";
                    }
                }
            }
            else if ("com.lorvedex.ratihpurwasihterbaik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // A failed save is reported without details and, like a cancel, leaves the
                    // changes counted as unsaved.
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.nextFilename != null && AudioCacheService.this.nextFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFilename);
                        AudioCacheService.this.nextFilename = "";
                    }
                }
            }
        }
    }

}
