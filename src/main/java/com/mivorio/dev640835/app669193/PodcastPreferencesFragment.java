package com.mivorio.dev640835.app669193;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference screen that keeps the shown summary of a ListPreference in step with the value stored
 * for it.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // The exception message names the precondition: this must run after super.onCreate.
        if(this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen root = this.a_4.a(this.d_3, this.a_4.b);
        PreferenceManager prefManager = this.a_4;
        boolean result = false;
        if(root != prefManager.b) {
            if(prefManager.b != null) {
                prefManager.b.l();
            }
            prefManager.b = root;
            result = true;
        }

        if(result && root != null) {
            this.b = true;
            // The hasMessages check keeps at most one message 1 pending.
            if(this.c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // onResume uses this without a null check, so the screen must contain a ListPreference
        // keyed DEFAULT_PLAY_MODE.
        this.playModePreference = (ListPreference) this.a_4.b.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(prefs != null) {
            // Paired with the registration in onResume, so no change events arrive while the
            // screen is paused.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // toString() throws if f() returns null.
        CharSequence value = this.playModePreference.f().toString();
        this.playModePreference.a(value);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only ListPreference keys are handled. Other keys, and keys this screen does not contain,
        // fall through the instanceof check.
        Preference pref = this.a(key);

        if(pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
