/*
 * Taps the store entry in the launcher and checks the VIEW intent it starts. By default that is a
 * market: URI. When only the web store page resolves to an activity, the web page is started
 * instead.
 */
package com.mivorio.dev640835.app669193;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store link opens the app's store page, in the store app or else on the web.
 */
@RunWith(RobolectricTestRunner.class)
public class Market133488Test {

    private static final String ID = "details?id=com.mivorio.dev640835.app669193";

    @Test
    public void launcherEntryOpensStoreApp() {
        Intent intent = LauncherActivityTest.tap(R.string.Market133488_title);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://" + ID), intent.getData());
    }

    @Test
    public void fallsBackToWebWithoutStoreApp() {
        String web = "http://play.google.com/store/apps/" + ID;
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web URL is given a resolving activity, so nothing resolves the market: URI.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With activity checking on, starting an intent that nothing resolves fails, as on a
        // device without a store app. That failure is what makes the launcher start the web URL
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertEquals(Uri.parse(web), LauncherActivityTest.tap(R.string.Market133488_title).getData());
    }
}
