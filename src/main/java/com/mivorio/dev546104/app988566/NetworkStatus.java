/*
 * Answers connectivity questions from the active network of the ConnectivityManager reached
 * through CacheSettings.context; each call queries it anew, with no caching.
 */
package com.mivorio.dev546104.app988566;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's connectivity, as the ConnectivityManager reports its active network. */
public final class NetworkStatus {

    private NetworkStatus() {
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager)
                CacheSettings.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the service both checks give false.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** True when a network is connected. */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** True when the connected network is wifi. */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        // A connected mobile or ethernet network gives false here but true from isAvailable().
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
