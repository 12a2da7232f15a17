// Stand-in for the ad SDK's interstitial timings, which can't be had here: when a caller's action
// runs around an interstitial.
package com.mivorio.dev640835.app669193;

public final class ActionTiming {

    private ActionTiming() { }

    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_FINISH = 2;
    public static final int ON_DISMISS = 3;
}
