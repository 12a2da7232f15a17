/*
 * Hosts the podcast settings screen. onCreate shows a layout, puts a new
 * PodcastPreferencesFragment into the podcast_pref_content container, and sets up the toolbar as
 * the action bar with an up arrow and the preferences title. The static getPlayMode reads the
 * "DEFAULT_PLAY_MODE" string from the default shared preferences, which is the same key the
 * fragment binds its list to. Other code can therefore ask for the chosen mode without opening
 * this screen. The home button closes the activity, and onStop reports the stop to
 * ActivityTracker.
 */
package com.mivorio.dev640835.app669193;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Gets the stored string back as a PlayerMode by enum constant name, and uses STREAM when no
     * value is stored. Enum valueOf throws IllegalArgumentException if the stored text does not
     * match any constant name.
     */
    public static PlayerMode getPlayMode(Context context) {
        PlayerMode mode = PlayerMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefs != null) {
            mode = PlayerMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerMode.STREAM.name()));
        }
        return mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.podcast_preferences_layout);

        PodcastPreferencesFragment frag = new PodcastPreferencesFragment();

        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace swaps out whatever fragment already sits in the container, so a recreated
        // activity ends up with only the fresh fragment there.
        ft.replace(R.id.podcast_pref_content, frag);
        ft.commit();

        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // The layout may have no toolbar view; then getSupportActionBar below can still return a
        // theme action bar, or null.
        if(this.toolbar != null) {
            this.setSupportActionBar(this.toolbar);
        }

        ActionBar ab = this.getSupportActionBar();
        if(ab != null) {
            ab.show();
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow finishes this activity instead of navigating to a parent, and the item
        // still passes on to super.
        if(id == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.onActivityStop(this);
    }
}
