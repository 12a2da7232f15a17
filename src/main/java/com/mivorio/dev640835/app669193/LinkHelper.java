package com.mivorio.dev640835.app669193;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in the apps that take them: store pages in the store app, with the web page as the
 * fallback, and other addresses in the browser. This is a Google Play build: no Amazon or
 * redirect store.
 */
public final class LinkHelper {

    private static final String PLAY_WEB = "://play.google.com/store/";

    private LinkHelper() { }

    public static boolean isAmazonStore() {
        return false;
    }

    public static boolean isRedirectStore() {
        return false;
    }

    /**
     * The store's link for a sublink, null when the build has no redirect store.
     */
    public static String getStoreRedirectLink(Context context, String sublink) {
        return null;
    }

    /**
     * The id parameter of a store sublink such as details?id=..., or "" when it has none.
     */
    public static String extractAppId(String sublink) {
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id == null ? "" : id;
    }

    /**
     * True for a web address of a store page, which the store app can open.
     */
    public static boolean isAppLink(String url) {
        // Matches both http and https addresses, since both start with "http".
        return url.startsWith("http") && url.contains(PLAY_WEB);
    }

    /**
     * Opens a store page's web address in the store app; false when no app takes it.
     */
    public static boolean openAppLink(Context context, String url) {
        // Call only when isAppLink(url) is true: the sublink is everything after "/store/".
        String sublink = url.substring(url.indexOf(PLAY_WEB) + PLAY_WEB.length());
        if (sublink.startsWith("apps/details?") || sublink.startsWith("apps/developer?"))
            sublink = sublink.substring("apps/".length());
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + sublink)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the address in the browser. Throws ActivityNotFoundException when no app takes it.
     */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the primary URI, or the fallback web address when no app takes the primary one.
     */
    public static void openMarketLink(Context context, String primaryUri, String fallbackUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(primaryUri)));
        } catch (ActivityNotFoundException e) {
            // A failing fallback is not caught here, so its ActivityNotFoundException reaches the
            // caller.
            openInBrowser(context, fallbackUrl);
        }
    }
}
