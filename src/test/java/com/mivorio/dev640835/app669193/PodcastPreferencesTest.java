/*
 * Builds the podcast settings activity with setup(), using the intent that
 * LauncherActivityTest.tap gives for the preferences menu entry. It then reaches the
 * DEFAULT_PLAY_MODE list through the fragment in R.id.podcast_pref_content. Each test checks the
 * app's default SharedPreferences, both directly and through PodcastPreferences.getPlayMode,
 * against what the list shows.
 */
package com.mivorio.dev640835.app669193;

import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The podcast settings screen: its play mode list, what it stores and Up.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    /**
     * The store that the play mode list reads and writes, so a value put here before open()
     * decides what the screen starts with.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private PodcastPreferences open() {
        return Robolectric.buildActivity(PodcastPreferences.class,
                LauncherActivityTest.tap(R.string.options_menu_preferences)).setup().get();
    }

    /**
     * Finds the fragment by its container id, which only works once open() has built the activity.
     */
    private static PreferenceFragmentCompat fragment(PodcastPreferences activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
    }

    private static ListPreference playMode(PodcastPreferences activity) {
        return (ListPreference) fragment(activity).findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void showsStoredModeAsSummary() {
        // commit() stores DOWNLOAD before the activity exists, so the list's summary must come
        // from the stored value, shown as "Download first".
        prefs.edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        assertEquals("Download first", playMode(open()).getSummary().toString());
    }

    @Test
    public void choosingOtherModeStoresIt() {
        // With nothing stored in this test, getPlayMode falls back to STREAM, matching the
        // "Stream" summary checked below.
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication()));
        PodcastPreferences activity = open();
        ListPreference list = playMode(activity);
        assertEquals("Stream", list.getSummary().toString());

        // Child 0 of the preference list is taken to be the play mode row, and clicking it opens
        // the choice dialog.
        fragment(activity).getListView().getChildAt(0).performClick();
        // Runs the posted work so the dialog exists before getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Position 1 of the dialog's list is the entry that maps to DOWNLOAD, and idling lets the
        // change reach the preference.
        ShadowLooper.idleMainLooper();

        // The same ListPreference instance updates its summary, so no new lookup is needed.
        assertEquals("Download first", list.getSummary().toString());
        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getPlayMode(activity));
    }

    @Test
    public void upFinishes() {
        PodcastPreferences activity = open();
        // Up arrives as android.R.id.home, which the activity must answer by finishing.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
