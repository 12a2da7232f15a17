/*
 * Shows the preferences from R.xml.podcast_preferences and keeps each ListPreference's summary
 * equal to the label of its chosen entry. onResume sets the play-mode summary once and registers
 * the fragment as a listener on the default shared preferences. onPause unregisters it, so
 * summaries only follow changes made while the fragment is resumed.
 */
package com.mivorio.dev640835.app669193;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Guards the call order: preferences can only be inflated once the fragment has a
        // PreferenceManager.
        if(getPreferenceManager() == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        addPreferencesFromResource(R.xml.podcast_preferences);

        // The cast requires the XML to declare "DEFAULT_PLAY_MODE" as a ListPreference. onResume
        // dereferences this field without a null check.
        this.playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // toString() throws if getEntry() returns null.
        CharSequence value = this.playModePreference.getEntry().toString();
        this.playModePreference.setSummary(value);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference gives null for keys that are not on this screen, and instanceof is false
        // for null, so those keys are skipped. Preferences that are not lists keep their
        // summaries.
        Preference pref = findPreference(key);

        if(pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
