package com.lorvedex.ratihpurwasihterbaik;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1610006487_657f3bcbf5_PlaylistManager extends IntentService {
    /**
     * Intents are matched on these exact strings. Changing one breaks any sender or receiver still
     * using the old value.
     */
    private static final String ACTION_LOAD = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006487_657f3bcbf5.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006487_657f3bcbf5.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006487_657f3bcbf5.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006487_657f3bcbf5.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILE_NAME = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_RESULT_STATUS = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.STATUS";
    private static final String EXTRA_RESULT_PLAYLIST_ID = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006487_657f3bcbf5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006487_657f3bcbf5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006487_657f3bcbf5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006487_657f3bcbf5.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006487_657f3bcbf5.PlaylistManager.broadcast.ERROR";
    /**
     * This is the name of the SharedPreferences file that holds the persisted status. getKeyPrefix
     * appends a dot to it.
     */
    private static final String PREFERENCE_KEY_PREFIX = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006487_657f3bcbf5.PlaylistManager";
    private static final String PREFERENCE_KEY_STATUS = "STATUS";

    /**
     * These fields are touched from onStartCommand and onDestroy on the main thread while
     * onHandleIntent runs on the worker thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist is static so it outlives a single service instance. EXPAND and SAVE read
     * whatever an earlier LOAD or EXPAND left here.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an intent for load playlist with the provided filename.
     *
     * @param context    The context.
     * @param filename   The filename of the playlist to load.
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever
        // its age. Without this extra, onHandleIntent defaults to one day.
        Intent intent = new Intent(Audioplayer_1610006487_657f3bcbf5_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1610006487_657f3bcbf5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a playlist from the specified filename.
     *
     * @param filename     The filename of the playlist to load.
     * @param maxAgeMillis The maximum age of the playlist file.
     * @return The loaded playlist or null if the playlist file either does not exist or it's older than {@code maxAgeMillis}.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	    // If the loader reports cancelled or failed after open, null is returned and status is
	    // left as it was.
	    Playlist playlist = null;

        // The loader is kept in the field so onStartCommand and onDestroy can mark it cancelled
        // mid-read.
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader == null){
            return playlist;
        }

        try {
            // The time is taken before open, so time spent opening does not count toward the
            // file's age.
            long currentTimeMillis = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            if(playlistLoader.isCancelled() || playlistLoader.isFailed()){
                return playlist;
            }

            // check whether the playlist file is too old
            if(maxAgeMillis > 0){
                long lastModifiedMillis = playlistLoader.timestamp;

                long dateDiff = currentTimeMillis - lastModifiedMillis;
                // A negative difference means a modification time in the future, which counts as
                // stale. Example: maxAgeMillis 86400000 and a file modified 25 hours ago gives
                // 90000000, which is stale.
                if(dateDiff < 0 || dateDiff > maxAgeMillis){
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

            }
            playlist = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);

            // This runs even when onHandleIntent later suppresses the LOADED broadcast because of
            // a cancel.
            AudioService.onPlaylistLoaded(playlist);

        }catch(FileNotFoundException fileNotFoundException){
            // FileNotFoundException is a subclass of IOException, so this catch must stay before
            // the IOException one to compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        }catch(IOException ioException){
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Retrieves the current PlaylistManager status.
     *
     * @param context The context.
     * @return The status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Status is UNKNOWN when no status has been stored yet. valueOf throws
        // IllegalArgumentException for a stored name that matches no PlaylistStatus constant, so
        // renaming constants breaks previously stored values.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_KEY_PREFIX, Context.MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains(PREFERENCE_KEY_STATUS)){
            String statusName = sharedPreferences.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getKeyPrefix(){
		return PREFERENCE_KEY_PREFIX + ".";
	}

    public Audioplayer_1610006487_657f3bcbf5_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audioplayer_1610006487_657f3bcbf5_PlaylistManager");
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist){
        Audioplayer_1610006487_657f3bcbf5_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a playlist with the provided filename.
     *
     * @param playlist       The playlist to save.
     * @param filenameToSave The filename under which to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String filenameToSave) {
        // A null playlist or a null or empty filename ends as ERROR_SAVING with an error
        // broadcast, without writing anything.
        boolean errorOccurred = false;

        if(playlist == null || filenameToSave == null || "".equals(filenameToSave)){
            errorOccurred = true;
        }else{
            setStatus(PlaylistStatus.SAVING);
            // The loader is stored in the field. onDestroy does not cancel it while status is
            // SAVING, so teardown does not cut a write short.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null){
                return;
            }else{
                try{
                    playlistLoader.save(this, filenameToSave);

                    // commit in writeStatus is synchronous, so a receiver calling readStatus
                    // already sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filenameToSave);
                }catch(IOException ioException){
                    ioException.printStackTrace();
                    errorOccurred = true;
                }
            }
        }

        if(errorOccurred){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSave, null);
        }
    }

    /**
     * Sets the current PlaylistManager status.
     *
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status){
        // The field and the preference file are both updated. Static readers such as isLoading see
        // only the persisted copy.
        this.status = status;
        writeStatus(PREFERENCE_KEY_STATUS, status);
    }

    /**
     * Sends an intent for playlist save notification.
     *
     * @param filenameToSave The filename under which the playlist was saved.
     */
    private void broadcastPlaylistSaved(String filenameToSave) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_NAME, filenameToSave);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Write the current PlaylistManager status to a preference file.
     *
     * @param key   The preference key.
     * @param value The {@link PlaylistStatus} value.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_KEY_PREFIX, MODE_PRIVATE);
        if(sharedPreferences != null){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null){
                editor.putString(key, value.name());
                // commit() writes synchronously, so the status is stored before the caller's next
                // broadcast. apply() gives no such ordering.
                editor.commit();
            }
        }
    }

    /**
     * Sets an intent for error notification.
     *
     * @param filename   The filename involved in the error.
     * @param playlistId The id of the playlist involved in the error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent, so callers must set the specific error status before calling
        // this.
        intent.putExtra(EXTRA_RESULT_STATUS, status.name());
        if(filename != null){
            intent.putExtra(EXTRA_FILE_NAME, filename);
        }
        if(playlistId != null){
            intent.putExtra(EXTRA_RESULT_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Checks whether the background playlist expander is expanding a list.
     * Note that due to the way this value has to be read and written,
     * there could be a wrong prediction, thought that's highly unlikely.
     *
     * @param context The context.
     * @return {@code true} if the service is expanding a list, {@code false}
     * otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the background playlist loader is loading a list.
     * Note that due to the way this value has to be read and written,
     * there could be a wrong prediction, thought that's highly unlikely.
     *
     * @param context The context.
     * @return {@code true} if the service is loading a list, {@code false}
     * otherwise.
     */
	static boolean isLoading(ContextWrapper context){
		PlaylistStatus status = readStatus(context);

		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * Checks whether the background playlist loader is saving a list.
     * Note that due to the way this value has to be read and written,
     * there could be a wrong prediction, thought that's highly unlikely.
     *
     * @param context The context.
     * @return {@code true} if the service is saving a playlist, {@code false} otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as saving, because an expansion can end in savePlaylist.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running. A load that is pending or running is marked
        // cancelled.
        if(status != PlaylistStatus.SAVING && playlistLoader != null){
            if(playlistLoader.isRunning() || playlistLoader.isPending()){
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(playlistExpander != null){
            if(playlistExpander.isRunning() || playlistExpander.isPending()){
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null){
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)){
                // LOADING is persisted before the filename is checked, so it is briefly visible
                // even for a request rejected at once.
                setStatus(PlaylistStatus.LOADING);
                final String filenameToLoad = intent.getStringExtra(EXTRA_FILE_NAME);
                // Without this extra the age limit is one day. createLoadIntent always puts 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if(filenameToLoad == null || "".equals(filenameToLoad)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameToLoad, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filenameToLoad, maxAgeMillis);

                // Any cancel signal (the service flag, the loader, or an expander still held from
                // an earlier request) yields CANCELLED_LOADING instead of LOADED or NOT_LOADED.
                if(!cancelled && !(playlistLoader != null && playlistLoader.isCancelled())
                              && !(playlistExpander != null && playlistExpander.isCancelled())){

                    if(playlist != null){
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new one.
                        setCurrentPlaylist(playlist);
                        resultIntent.putExtra(EXTRA_FILE_NAME, filenameToLoad);
                        resultIntent.putExtra(EXTRA_RESULT_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }else{
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why loading failed: NOT_FOUND, STALE,
                        // ERROR_LOADING, or still LOADING when the loader failed after open.
                        resultIntent.putExtra(EXTRA_RESULT_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILE_NAME, filenameToLoad);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }else{
                    // loading cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filenameToLoad, null);
                }
            }else if(ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if(playlist == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;

                // The ids default to 0, and getStringArray throws Resources.NotFoundException for
                // id 0, so all four extras must be supplied.
                final int fileResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
                String playlistFilename = intent.getStringExtra(EXTRA_FILE_NAME);
                // An empty filename disables saving but a missing one does not. In that case
                // savePlaylist reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if(!cancelled){
                    if(playlist != null){
                        Resources resources = getResources();
                        if(resources != null){
                            // Id and title come from the current playlist. The remaining fixed
                            // fields are copied below.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if(playlistExpander != null){
                                final String[] fileNames = resources.getStringArray(fileResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // initialize playlist expander with
                                // constant members
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;

                                expandedPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }else{
                    // cancelled before expanding started
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(playlistExpander != null && playlistExpander.isCancelled()){
                    // expanding have been cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }else if(expandedPlaylist != null){
                    setStatus(PlaylistStatus.EXPANDED);

                    // This receives the expanded playlist, which also becomes current just below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null){
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast, as in the load path.
                        setCurrentPlaylist(expandedPlaylist);
                        resultIntent.putExtra(EXTRA_RESULT_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so status moves on to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    if(saveAfterExpanding){
                        savePlaylist(expandedPlaylist, playlistFilename);
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }else if(ACTION_SAVE.equals(action)){
                // savePlaylist sets SAVING again. A null current playlist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();

                
                final String filenameToSave = intent.getStringExtra(EXTRA_FILE_NAME);
                savePlaylist(playlist, filenameToSave);
            }else if(ACTION_CANCEL.equals(action)){
                // nothing to do
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onStartCommand runs on the main thread immediately, while
        // queued intents wait behind the one being handled.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
            // The flag is never reset, so later requests handled by this instance also see it set.
            cancelled = true;
            if(playlistLoader != null){
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null){
                playlistExpander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
