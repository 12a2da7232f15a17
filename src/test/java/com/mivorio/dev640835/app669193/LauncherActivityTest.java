/*
 * Checks the launcher list against the launcher_titles and launcher_classes arrays, which pair up
 * by index. It also provides tap, the helper other tests use to open a screen as a user would. tap
 * finds the row whose text matches a title resource, clicks it, and returns the intent the
 * launcher started.
 */
package com.mivorio.dev640835.app669193;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher lists its entries and opens the tapped one.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /** Starts the launcher, taps the entry of that title and returns the intent it started. */
    static Intent tap(int titleResId) {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = launcher.findViewById(android.R.id.list);
        // Rows are matched by their items' toString, so the adapter's items are compared by their
        // displayed text.
        for (int i = 0; i < list.getCount(); i++) {
            if (launcher.getString(titleResId).equals(list.getItemAtPosition(i).toString()))
                list.performItemClick(null, i, i);
        }
        // Returns the first intent started since the launcher was set up, or null if nothing was
        // started.
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void listsEntriesAndOpensEachScreen() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = launcher.findViewById(android.R.id.list);
        CharSequence[] titles = launcher.getResources().getTextArray(R.array.launcher_titles);
        String[] classes = launcher.getResources().getStringArray(R.array.launcher_classes);
        assertEquals(classes.length, titles.length);
        assertEquals(titles.length, list.getCount());
        for (int i = 0; i < classes.length; i++) {
            assertEquals(titles[i], list.getItemAtPosition(i));
            // Only entries whose class is an Activity are clicked and checked; the rest start some
            // other intent.
            if (!Activity.class.isAssignableFrom(Class.forName(classes[i])))
                continue;
            list.performItemClick(null, i, i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
            // resolveActivity checks that the started screen is declared in the manifest
            // Robolectric loaded.
            assertNotNull(classes[i], launcher.getPackageManager().resolveActivity(started, 0));
        }
    }
}
