/*
 * Tells whether the active network is connected and of a given type, by asking the
 * ConnectivityManager each time.
 */
package com.drarevel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    private static boolean isConnected(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // False without the service, without an active network, when it is not connected, or when
        // it is of another type.
        return info != null && info.isConnected() && info.getType() == type;
    }

    public static boolean isWifi(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Connected through cellular data.
     */
    public static boolean isMobile(Context context) {
        // Only the active network is checked, so with both Wi-Fi and cellular up this is false
        // while Wi-Fi is active.
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }
}
