/*
 * Builds store links and opens them. The store choice is a compile-time constant, getAppId and
 * getCustomStoreLink work from a sublink, and openLink tries a link, then a fallback, then tells
 * the user.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links. STORE is the store this app is built for: Google Play.
 */
public class MarketLauncher {

    static final String STORE_GOOGLE_PLAY = "google";
    static final String STORE_AMAZON = "amazon";
    static final String STORE_CUSTOM = "custom";

    static final String STORE = STORE_GOOGLE_PLAY;
    /** The custom store's address that a sublink is added to; empty when there is none. */
    static final String CUSTOM_STORE_URL = "";

    public static boolean isAmazonStore() {
        return STORE_AMAZON.equals(STORE);
    }

    public static boolean usesCustomStore() {
        return STORE_CUSTOM.equals(STORE);
    }

    /**
     * The value of the sublink's id parameter, or "" when it has none.
     */
    public static String getAppId(String sublink) {
        // With no '?', indexOf gives -1 and the whole sublink is searched. For example,
        // "details?id=com.x&hl=en" gives "com.x".
        String query = sublink.substring(sublink.indexOf('?') + 1);
        for (String parameter : query.split("&")) {
            // Only a parameter that begins with "id=" counts, so "xid=1" is skipped, and the first
            // match wins.
            if (parameter.startsWith("id=")) {
                return parameter.substring(3);
            }
        }
        return "";
    }

    /**
     * The custom store's address for the sublink, or null when no custom store address is set.
     */
    public static String getCustomStoreLink(Context context, String sublink) {
        // The sublink is appended as it is, with no separator added between the two parts.
        return CUSTOM_STORE_URL.length() > 0 ? CUSTOM_STORE_URL + sublink : null;
    }

    /**
     * Opens uri in the app that takes it, else fallbackUrl, else shows a toast.
     */
    public static void openLink(Context context, String uri, String fallbackUrl) {
        // Because of &&, the fallback is tried only when no app took the first link, and the toast
        // appears only when both fail.
        if (!startView(context, uri) && !startView(context, fallbackUrl)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean startView(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, because there is no task to join.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
