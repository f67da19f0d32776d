/*
 * Drives each PlaylistManager service the way the app does: intents with the manager's own action
 * prefix start a freshly built service, and the test waits on the broadcasts it sends back. The
 * current playlist and status queries are static methods reached by reflection, because their
 * names and visibility differ between managers. Broadcasts records the five broadcast actions and
 * is closed after each test.
 */
package com.lorvedex.ratihpurwasihterbaik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** Runs each scenario against each of the five PlaylistManagers, through its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share one prefix across all five managers, unlike the per-manager action and
     * broadcast names.
     */
    private static final String EXTRA = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            { "1610005420_4a21ffeedb" }, { "1610006427_13e7350b83" }, { "1610006451_2340320908" },
            { "1610006478_ac1d1354ad" }, { "1610006487_657f3bcbf5" } });
    }

    private final String prefix;
    private final Class<? extends Service> type;
    private Application context;
    private Broadcasts broadcasts;

    public PlaylistManagerTest(String id) throws ClassNotFoundException {
        prefix = "com.lorvedex.ratihpurwasihterbaik.Audioplayer_" + id + ".PlaylistManager.";
        type = Class.forName("com.lorvedex.ratihpurwasihterbaik.Audioplayer_" + id + "_PlaylistManager").asSubclass(Service.class);
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        broadcasts = new Broadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
            prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        // The current playlist is static on the manager class, so it is cleared before and after
        // each test to keep one test's playlist out of the next.
        setCurrent(null);
    }

    @After
    public void tearDown() throws Exception {
        broadcasts.close();
        setCurrent(null);
    }

    /**
     * Looks up a declared static method by its exact parameter type, opens it to reflection and
     * calls it with a null receiver; a method declared with another parameter type is not found.
     */
    private Object call(String name, Class<?> parameter, Object argument) throws Exception {
        Method method = type.getDeclaredMethod(name, parameter);
        method.setAccessible(true);
        return method.invoke(null, argument);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        call("setCurrentPlaylist", Playlist.class, playlist);
    }

    private Playlist current() throws Exception {
        Method method = type.getDeclaredMethod("getCurrentPlaylist");
        method.setAccessible(true);
        return (Playlist) method.invoke(null);
    }

    /**
     * Tries each name in turn with the Application passed as a ContextWrapper and returns the
     * boxed result of the first that exists. Only when no name matches does it throw, listing
     * every name tried.
     */
    private Object query(String... names) throws Exception {
        for (String name : names) {
            try {
                return call(name, ContextWrapper.class, context);
            } catch (NoSuchMethodException e) {
                // the manager names this query another way
            }
        }
        throw new NoSuchMethodException(Arrays.toString(names));
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action, null, context, type);
    }

    private ServiceController<? extends Service> start(Intent intent) {
        // Every call builds a new service instance and delivers the intent with start id 1; tests
        // that need one instance for several intents use withIntent on the returned controller.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private Intent run(Intent intent, String broadcast) {
        start(intent);
        // Returns what broadcasts.await gives for the named broadcast, the intent whose extras the
        // tests read.
        return broadcasts.await(prefix + "broadcast." + broadcast);
    }

    private List<String> errors() {
        // The STATUS extra of each ERROR broadcast recorded so far, in the order Broadcasts keeps
        // them.
        return broadcasts.extras(prefix + "broadcast.ERROR", EXTRA + "STATUS");
    }

    private static Playlist playlist(String id, String... tracks) {
        // The tracks array is reused for titles, descriptions and types, so every parallel array
        // has the same length; with no tracks all of them are empty.
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.title = "Title of " + id;
        playlist.tracks = tracks;
        playlist.titles = tracks;
        playlist.descriptions = tracks;
        playlist.types = tracks;
        return playlist;
    }

    private Intent expandIntent(String filename) {
        Intent expand = intent("EXPAND");
        // The resource arrays always come from the 1610006427_13e7350b83 player, whichever manager
        // is under test, so expected tracks and titles are read from those same arrays.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1610006427_13e7350b83_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1610006427_13e7350b83_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1610006427_13e7350b83_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1610006427_13e7350b83_track_types);
        expand.putExtra(EXTRA + "FILENAME", filename);
        // Saving after the expand is why a PLAYLIST_SAVED broadcast follows PLAYLIST_EXPANDED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        // The file is written with PlaylistLoader directly, so the load reads data this test
        // controls.
        new Playlist.PlaylistLoader(playlist("saved", "a.mp3", "b.mp3")).save(context, "saved.playlist");

        Intent loaded = run((Intent) type.getDeclaredMethod("createLoadIntent", Context.class, String.class)
            .invoke(null, context, "saved.playlist"), "PLAYLIST_LOADED");

        assertEquals("saved", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertArrayEquals(new String[] { "a.mp3", "b.mp3" }, current().tracks);
        assertEquals(PlaylistStatus.FRESH, query("readStatus", "getStatus"));
    }

    @Test
    public void aLoadThatFindsNothingUsableSaysWhy() throws Exception {
        Intent missing = intent("LOAD").putExtra(EXTRA + "FILENAME", "none.playlist");
        assertEquals("NOT_FOUND", run(missing, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        new Playlist.PlaylistLoader(playlist("old", "a.mp3")).save(context, "old.playlist");
        // Backdates the file by three days (3 * 86400000 ms) while MAX_AGE_MILLISECS allows one
        // day, so the file exists but is rejected as STALE.
        context.getFileStreamPath("old.playlist").setLastModified(System.currentTimeMillis() - 3 * 86400000L);
        // Cleared so that the PLAYLIST_NOT_LOADED from the missing file is not what the next wait
        // finds.
        broadcasts.received.clear();
        Intent stale = intent("LOAD").putExtra(EXTRA + "FILENAME", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        assertEquals("STALE", run(stale, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty filename is reported on ERROR, not as a not-loaded result.
        Intent unnamed = intent("LOAD").putExtra(EXTRA + "FILENAME", "");
        assertEquals("ERROR_LOADING", run(unnamed, "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(current());
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() throws Exception {
        // A playlist with no tracks; the expand must fill it from the resource arrays.
        setCurrent(playlist("morning"));

        assertEquals("morning", run(expandIntent("expanded.playlist"), "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        String[] files = context.getResources().getStringArray(R.array.audioplayer_1610006427_13e7350b83_files);
        assertArrayEquals(files, current().tracks);
        assertArrayEquals(context.getResources().getStringArray(R.array.audioplayer_1610006427_13e7350b83_titles), current().titles);
        // The expand also reaches AudioService.source, whose tracks must match the files array.
        assertArrayEquals(files, AudioService.source.tracks);
        assertEquals("expanded.playlist", broadcasts.await(prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Reading the file back with a fresh loader checks what was written: the title kept from
        // the playlist and the expanded tracks.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "expanded.playlist");
        Playlist saved = loader.read(context);
        assertEquals("Title of morning", saved.title);
        assertArrayEquals(files, saved.tracks);

        setCurrent(null);
        broadcasts.received.clear();
        // With no current playlist there is nothing to expand, so the request ends in
        // ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", run(expandIntent("x.playlist"), "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savesTheCurrentPlaylistAndRefusesWhatItCannotSave() throws Exception {
        Intent save = intent("SAVE").putExtra(EXTRA + "FILENAME", "current.playlist");
        assertEquals("ERROR_SAVING", run(save, "ERROR").getStringExtra(EXTRA + "STATUS"));

        setCurrent(playlist("current", "c.mp3"));
        broadcasts.received.clear();
        // A current playlist with no FILENAME extra also fails.
        assertEquals("ERROR_SAVING", run(intent("SAVE"), "ERROR").getStringExtra(EXTRA + "STATUS"));

        broadcasts.received.clear();
        assertEquals("current.playlist", run(save, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(context.getFileStreamPath("current.playlist").isFile());
        assertEquals(PlaylistStatus.SAVED, query("readStatus", "getStatus"));
    }

    @Test
    public void cancelStopsALoadOrAnExpand() throws Exception {
        new Playlist.PlaylistLoader(playlist("saved", "a.mp3")).save(context, "saved.playlist");
        setCurrent(playlist("morning"));
        // The cancel lands before the queued expand and load are handled; each ends in one error.
        ServiceController<? extends Service> cancelled = start(intent("CANCEL"));
        // withIntent and startCommand on the same controller deliver the next intents to the one
        // service that took the cancel, with start ids 2 and 3.
        cancelled.withIntent(expandIntent("never.playlist")).startCommand(0, 2);
        cancelled.withIntent(intent("LOAD").putExtra(EXTRA + "FILENAME", "saved.playlist")).startCommand(0, 3);
        // The wait goes through Host, so queued starts and main-looper callbacks run; two errors
        // must arrive within its 20-second limit.
        Host.runUntil(() -> errors().size() >= 2);
        assertEquals(Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_LOADING"), errors().subList(0, 2));
        assertNull(broadcasts.first(prefix + "broadcast.PLAYLIST_LOADED"));
        assertNull(broadcasts.first(prefix + "broadcast.PLAYLIST_EXPANDED"));
        // No file exists for the cancelled expand, even though SAVE_AFTER_EXPANDING was set.
        assertFalse(context.getFileStreamPath("never.playlist").exists());
    }

    @Test
    public void statusQueriesAnswerFromThePersistedStatus() throws Exception {
        // The preferences file is named by the prefix without its trailing dot, and the status is
        // a string under the key STATUS; commit writes it before the queries run.
        String prefs = prefix.substring(0, prefix.length() - 1);
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertEquals(PlaylistStatus.EXPANDING, query("readStatus", "getStatus"));
        // Expected flags: EXPANDING counts as expanding, loading and saving, and SAVED counts as
        // none of them.
        assertEquals(true, query("isExpanding"));
        assertEquals(true, query("isLoading"));
        assertEquals(true, query("isSaving", "isSavingOrExpanding"));

        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "SAVED").commit();
        assertEquals(false, query("isExpanding"));
        assertEquals(false, query("isLoading"));
        assertEquals(false, query("isSaving", "isSavingOrExpanding"));
    }
}
