/*
 * Runs playlist work on a background worker thread, where each queued intent loads a playlist
 * file, expands the current playlist from string-array resources, saves it, or is a cancel
 * request. Progress is kept as a PlaylistStatus in a field and in shared preferences, so the
 * static isLoading, isExpanding and isSaving checks can read it from any context. Results go out
 * as local broadcasts carrying the filename, playlist id and status name. The static
 * currentPlaylist is shared: a successful load or expand replaces it, and expand and save read it,
 * so they need an earlier load, expand or setCurrentPlaylist call.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvedex.ratihpurwasihterbaik.Playlist.PlaylistExpander;
import com.lorvedex.ratihpurwasihterbaik.Playlist.PlaylistLoader;
import com.lorvedex.ratihpurwasihterbaik.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1610006427_13e7350b83_PlaylistManager extends IntentService {
    /**
     * Broadcast and action names build on this prefix; extras use the separate EXTRA_PREFIX below.
     */
    public static final String PREFIX_ID = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006427_13e7350b83.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.";
    
    public static final String PLAYLIST_NOT_LOADED = PREFIX_ID + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_LOADED = PREFIX_ID + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = PREFIX_ID + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = PREFIX_ID + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR = PREFIX_ID + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    public static final String ACTION_LOAD = PREFIX_ID + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX_ID + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX_ID + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX_ID + "action.CANCEL";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used only when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    private static final String PREFS_NAME = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006427_13e7350b83.PlaylistManager";
    private static final String STATUS = "STATUS";
    
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with callers of the static
     * accessors.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when nothing has been stored
     * yet; setStatus only writes enum names, so valueOf can parse what this class wrote.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(STATUS)) {
            ret = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return ret;
    }
    
    public static String getPrefix() {
        return PREFIX_ID;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may be followed
     * by a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns null when the loader stops itself, when the file is stale, or on any IO error; each
     * failure except a stopped loader also sets a status that the caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist ret = null;
        
        // Assigned before open so that a cancel arriving on the main thread can mark this loader
        // as cancelled mid-load.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                	// the loader was stopped, nothing to load
                } else {
                	// Example: now = 10,000, timestamp = 4,000, max = 5,000 gives an age of 6,000,
                	// which is over the limit, so the result is STALE and null; a negative age
                	// (timestamp in the future) is also stale, and max <= 0 skips the check.
                	long li_file_age = now - loader.timestamp;
	                if (max_age_millisecs > 0 &&
	                    (li_file_age < 0 || li_file_age > max_age_millisecs)) {
	                    setStatus(PlaylistStatus.STALE);
	                } else {
	                    ret = loader.read(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    // AudioService is told about the playlist before the caller broadcasts
	                    // PLAYLIST_LOADED.
	                    AudioService.onPlaylistLoaded(ret);
	                }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return ret;
    }

    /**
     * Null or empty input reports ERROR_SAVING without touching any file; the error broadcast may
     * then carry no filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the loader is replaced so onDestroy will not cancel a save in
            // progress.
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Set in onCreate, which runs before any onHandleIntent call, so the broadcast helpers can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * IntentService needs this no-argument constructor; the name labels its worker thread.
     */
    public Audioplayer_1610006427_13e7350b83_PlaylistManager() {
        super(Audioplayer_1610006427_13e7350b83_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 disables the staleness check, so the file is read whatever its age; the
     * caller still has to start the service with this intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610006427_13e7350b83_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a write is not cut short when the service
		// stops.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
        	final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                final long max_age_millisecs =
                        intent.getLongExtra(
                            EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                	Playlist playlist = loadPlaylist(
                        filename, max_age_millisecs);
                	// Cancellation wins over any result; the expander check also covers an
                	// expander cancelled by an earlier intent handled by this same instance.
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
                	} else if (playlist != null) {
                		broadcastLoaded(filename, playlist);
                	} else {
	                	// Reached for STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
	                	// stopped itself; the status name tells receivers which.
	                	Intent broadcast = new Intent();
		                broadcast.setAction(PLAYLIST_NOT_LOADED);
		                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                broadcast.putExtra(EXTRA_STATUS, status.name());
		                broadcast.putExtra(EXTRA_FILENAME, filename);
		                broadcastManager.sendBroadcast(broadcast);
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = Audioplayer_1610006427_13e7350b83_PlaylistManager.currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = source.id;
                    // Missing extras give resource id 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four ids.
                    final int files_res_id =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra to be true and the filename to be non-empty; a null
                    // filename passes this test and later makes savePlaylist report ERROR_SAVING.
                    final boolean save_after_expanding =
                        !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel received before this intent ran stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] ls_files = resources.getStringArray(files_res_id);           
                                String[] ls_titles = resources.getStringArray(titles_res_id);           
                                String[] ls_descriptions = resources.getStringArray(descriptions_res_id);           
                                String[] ls_track_types = resources.getStringArray(track_types_res_id);
                                // Description and author are copied from the source playlist onto
                                // the expanded one.
                                expander.description = source.description;
                                expander.author = source.author;
                                playlist = expander
                                    .addTracks(ls_files, ls_titles, ls_descriptions, ls_track_types)
                                    .build();
                            }
                        }
                    }
                    
                    // Checked after build so that a cancel during expansion discards the result.
                    if ((expander != null && expander.isCancelled())) {
	            	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
    			    } else if (playlist != null) {
                	    // Order matters: status, then AudioService, then the broadcast (which
                	    // replaces currentPlaylist), then an optional save that moves the status
                	    // on to SAVING and then SAVED or ERROR_SAVING.
                	    setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpanded(playlist);

                        if (save_after_expanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist =
                    Audioplayer_1610006427_13e7350b83_PlaylistManager.currentPlaylist;
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect during the
     * current job instead of waiting behind it; the cancel intent is still passed to super and
     * queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		// Never reset to false, so every later load or expand handled by this instance is
    		// reported as cancelled.
    		cancelled = true;
    		if (loader != null) {
    			loader.state = LoaderState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		stopSelf();
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The field serves this instance's broadcasts, and the preference serves the static getStatus
     * checks.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }
    
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes to disk before returning, so the stored status is in place before
                // the broadcast that follows it.
                editor.commit();
            }
        }
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Always includes the current status name; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers that call getCurrentPlaylist get this playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the source playlist with the expanded one before receivers are notified.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
}
