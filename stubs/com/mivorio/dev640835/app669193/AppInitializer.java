// Stand-in for the start of the app's ad and analytics SDKs, which can't be had here: it starts
// none.
package com.mivorio.dev640835.app669193;

import android.content.Context;

public final class AppInitializer {

    private AppInitializer() { }

    public static void initialize(Context context) { }
}
