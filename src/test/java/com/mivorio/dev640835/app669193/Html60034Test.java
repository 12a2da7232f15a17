/*
 * Opens the HTML screen from the launcher and works against Robolectric's ShadowWebView, which
 * records loaded URLs and history instead of rendering. Link handling is tested by calling the
 * screen's own WebViewClient.shouldOverrideUrlLoading directly. Each test then inspects the intent
 * the activity started or the URL the WebView loaded next. Back is tested against a history pushed
 * onto the shadow.
 */
package com.mivorio.dev640835.app669193;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The HTML screen: its page, its links and Back through the page history.
 */
@RunWith(RobolectricTestRunner.class)
public class Html60034Test {

    /**
     * The page the screen loads when no NAVIGATION_PAGE extra is given.
     */
    private static final String PAGE = "file:///android_asset/Html60034/index.html";

    private Html60034 activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void openFromLauncher() {
        Intent intent = LauncherActivityTest.tap(R.string.Html60034_activity_title);
        activity = Robolectric.buildActivity(Html60034.class, intent).setup().get();
        webView = activity.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
        // The client the screen installed; the tests call its override directly, as the WebView
        // would for a tapped link.
        client = shadowWebView.getWebViewClient();
    }

    @Test
    public void loadsShippedPage() throws Exception {
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
        // Opening the asset proves the page ships with the app; open throws if it is missing.
        activity.getAssets().open("Html60034/index.html").close();

        Intent sub = new Intent(activity, Html60034.class)
                .putExtra("com.mivorio.dev640835.app669193.NAVIGATION_PAGE", "/more.html");
        Html60034 subScreen = Robolectric.buildActivity(Html60034.class, sub).setup().get();
        WebView subView = subScreen.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Html60034/more.html", shadowOf(subView).getLastLoadedUrl());
    }

    @Test
    public void telLinkAsksDialer() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5551234"), dial.getData());
    }

    @Test
    public void mailtoAndStoreLinksGoToOtherApps() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:team@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:team@example.com"), mail.getData());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://play.google.com/store/apps/details?id=a.b"));
        // A store web link is rewritten to a market: URI with the same query. The WebView stays on
        // the page it was showing.
        assertEquals(Uri.parse("market://details?id=a.b"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void webLinksStayInPageAndBlankReloadsLast() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost/a.html"));
        assertEquals("http://localhost/a.html", shadowWebView.getLastLoadedUrl());
        webView.loadUrl(PAGE);
        // about:blank reloads the last URL that the client itself let through, here a.html, not
        // the page loaded directly in between.
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals("http://localhost/a.html", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInHistory() {
        // With two entries in history the WebView can go back, so Back navigates it, is consumed,
        // and leaves the activity running.
        shadowWebView.pushEntryToHistory(PAGE);
        shadowWebView.pushEntryToHistory("file:///android_asset/Html60034/more.html");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(PAGE, webView.getUrl());
        assertFalse(activity.isFinishing());
    }
}
