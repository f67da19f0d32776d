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
 * This intent service loads, expands and saves playlists on a background thread so as to leave the UI thread free
 * for other things. Results are reported through local broadcasts.
 */
public class Audioplayer_1610006451_2340320908_PlaylistManager extends IntentService {
	
	/**
	 * These four actions are the requests this service accepts; any other action is ignored by
	 * onHandleIntent.
	 */
	public static final String ACTION_LOAD = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006451_2340320908.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006451_2340320908.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006451_2340320908.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006451_2340320908.PlaylistManager.action.SAVE";
	
	/**
	 * Results go out as local broadcasts, so only receivers registered in this app's process with
	 * LocalBroadcastManager get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006451_2340320908.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006451_2340320908.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006451_2340320908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006451_2340320908.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006451_2340320908.PlaylistManager.broadcast.ERROR";
	
	// Name of the shared preferences file holding the last status
	private static final String STATUS_SHARED_PREFS = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006451_2340320908.PlaylistManager";
	// Shared preferences key of the last status
	private static final String STATUS = "STATUS";
	
	/**
	 * The extra keys use a shorter prefix than the actions, so getActionPrefix() does not match
	 * them.
	 */
	public static final String EXTRA_FILENAME = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Set when a CANCEL request arrives.
	 */
	private volatile boolean cancelled;

	/**
	 * The last status of the manager
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The broadcaster is used to send the result intents
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Handles the loading and saving of the playlist.
	 * This must be a member variable so that it can be cancelled.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	/**
	 * Handles the expanding task of the playlist.
	 * This must be a member variable so that it can be cancelled.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives each service instance. EXPAND and SAVE read it, and a successful load
	 * or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1610006451_2340320908_PlaylistManager() {
		super("Audioplayer_1610006451_2340320908_PlaylistManager");
	}
	
	/**
	 * Matches the start of every ACTION_ constant above.
	 */
	public static String getActionPrefix() {
		return "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610006451_2340320908.PlaylistManager.";
	}

