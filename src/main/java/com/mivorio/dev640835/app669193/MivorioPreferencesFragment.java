package com.mivorio.dev640835.app669193;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Overrides a() from the base class with an empty body.
     */
    @Override
    public final void a() {

    }
}
