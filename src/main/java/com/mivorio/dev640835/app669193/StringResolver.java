/*
 * Makes two lookups on the application's own data: the theme declared for the app, and a string
 * that falls back to the app's label.
 */
package com.mivorio.dev640835.app669193;

import android.content.Context;
import android.content.res.Resources;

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

    /**
     * The string of a resource id, or the app's name when the id is none (-1) or unknown.
     */
    public static String resolve(Context context, int resId) {
        try {
            return context.getString(resId);
        } catch (Resources.NotFoundException e) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
    }
}
