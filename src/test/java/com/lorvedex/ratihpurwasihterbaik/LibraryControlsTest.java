/*
 * Checks small view and library pieces on their own: the column grid's span count, the recycler
 * view that drops its adapter on detach, the checkbox preference's title binding, and Glide's
 * configured decode format. Views are hosted in a bare Activity by showInActivity, and the main
 * looper is idled so attach and layout passes run before the asserts.
 */
package com.lorvedex.ratihpurwasihterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LibraryControlsTest {

    /**
     * Shared by every test: with zero items the layouts depend only on the RecyclerView's own
     * size, and no holder is ever created.
     */
    private static final RecyclerView.Adapter<RecyclerView.ViewHolder> EMPTY_ADAPTER =
        new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        };

    /**
     * Hosts the view at the given pixel width and 400 px height in a fresh, set-up Activity.
     * Idling runs the attach and layout passes, and the root is returned so a test can detach and
     * reattach the view.
     */
    private static FrameLayout showInActivity(View view, int widthPx) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(widthPx, 400));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    @Test
    public void columnGridPicksSpanCountFromWidthAfterFirstLayout() {
        Context context = RuntimeEnvironment.getApplication();
        int reference = ScreenUtils.getReferenceWidth(context);
        RecyclerView recyclerView = new RecyclerView(context);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 3);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(EMPTY_ADAPTER);

        // A view 5/3 of the reference width fits five columns of the reference column width.
        FrameLayout root = showInActivity(recyclerView, reference * 5 / 3);

        // Multiplying before dividing keeps the width exact: for a reference of 600, 600 * 5 / 3 =
        // 1000 px, and both sides use the same expression.
        assertEquals(reference * 5 / 3, recyclerView.getWidth());
        // The manager was built with 3, so 5 shows the count was recomputed from the laid-out
        // width.
        assertEquals(5, manager.getSpanCount());

        // Back on the window at the same width, as when the user returns to the screen.
        root.removeView(recyclerView);
        root.addView(recyclerView, new FrameLayout.LayoutParams(reference * 5 / 3, 400));
        // Idling runs the layout after reattaching; the count must stay 5 rather than fall back to
        // 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void columnGridNeverGoesBelowTheGivenCount() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView recyclerView = new RecyclerView(context);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 3);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(EMPTY_ADAPTER);

        // At a quarter of the reference width the width alone would call for fewer columns; the
        // expected 3 is the floor given to the constructor.
        showInActivity(recyclerView, ScreenUtils.getReferenceWidth(context) / 4);

        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void detachingRecyclerViewReleasesItsAdapterWhenItLeavesTheWindow() {
        DetachingRecyclerView recyclerView = new DetachingRecyclerView(RuntimeEnvironment.getApplication());
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(recyclerView.getContext(), 2));
        recyclerView.setAdapter(EMPTY_ADAPTER);
        FrameLayout root = showInActivity(recyclerView, 300);
        // While attached, the adapter set above is still in place.
        assertSame(EMPTY_ADAPTER, recyclerView.getAdapter());

        // Removing the view from its parent detaches it from the window, which is when the adapter
        // must go.
        root.removeView(recyclerView);

        assertNull(recyclerView.getAdapter());
    }

    @Test
    public void customCheckboxPreferenceLetsTheTitleWrap() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need more than one line");
        // The item layout holds only a TextView with android.R.id.title, the id the binding looks
        // for, and starts single-line so the wrap change can be seen.
        LinearLayout item = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        item.addView(title);

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));

        assertFalse(title.isSingleLine());
        // The text must come from the preference's title through the binding.
        assertEquals("A title long enough to need more than one line", title.getText().toString());

        // A holder without a title view is bound without failing.
        LinearLayout bare = new LinearLayout(context);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(bare));
        assertEquals(0, bare.getChildCount());
    }

    @Test
    public void glideTakesItsDecodeFormatFromTheManifestModule() throws Exception {
        // Glide.get builds the singleton on first use, which is when the configuration is applied.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());

        // The format is read from Glide's private decodeFormat field by reflection;
        // NoSuchFieldException here means the Glide in use has no field of that name.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
