/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts and a status stored in a private
 * SharedPreferences file. Callers start it with an action intent; createLoadIntent builds the load
 * one. onHandleIntent dispatches on the action, records progress through setStatus and keeps the
 * result in a static current playlist that later save and expand requests read. A cancel request
 * is handled in onStartCommand on the main thread: it sets a volatile flag and cancels the active
 * loader or expander, and the worker checks these after each long step. The static isLoading,
 * isSaving and isExpanding queries read the stored status, so other components can call them
 * without a service instance.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1610006478_ac1d1354ad_PlaylistManager extends IntentService {
    
    /**
     * Action names are built from getPrefix() during static initialisation, so getPrefix must stay
     * a static method that returns a constant.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Extra keys use their own fixed prefix, which differs from the action prefix; senders and
     * broadcast receivers must use exactly these strings.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This fits in an int, so the multiplication
     * does not overflow. A load intent that lacks the max-age extra uses this value.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    private LocalBroadcastManager broadcaster;
    
    /**
     * Static, so the playlist outlives each service instance; the IntentService stops once its
     * queue drains, and a later save or expand still finds the playlist within the same process.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    public Audioplayer_1610006478_ac1d1354ad_PlaylistManager() {
        super(Audioplayer_1610006478_ac1d1354ad_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist loads
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610006478_ac1d1354ad_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null if the load was cancelled or failed, the file is stale or missing, or an I/O
     * error occurs. Each of these cases except cancel or fail also sets a status. On success it
     * returns the playlist, sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            long start_millisecs = System.currentTimeMillis();
            loader.open(this, filename);
            
            // This branch leaves the status at the LOADING value the caller set; onHandleIntent
            // then decides whether the load counts as cancelled.
            if (loader.isCancelled() || loader.isFailed())
            {
                return null;
            }
            
            // Check if stale; a non-positive maximum age skips the check
            long playlist_age_millisecs = start_millisecs - loader.timestamp;
            // Example: start 1,000,000, timestamp 900,000, so the age is 100,000, which is fresh
            // under a one-day limit. A timestamp later than the start gives a negative age, which
            // is also treated as stale.
            if (max_age_millisecs > 0 && (playlist_age_millisecs < 0 || playlist_age_millisecs > max_age_millisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // The playlist body is read only after the timestamp passes the staleness check.
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * Reads the same preferences file and "STATUS" key that saveStatus writes. A missing key
     * yields UNKNOWN. valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006478_ac1d1354ad.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Static field initialisers call this, so it must not depend on any instance state.
     */
    public static String getPrefix() {
        return "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006478_ac1d1354ad.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Keeps two copies: the field, which broadcasts include, and the stored copy, which the static
     * queries read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006478_ac1d1354ad.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {                
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast runs.
                editor.commit();
            }    
        }
    }

    /**
     * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error whose
     * filename extra is omitted when null. Otherwise the status goes SAVING, then SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the shared loader field, so a cancel that arrives now targets this saver;
        // onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as both loading and saving, so an expansion reports true from isLoading and
     * isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is created here, so every broadcast must happen after onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so a save in progress can finish
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();    
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Includes the current status field, so callers set the failing status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An absent extra falls back to one day; createLoadIntent passes 0 instead.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;            
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation is checked after the load and takes priority even over a playlist that
            // loaded fully.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                
                // The current playlist is set before the broadcast, so receivers that call
                // getCurrentPlaylist see the new one.
                setCurrentPlaylist(playlist);

                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcast);    
            }
            else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why: for example STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING when the loader failed.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);    
            }
        }
        
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist expandedPlaylist = null;
            
            // Expansion builds on the playlist from an earlier load or expand; without one it
            // fails at once.
            Playlist oldPlaylist = getCurrentPlaylist();
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            String oldPlaylistId = oldPlaylist.id;
            
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // True only when the save flag is set and the filename is not the empty string. A null
            // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
            boolean save_after_expanding = !"".equals(filename);
            save_after_expanding &= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    // The expanded playlist keeps the old id, title and description, and gets its
                    // tracks from four parallel string arrays whose resource ids the caller
                    // supplies.
                    expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                    if (expander != null) {
                        String files[] = res.getStringArray(filesResId);
                        String titles[] = res.getStringArray(titlesResId);
                        String descriptions[] = res.getStringArray(descriptionsResId);
                        String trackTypes[] = res.getStringArray(trackTypesResId);
                        expander.description = oldPlaylist.description;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after build because a cancel can arrive from the main thread while the
            // tracks are being added.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
                return;
            }
            
            if (expandedPlaylist != null) {
                // EXPANDED is stored before AudioService is notified and the broadcast goes out.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expandedPlaylist);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);    
                }

                // The save runs after the expanded broadcast, so receivers see the expansion first
                // and then a separate saved or error broadcast.
                if (save_after_expanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
            }
        }
        
        else if (ACTION_SAVE.equals(action)) {
            // Saves the static current playlist; if none exists, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), filename);    
        }
        
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy. stopSelf then leads to onDestroy, and super still queues the
        // intent, which onHandleIntent ignores.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true; 
            if (loader != null) {
                // Sets the loader state field directly instead of calling a cancel method, the
                // same way onDestroy does.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
