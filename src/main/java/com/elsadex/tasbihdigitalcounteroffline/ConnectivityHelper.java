package com.elsadex.tasbihdigitalcounteroffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, from the system's ConnectivityManager. The program hands
 * it the application context at its start.
 */
public final class ConnectivityHelper {
    private static Context context;

    private ConnectivityHelper() {
    }

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline() {
        // setContext must have been called first; until then context is null and this throws
        // NullPointerException.
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, and the answer is false.
        return info != null && info.isConnected();
    }
}