	/**
	 * EXPANDING counts as loading, and isSaving counts it as saving too, because an expand can end
	 * with a save.
	 */
	static boolean isLoading( ContextWrapper ctxWrapper ) {
		PlaylistStatus status = readStatus( ctxWrapper );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving( ContextWrapper ctxWrapper ) {
		PlaylistStatus status = readStatus( ctxWrapper );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding( ContextWrapper ctxWrapper ) {
		return readStatus( ctxWrapper ) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets the last status of this service by reading from the shared preferences.
	 * @param ctxWrapper the Service or activity context
	 * @return the last saved status of this playlist manager
	 */
	static PlaylistStatus readStatus( ContextWrapper ctxWrapper ) {
		
		// Stays UNKNOWN when nothing has been stored yet.
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = ctxWrapper.getSharedPreferences( STATUS_SHARED_PREFS, Context.MODE_PRIVATE);

		if( settings != null && settings.contains( STATUS ) ) {
			// The stored string must be the name of a PlaylistStatus constant; valueOf throws
			// IllegalArgumentException otherwise.
			readStatus = PlaylistStatus.valueOf( settings.getString( STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}

		return readStatus;

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy() {
		
		// Do not cancel any saves in progress
		if( !PlaylistStatus.SAVING.equals( status )
				&& fileLoader != null
				&& ( fileLoader.isPending() || fileLoader.isRunning() ) ) {
			
			// This sets the state directly; a write that is already running is left alone while
			// the status is SAVING.
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
		}
		
		if( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Handles one load, expand or save request on this background thread
	 */
	@Override
	protected void onHandleIntent( Intent intent ) {
		
		// Null intents are ignored.
		if( intent != null ) {
	        
			String action = intent.getAction();
			
	        if ( ACTION_LOAD.equals( action ) ) {
	        	
	        	// Set before the filename is checked, so isLoading reports true from this point
	        	// on.
	        	setStatus( PlaylistStatus.LOADING );

	    		String filename = intent.getStringExtra( EXTRA_FILENAME );

		        // The default of 86400000 ms is 24 h (24 * 60 * 60 * 1000).
		        long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
		        
		        // A null or empty filename fails at once. A null name is left out of the error
		        // broadcast.
		        if( filename == null || "".equals( filename ) ) {

	        		setStatus( PlaylistStatus.ERROR_LOADING );

	        		broadcastError( filename, null );
		        	
		        	return;
		        }
		        
	        	Playlist loadedObject = loadPlaylist( filename, maxAgeMillis );

		        // Checked after the load, so a cancel overrides whatever status loadPlaylist set.
		        // The result is dropped and currentPlaylist is not replaced.
		        if ( cancelled
		        		|| ( fileLoader != null && fileLoader.isCancelled() )
		        		|| ( expander != null && expander.isCancelled() ) ) {

	        		setStatus( PlaylistStatus.CANCELLED_LOADING );

	        		broadcastError( filename, null );
		        	
		        	return;
	        	}

				// A null result is reported with the status loadPlaylist left: STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING if the loader was cancelled or failed.
				if( loadedObject != null) {
					
					broadcastPlaylistLoaded( loadedObject, filename );

				} else {

					broadcastPlaylistNotLoaded( filename );

				}
	        	
	        } else if ( ACTION_EXPAND.equals( action ) ) {

	        	setStatus( PlaylistStatus.EXPANDING );

	        	// Expanding always works on the shared currentPlaylist; the intent carries no
	        	// playlist.
	        	Playlist playlist = currentPlaylist;

	        	if( playlist == null ) {

	        		setStatus( PlaylistStatus.ERROR_EXPANDING );
	        		broadcastError( null, null );

	        		return;
	        	}

	        	Playlist expanded = null;
	        	
	        	// The id is captured now because a successful expand replaces currentPlaylist.
	        	String playlistId = playlist.id;
	        	
	        	// Each of the four ids must name a string-array resource. The default of 0 makes
	        	// getStringArray throw Resources.NotFoundException.
	        	int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
	        	int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
	        	int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
	        	int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
	        	String filename = intent.getStringExtra( EXTRA_FILENAME );
	        	// True only when a save was asked for and the filename is not empty. A null
	        	// filename still passes here, and savePlaylist then reports ERROR_SAVING.
	        	boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
	        	
		        if ( cancelled ) {

	        		setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	        		broadcastError( null, playlistId );

	        		return;
	        	} else {
	        		
			        Resources resources = getResources();
			        if( resources != null ) {

			        	// Kept in a field so onStartCommand and onDestroy can cancel it while
			        	// addTracks runs.
			        	expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );

			        	if( expander != null ) {
				        	String[] runtimeFiles = resources.getStringArray( filesResId );
				        	String[] runtimeTitles = resources.getStringArray( titlesResId );
				        	String[] runtimeDescriptions = resources.getStringArray( descriptionsResId );
				        	String[] trackTypes = resources.getStringArray( trackTypesResId );

		        			// Copy the metadata of the original playlist
		        			Playlist.PlaylistExpander currentExpander = expander;
		        			currentExpander.author = playlist.author;

				        	// The four arrays are passed by position, in this order.
				        	expanded = currentExpander.addTracks( runtimeFiles, runtimeTitles, runtimeDescriptions, trackTypes ).build();
				        	
			        	}
			        	
			        }
	        	}

		        // A cancel that lands during addTracks discards the result.
		        if ( expander != null && expander.isCancelled() ) {

	        		setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	        		broadcastError( null, playlistId );
		        	
		        	return;
	        	}

	        	if( expanded != null ) {

	        		// The status is set before the broadcast, so receivers that call readStatus
	        		// see EXPANDED.
	        		setStatus( PlaylistStatus.EXPANDED );
	        		
	        		AudioService.onPlaylistExpanded( expanded );
	        		
	        		broadcastPlaylistExpanded( expanded );
	        		
	        		// savePlaylist moves the status on to SAVING and then SAVED or ERROR_SAVING.
	        		if( saveAfterExpanding ) {
	        			
	        			// May reset status
	        			savePlaylist( expanded, filename );
	        			
	        		}
	        		
	        	} else {
	        		
	        		setStatus( PlaylistStatus.ERROR_EXPANDING );
	        		
	        		broadcastError( null, playlistId );
	        		
	        	}
	        	
	        } else if( ACTION_SAVE.equals( action ) ) {
	        	
	        	setStatus( PlaylistStatus.SAVING );

	        	String filename = intent.getStringExtra( EXTRA_FILENAME );
	        	// A null currentPlaylist or a null or empty filename ends in ERROR_SAVING.
	        	savePlaylist( currentPlaylist, filename );
	        	
	        } else if( ACTION_CANCEL.equals( action ) ) {
	        	
	        	/*
	        	 * Cancelling is handled in onStartCommand
	        	 */
	        	
	        }
			
		}
		
	}
	
	/**
	 * Loads the playlist with the given filename from the application's storage area
	 * @param filename
	 * @param maxAgeMillis if the playlist is older than this then it is regarded as 'stale'; 0 disables the check
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
		
		Playlist loadedObject = null;

		fileLoader = new Playlist.PlaylistLoader();

		if( fileLoader != null ) {

			try {
				
				// Taken before open(), so the age is measured from when the request started.
				long timestamp = System.currentTimeMillis();
				
				// Reads the saved timestamp used below to check whether the playlist is stale
				fileLoader.open( this, filename );

				// If open() was cancelled or failed without throwing, the status stays LOADING and
				// null is returned.
				if( !fileLoader.isCancelled() && !fileLoader.isFailed() ) {
					
					long playlistAge = timestamp - fileLoader.timestamp;
					
					// A negative age means the saved timestamp is later than now. Example: max
					// 86400000, saved 25 h ago, so the age is 90000000 > max, giving STALE and no
					// read.
					if( maxAgeMillis > 0 && ( playlistAge < 0 || playlistAge > maxAgeMillis ) ) {
						
						setStatus( PlaylistStatus.STALE );
						
					} else {
						
						loadedObject = fileLoader.read( this );

						setStatus( PlaylistStatus.FRESH );
						
						// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded( loadedObject );

					}

				}
				
			} catch( FileNotFoundException fnfe ) {
				
				// This catch must stay before IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus( PlaylistStatus.NOT_FOUND );
				
			} catch (IOException e) {

				setStatus( PlaylistStatus.ERROR_LOADING );
				
				e.printStackTrace();
			}
			
		}
		
		return loadedObject;
		
	}

	private void savePlaylist( Playlist playlist, String filename ) {
		
		// Invalid arguments skip the write and fall through to ERROR_SAVING.
		if( playlist != null && filename != null && !"".equals( filename ) ) {

        	setStatus( PlaylistStatus.SAVING );

        	// This replaces the loader field, so a CANCEL or onDestroy now targets this write.
        	fileLoader = new Playlist.PlaylistLoader( playlist );

			if( fileLoader != null ) {

				try {

					fileLoader.save( this, filename );

					setStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved( filename );
					
					// Returning here keeps the error path below for failures only.
					return;

				} catch( IOException e ) {

					e.printStackTrace();

				}

			}
			
		}

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
		
	}

	private void broadcastPlaylistExpanded( Playlist expanded ) {
		
		Intent expandedMessage = new Intent();
		expandedMessage.setAction( ACTION_PLAYLIST_EXPANDED );
		expandedMessage.addCategory( Intent.CATEGORY_DEFAULT );
		// Store the expanded playlist in a static member
		currentPlaylist = expanded;
		expandedMessage.putExtra( EXTRA_PLAYLIST_ID, expanded.id );

		broadcaster.sendBroadcast( expandedMessage );
		
	}

	private void broadcastPlaylistSaved( String filename ) {
		
		Intent savedMessage = new Intent();
		savedMessage.setAction( ACTION_PLAYLIST_SAVED );
		savedMessage.addCategory( Intent.CATEGORY_DEFAULT );
		savedMessage.putExtra( EXTRA_FILENAME, filename );

		broadcaster.sendBroadcast( savedMessage );
		
	}

	private void broadcastPlaylistLoaded( Playlist loadedObject, String filename ) {

		Intent loadedMessage = new Intent();
		loadedMessage.setAction( ACTION_PLAYLIST_LOADED );
		loadedMessage.addCategory( Intent.CATEGORY_DEFAULT );
		// Store the loaded playlist in a static member
		currentPlaylist = loadedObject;
		loadedMessage.putExtra( EXTRA_FILENAME, filename );
		loadedMessage.putExtra( EXTRA_PLAYLIST_ID, loadedObject.id );

		broadcaster.sendBroadcast( loadedMessage );
		
	}

	private void broadcastPlaylistNotLoaded( String filename ) {
		
		/*
		 * Copy the status to the intent so that a client
		 * will know what to do further
		 */
		Intent notLoadedMessage = new Intent();
		notLoadedMessage.setAction( ACTION_PLAYLIST_NOT_LOADED );
		notLoadedMessage.addCategory( Intent.CATEGORY_DEFAULT );
		// Carries the status name, so a receiver can turn it back with PlaylistStatus.valueOf.
		notLoadedMessage.putExtra( EXTRA_STATUS, status.name() );
		notLoadedMessage.putExtra( EXTRA_FILENAME, filename );
		
		broadcaster.sendBroadcast( notLoadedMessage );
		
	}

	private void broadcastError( String filename, String playlistId ) {
		
		/*
		 * Copy the status to the intent so that a client
		 * will know what to do further
		 */
		Intent errorMessage = new Intent();
		errorMessage.setAction( ACTION_ERROR );
		errorMessage.addCategory( Intent.CATEGORY_DEFAULT );
		errorMessage.putExtra( EXTRA_STATUS, status.name() );

		// Extras are added only when non-null; receivers must allow either one to be missing.
		if( filename != null ) {
			errorMessage.putExtra( EXTRA_FILENAME, filename );
		}

		if( playlistId != null ) {
			errorMessage.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}

		broadcaster.sendBroadcast( errorMessage );
		
	}

	/**
	 * Sets the status and saves it in the shared preferences
	 * @param status the new status
	 */
	private void setStatus( PlaylistStatus status ) {
		
		// The field serves this instance's broadcasts and onDestroy. The preference serves the
		// static is*() queries from other components.
		this.status = status;
		
		saveStatus( STATUS, status );
		
	}
	
	/**
	 * Saves the current status in the shared preferences
	 * @param preferenceKey the key to use in the shared preferences
	 * @param status the current status
	 */
	private void saveStatus( String preferenceKey, PlaylistStatus status ) {
		
		SharedPreferences settings = getSharedPreferences( STATUS_SHARED_PREFS, Context.MODE_PRIVATE );

		if( settings != null ) {
			
			SharedPreferences.Editor prefsEd = settings.edit();
			
			if( prefsEd != null ) {
				prefsEd.putString( preferenceKey, status.name() );
				// commit() writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				prefsEd.commit();
			}
			
		}
		
	}

	/**
	 * A CANCEL request is handled here at once, before any queued intents are processed
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// earlier work is still running instead of waiting behind it.
		if( intent != null ) {
			
			String action = intent.getAction();
			
			if( ACTION_CANCEL.equals( action ) ) {
	        	cancelled = true;
	        	if( fileLoader != null ) {
	        		fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if( expander != null ) {
	        		expander.cancel();
	        	}
	        	// stopSelf() without a start id stops the service even when requests are still
	        	// queued.
	        	stopSelf();
			}
		}

		return super.onStartCommand( intent, flags, startId );
	}
	
	/**
	 * This is for the client to call to request to load a playlist
	 * @param context the client's context
	 * @param filename the filename of the serialized playlist to be loaded
	 * @return the start-up intent for this service to use
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		
		Intent startupIntent = new Intent( ACTION_LOAD, null,
				context, Audioplayer_1610006451_2340320908_PlaylistManager.class );
		startupIntent.putExtra( EXTRA_FILENAME, filename );
		// At start-up a playlist should not be rejected due to its age
		startupIntent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		
		return startupIntent;
	}
}
