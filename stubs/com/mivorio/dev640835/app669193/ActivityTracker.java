// Stand-in for the app's ad and analytics hooks, whose SDKs can't be had here: it shows no ad,
// hiding the space a screen keeps for one, and reports nothing.
package com.mivorio.dev640835.app669193;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class ActivityTracker {

    private ActivityTracker() { }

    public static void setupAds(Activity activity, LinearLayout adLayout, AdConfig.Position position) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    public static void onActivityStop(Activity activity) { }

    public static void onActivityRestart() { }

    public static void onInterstitialFinished() { }
}
