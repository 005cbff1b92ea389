/*
 * Starts the app from its launcher Activity under Robolectric and prints the home screen's item
 * id, then each listed row's title and description.
 */
package com.braronex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

//The README's start: runs the app from its launcher Activity and prints what the home screen lists.
//  mvn -q test -Dtest=ShowHome -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
public class ShowHome {
    @Test
    public void show() {
        BT_activity_host activity = Robolectric.buildActivity(BT_activity_host.class).setup().get();
        // Runs what setup queued on the main looper, so the list holds its rows before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.listView);
        ListAdapter rows = list.getAdapter();
        System.out.println("Home screen \"" + braronex_appDelegate.rootApp.getHomeScreenData().getItemId() + "\" lists:");
        for (int i = 0; i < rows.getCount(); i++) {
            // Each getView call passes no view to reuse, so title and description come from two
            // separately built views of the same row.
            TextView title = rows.getView(i, null, list).findViewById(R.id.titleView);
            TextView description = rows.getView(i, null, list).findViewById(R.id.descriptionView);
            System.out.println("  " + title.getText() + " - " + description.getText());
        }
    }
}
