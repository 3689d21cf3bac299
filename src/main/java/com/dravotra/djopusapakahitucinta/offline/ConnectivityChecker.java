/*
 * Answers whether an active network is connected, using a context that init stores once. Before
 * init, or when there is no connectivity manager or no active network, the answer is false.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected active network. AudioCacheService hands it the
 * application context when it is created.
 */
public class ConnectivityChecker {

    private static Context context;

    static void init(Context context) {
        // Keeping the application context rather than the caller's stops the static field from
        // holding on to a short-lived component such as an activity.
        ConnectivityChecker.context = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
