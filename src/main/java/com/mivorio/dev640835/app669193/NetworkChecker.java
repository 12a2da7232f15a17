/*
 * Static checks that ask the app context's ConnectivityManager on every call, so they reflect the
 * network at that moment.
 */
package com.mivorio.dev640835.app669193;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Whether the device is online, and whether downloads may run now (online on an unmetered
 * network such as Wi-Fi).
 */
public final class NetworkChecker {

    private NetworkChecker() { }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) MivorioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** A network is connected. */
    public static boolean isAvailable() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no active network, which counts as offline.
        return info != null && info.isConnected();
    }

    /** Connected and not metered, so queued downloads may start. */
    public static boolean isDownloadAllowed() {
        // A metered network such as mobile data blocks downloads even when the device is
        // connected.
        return isAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(manager());
    }
}
