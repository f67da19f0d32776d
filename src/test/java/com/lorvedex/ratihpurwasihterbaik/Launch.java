/*
 * Finds every activity in the app's package that answers the launcher intent and builds each one
 * through its start lifecycle. It waits until the activity's list has bound its last row, then
 * prints the title, the class name and the numbered item titles, asserting nothing more.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric: each screen the launcher lists, as Android builds it, with its
 * playlist loaded; prints what each lists. Run with mvn -B test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void startEachScreen() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo screen : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            Class<? extends Activity> type = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
            // setup() runs create, start, postCreate and resume and makes the activity visible, so
            // the list gets attached and laid out.
            Activity activity = Robolectric.buildActivity(type).setup().get();
            RecyclerView list = activity.findViewById(R.id.list);
            // A holder for the last position exists only once that row is bound and laid out; an
            // empty list keeps the loop waiting until the timeout.
            Host.runUntil(() -> list.getAdapter().getItemCount() > 0
                && list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1) != null);
            System.out.println(activity.getTitle() + " (" + type.getSimpleName() + ")");
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title);
                System.out.println("  " + (i + 1) + ". " + title.getText());
            }
        }
    }
}
