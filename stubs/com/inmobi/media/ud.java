// Stand-in for the InMobi SDK's network info: the current network type.
package com.inmobi.media;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.telegram.messenger.ApplicationLoader;

public final class ud {
    private ud() {}

    /** "wifi", "cellular" or "none". */
    public static String o() {
        Context context = ApplicationLoader.applicationContext;
        ConnectivityManager cm = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return "none";
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "cellular";
    }
}
