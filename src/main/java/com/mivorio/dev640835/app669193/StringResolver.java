package com.mivorio.dev640835.app669193;

import android.content.Context;

/**
 * Resolves the resources and display names that the screens ask for by context.
 */
public final class StringResolver {

    private StringResolver() { }

    /**
     * The theme resource the app's screens are drawn in.
     */
    public static int getThemeResId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
