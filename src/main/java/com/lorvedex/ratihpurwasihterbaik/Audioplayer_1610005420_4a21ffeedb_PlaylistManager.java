/*
 * Runs playlist work (load, expand, save, cancel) on the IntentService worker thread, driven by
 * intents that carry a file name, a maximum age or string-array resource ids. Each step writes a
 * PlaylistStatus both to the volatile field and to SharedPreferences, so the static readStatus and
 * is* helpers can check progress from any ContextWrapper. Results reach other components through
 * local broadcasts and, for loads and expansions, through AudioService callbacks. The last loaded
 * or expanded playlist is held in a static field that later expand and save requests read, so a
 * load normally has to come before either. Cancel intents are handled on the main thread in
 * onStartCommand, which sets flags that the worker checks after each step.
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

public class Audioplayer_1610005420_4a21ffeedb_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610005420_4a21ffeedb.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610005420_4a21ffeedb.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610005420_4a21ffeedb.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610005420_4a21ffeedb.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610005420_4a21ffeedb.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610005420_4a21ffeedb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610005420_4a21ffeedb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610005420_4a21ffeedb.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610005420_4a21ffeedb.PlaylistManager.broadcast.ERROR";

	public static final String KEY_FILENAME = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.FILENAME";

	public static final String KEY_STATUS = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.STATUS";

	public static final String KEY_MAX_AGE_MILLISECS = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String KEY_FILES_RES_ID = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.FILES_RES_ID";

	public static final String KEY_TITLES_RES_ID = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.TITLES_RES_ID";

	public static final String KEY_DESCRIPTIONS_RES_ID = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String KEY_TRACK_TYPES_RES_ID = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String KEY_SAVE_AFTER_EXPANDING = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String KEY_PLAYLIST_ID = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Preference key under which setStatus stores the status name and readStatus looks it up.
	 */
	public static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives a single service instance; written by load, expand and
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onDestroy on the main thread reads it while the worker thread writes it;
	 * broadcastError copies it into the KEY_STATUS extra.
	 */
	private volatile PlaylistStatus status;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by a cancel intent in onStartCommand and never cleared in this class.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced on each load and each save, so onStartCommand and onDestroy cancel whichever loader
	 * ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	public Audioplayer_1610005420_4a21ffeedb_PlaylistManager()
	{
		super("Audioplayer_1610005420_4a21ffeedb_PlaylistManager");
		// UNKNOWN here is only the in-memory value; nothing is written to preferences until
		// setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(final Context context, final String fileName)
	{
		final Intent loadIntent =
				new Intent(ACTION_LOAD, null, context,
						Audioplayer_1610005420_4a21ffeedb_PlaylistManager.class);

		loadIntent.putExtra(KEY_FILENAME, fileName);
		// A zero maximum age turns off the staleness test in loadPlaylist, so a load started from
		// this intent reads the file whatever its age.
		loadIntent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * Returns the playlist only if the file opened, was not cancelled or failed and passed the age
	 * test; every other path returns null, with the reason left in status.
	 */
	private Playlist loadPlaylist(final String fileName,
	                              final long maxAgeMillis)
	{
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();

		if (null != loader)
		{
			PlaylistStatus loadError = null;

			try
			{
				// The time is read before open so that the age is measured against the moment the
				// load began.
				final long currentTime = System.currentTimeMillis();

				loader.open(this, fileName);

				if (!loader.isCancelled() && !loader.isFailed())
				{
					final long fileAge = currentTime-loader.timestamp;

					// A positive max age rejects files that are too old or carry a future
					// timestamp. For example, with maxAgeMillis 1000 and a file written 1500 ms
					// earlier, fileAge is 1500, so the status becomes STALE and nothing is read.
					if (0L < maxAgeMillis && (0L > fileAge || fileAge > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before the caller broadcasts it or
						// stores it in currentPlaylist.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				loadError = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				loadError = PlaylistStatus.ERROR_LOADING;
			}

			// If open reports cancelled or failed without throwing, loadError stays null and the
			// status stays LOADING.
			if (null != loadError)
			{
				setStatus(loadError);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status from the same preference file that persistStatus writes; with no
	 * stored entry it answers UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences("com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610005420_4a21ffeedb.PlaylistManager", Context.MODE_PRIVATE);

		if (null != sharedPreferences && sharedPreferences.contains(STATUS_KEY))
		{
			final String statusText = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());

			// valueOf needs an exact enum constant name, which is what persistStatus stores.
			status = PlaylistStatus.valueOf(statusText);
		}

		return status;
	}

	public static String getActionPrefix()
	{
		// Every ACTION_ and BROADCAST_ constant begins with this prefix; the KEY_ extras use a
		// different one.
		return "com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610005420_4a21ffeedb.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name skips the write and goes straight to
	 * ERROR_SAVING plus an error broadcast carrying the file name.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		boolean saveError = false;

		if (null != playlist && null != fileName && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);

			// Overwrites the loader field, so a cancel arriving during the save marks this saving
			// loader as cancelled.
			loader = new Playlist.PlaylistLoader(playlist);

			if (null != loader)
			{
				try
				{
					loader.save(this, fileName);

					setStatus(PlaylistStatus.SAVED);

					// The saved broadcast goes out only after save returns without throwing.
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					saveError = true;
				}
			}
		}
		else
		{
			saveError = true;
		}

		if (saveError)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(fileName, null);
		}
	}

	/**
	 * Every status change goes through here so the in-memory and persisted copies stay in step.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		persistStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(final String fileName)
	{
		final Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(KEY_FILENAME, fileName);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void persistStatus(final String key, PlaylistStatus status)
	{
		final SharedPreferences sharedPreferences =
				getSharedPreferences("com.lorvedex.ratihpurwasihterbaik.Audioplayer_1610005420_4a21ffeedb.PlaylistManager", Context.MODE_PRIVATE);

		if (null != sharedPreferences)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();

			if (null != editor)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the value is stored before the caller sends the
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String fileName, final String playlistId)
	{
		final Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra holds whatever status is current, so callers set the error status first and
		// then broadcast.
		broadcast.putExtra(KEY_STATUS, status.name());

		if (null != fileName)
		{
			broadcast.putExtra(KEY_FILENAME, fileName);
		}

		if (null != playlistId)
		{
			broadcast.putExtra(KEY_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}

	/**
	 * EXPANDING counts as loading here as well as in isSavingOrExpanding.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);

		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);

		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created before any intent is handled, because every broadcast method depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while the status is SAVING; otherwise a pending or running load
		// is marked cancelled.
		if (PlaylistStatus.SAVING != status && null != loader &&
				(loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (null != expander && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(KEY_FILENAME);
				// The default applies only when the extra is absent; createLoadIntent always
				// supplies zero.
				final long maxAgeMillis = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 86400000L);
				Playlist loadedPlaylist = null;
				boolean loadError = false;

				if (null != fileName && !"".equals(fileName))
				{
					loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);

					// Cancellation is checked before the result, so a load cancelled midway
					// reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled ||
							(null != loader && loader.isCancelled()) ||
							(null != expander && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(fileName, null);
					}
					else if (null != loadedPlaylist)
					{
						if (null != loadedPlaylist)
						{
							final Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on a successful load.
							currentPlaylist = loadedPlaylist;
							broadcast.putExtra(KEY_FILENAME, fileName);
							broadcast.putExtra(KEY_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// Covers NOT_FOUND, STALE and ERROR_LOADING, and also a cancelled or
						// failed open that left the status at LOADING; the status goes in the
						// extra so receivers can tell these apart.
						final Intent broadcast = new Intent();

						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(KEY_STATUS, status.name());
						broadcast.putExtra(KEY_FILENAME, fileName);

						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					loadError = true;
				}

				if (loadError)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// Taken as a local so the whole expansion works on one playlist even if the static
				// field changes.
				final Playlist originalPlaylist = currentPlaylist;

				if (null != originalPlaylist)
				{
					final int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(KEY_FILENAME);
					// Saving is requested only when the flag is set and the name is not empty; a
					// null name passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);

					// A cancel that came in before this intent was handled stops expansion before
					// any resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (null != originalPlaylist)
					{
						final Resources resources = getResources();

						if (null != resources)
						{
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

							if (null != expander)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);

								final Playlist.PlaylistExpander currentExpander = expander;

								// start from the data of the playlist being expanded
								currentExpander.tracks = originalPlaylist.tracks;
								currentExpander.descriptions = originalPlaylist.descriptions;
								currentExpander.titles = originalPlaylist.titles;
								currentExpander.types = originalPlaylist.types;

								expandedPlaylist = currentExpander.addTracks(files, titles,
										descriptions, types).build();
							}
						}
					}

					// The expander may be cancelled from onStartCommand while addTracks runs; that
					// outcome takes priority over a built playlist.
					if (null != expander && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, originalPlaylist.id);
					}
					else if (null != expandedPlaylist)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist before the broadcast and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (null != expandedPlaylist)
						{
							final Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(KEY_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding)
						{
							// Saving runs after the EXPANDED status and broadcast, so receivers
							// first see EXPANDED, then SAVING and SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, originalPlaylist.id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// With no loaded playlist there is no id to report, so both identifiers are
					// left out of the broadcast.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist was last loaded or expanded; if there is none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(KEY_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (null != intent)
		{
			final String action = intent.getAction();

			// Handled here because onStartCommand runs on the main thread as soon as the intent
			// arrives, while onHandleIntent would only see it after the work already queued.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (null != loader)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (null != expander)
				{
					expander.cancel();
				}

				// stopSelf is called before the cancel intent is passed on to the superclass
				// below.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
