/*
 * Starts each of four player screens through its real lifecycle and checks what the user sees: the
 * listed tracks, the saved playlist used on the next start, and the track info dialog or toast.
 * Each parameter row supplies what differs per screen: its id, the fourth info label, its error
 * field and its manager's status method. Screens opened by open are torn down after each test.
 */
package com.lorvedex.ratihpurwasihterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs each job on each of the four screens, started as Android starts an activity. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            { "1610006427_13e7350b83", "Genre", "errorMessage", "getStatus" },
            { "1610006451_2340320908", "Year", "errorMessage", "readStatus" },
            { "1610006478_ac1d1354ad", "Genre", "resolveErrorMessage", "readStatus" },
            { "1610006487_657f3bcbf5", "Genre", "lastErrorFilename", "readStatus" } });
    }

    private final String id;
    private final Class<? extends AudioPlayerActivity> type;
    private final String fourthLabel;
    private final String errorField;
    private final List<ActivityController<? extends AudioPlayerActivity>> screens = new ArrayList<>();
    private final Method status;
    private Application context;

    public ScreenTest(String id, String fourthLabel, String errorField, String statusMethod) throws ReflectiveOperationException {
        this.id = id;
        this.type = Class.forName("com.lorvedex.ratihpurwasihterbaik.Audioplayer_" + id).asSubclass(AudioPlayerActivity.class);
        this.fourthLabel = fourthLabel;
        this.errorField = errorField;
        // Resolved once per instance; the method is static and takes the context as a
        // ContextWrapper, so status() invokes it with a null receiver.
        this.status = Class.forName("com.lorvedex.ratihpurwasihterbaik.Audioplayer_" + id + "_PlaylistManager")
            .getDeclaredMethod(statusMethod, ContextWrapper.class);
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clears the manager's static current playlist so one from an earlier test is not reused;
        // the (Object) cast passes null as the single argument rather than as a null varargs
        // array.
        status.getDeclaringClass().getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Object) null);
    }

    @After
    public void tearDown() {
        // Every screen opened in the test is paused, stopped and destroyed, and the metadata and
        // exceptions registered on ShadowMediaMetadataRetriever are cleared for the next test.
        for (ActivityController<? extends AudioPlayerActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        ShadowMediaMetadataRetriever.reset();
    }

    /** What the screen's PlaylistManager reports for its last request. */
    private PlaylistStatus status() {
        try {
            // Reflection failures become AssertionError so this can run inside the BooleanSupplier
            // lambdas given to Host.runUntil.
            return (PlaylistStatus) status.invoke(null, context);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String[] array(String name) {
        // Each screen has its own arrays named audioplayer_<id>_<name>, so the resource id is
        // found by name at run time; a missing array yields id 0, which getStringArray rejects.
        return context.getResources().getStringArray(
            context.getResources().getIdentifier("audioplayer_" + id + "_" + name, "array", context.getPackageName()));
    }

    /** Starts the screen and lets its playlist load; returns its list. */
    private RecyclerView open(ActivityController<? extends AudioPlayerActivity> controller) throws Exception {
        // Recorded before setup so tearDown ends the screen even if setup or the wait fails.
        screens.add(controller);
        controller.setup();
        RecyclerView list = controller.get().findViewById(R.id.list);
        Host.runUntil(() -> list.getAdapter().getItemCount() > 0 && list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    private String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    /** Taps a track's info control; returns dialog 2 once the fetch is over, or null without it. */
    private AlertDialog tapInfo(RecyclerView list, int position) throws Exception {
        AudioPlayerActivity activity = (AudioPlayerActivity) list.getContext();
        // Both shadows are reset so that the latest dialog and toast seen below come from this
        // tap.
        ShadowDialog.reset();
        ShadowToast.reset();
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.info).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The tap must show a progress dialog at once, and it must be the activity's managed
        // dialog 3; the wait ends when dialog 3 is gone.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertSame(progress, shadowOf(activity).getDialogById(3));
        Host.runUntil(() -> shadowOf(activity).getDialogById(3) == null);
        return (AlertDialog) shadowOf(activity).getDialogById(2);
    }

    @Test
    public void listsItsPlaylistAndLoadsTheSavedOneOnTheNextStart() throws Exception {
        String[] titles = array("titles");
        RecyclerView list = open(Robolectric.buildActivity(type));
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(titles[0], title(list, 0));
        // The first start saves its playlist to audioplayer_<id>.playlist, and status SAVED is
        // awaited so the second start finds a finished file.
        assertTrue(context.getFileStreamPath("audioplayer_" + id + ".playlist").isFile());
        Host.runUntil(() -> status() == PlaylistStatus.SAVED);

        // A second activity of the same type must find that file: same item count, same last
        // title, and status FRESH.
        RecyclerView again = open(Robolectric.buildActivity(type));
        assertEquals(titles.length, again.getAdapter().getItemCount());
        assertEquals(titles[titles.length - 1], title(again, titles.length - 1));
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void showsATracksInfo() throws Exception {
        String[] files = array("files");
        // Metadata is registered only for files[0], keyed by that path, before the screen opens.
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        RecyclerView list = open(Robolectric.buildActivity(type));

        AlertDialog info = tapInfo(list, 0);
        // Expected message: title, artist and album, then the screen's fourth label with year or
        // genre, then the path, one per line.
        String fourth = "Year".equals(fourthLabel) ? "1999" : "Jazz";
        assertEquals("Title: " + array("titles")[0] + "\nArtist: The Artist\nAlbum: The Album\n" + fourthLabel + ": " + fourth
            + "\nPath: " + files[0], shadowOf(info).getMessage().toString());
        assertTrue(info.isShowing());
    }

    @Test
    public void showsTitleAndPathWithoutDetailsAndAToastWhenTheTrackCannotBeRead() throws Exception {
        String[] files = array("files");
        // Only files[2] throws when read; files[1] has no metadata at all, which is the case for
        // the first tap.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[2]), new IllegalArgumentException("unreadable"));
        RecyclerView list = open(Robolectric.buildActivity(type));

        AlertDialog info = tapInfo(list, 1);
        assertTrue(info.isShowing());
        assertEquals("Title: " + array("titles")[1] + "\nPath: " + files[1], shadowOf(info).getMessage().toString());
        // Idling lets the screen finish handling the fetch, after which item 1's info control must
        // be disabled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.info).isEnabled());
        info.dismiss();

        tapInfo(list, 2);
        assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(info.isShowing());
        // The error field is read without setAccessible, so it must be visible from this package;
        // its text names the unreadable path.
        assertEquals("Unable to read " + files[2], type.getDeclaredField(errorField).get(list.getContext()));
    }
}
