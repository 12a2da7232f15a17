/*
 * Resolves theme attributes either to a resource id or to a colour. Every colour lookup goes
 * through one private helper, which reads a single attribute from a theme and returns the fallback
 * when the theme leaves it unset.
 */
package com.mivorio.dev640835.app669193;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Looks up the theme attributes and colours the screens tint their controls with.
 */
public final class ThemeUtils {

    private ThemeUtils() { }

    /**
     * The resource the context's theme gives the attribute, 0 when it gives none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed to the final value before its
        // resource id is read.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * A theme of the context's resources with the given style applied.
     */
    public static Resources.Theme getThemeAttributes(Context context, int themeResId) {
        // newTheme starts empty, so the result holds only what the style sets, not the context's
        // own theme.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The colour active controls take in the theme: its primary text colour.
     */
    public static int getControlColor(Resources.Theme theme) {
        // Falls back to 0, fully transparent, when the theme lacks the attribute.
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The colour of an indicator that is off in the theme: its secondary text colour, or the
     * fallback when the theme has none.
     */
    public static int getIndicatorColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour the context's theme gives the attribute, 0 when it gives none.
     */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        // The one-element array puts the attribute at index 0, and a colour state list yields its
        // default colour. Recycling in finally returns the array even if reading it throws.
        TypedArray array = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
