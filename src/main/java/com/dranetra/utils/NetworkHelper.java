package com.dranetra.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {

    /**
     * Reads the active network state only, without any network I/O, so it is safe on the UI
     * thread. Offline mode, set in Show Settings, counts as no network.
     */
    public static boolean isNetworkReachable(Context context) {
        if (context.getSharedPreferences("dranetra_preferences", Context.MODE_PRIVATE).getBoolean("offline_mode", false)) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
