package com.garveTo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the context when it
 * is created; before that no network is known.
 */
public final class ConnectivityChecker {

    private static Context context;

    private ConnectivityChecker() {
    }

    static void setContext(Context context) {
        ConnectivityChecker.context = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
