package com.mivorio.dev640835.app669193;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Overrides onCreatePreferences from the base class with an empty body.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
