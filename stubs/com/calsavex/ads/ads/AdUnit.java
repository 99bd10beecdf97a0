// Stand-in for the Display.io SDK's AdUnit: the base of its ads, and the tracking beacons they
// call (a plain GET on a background thread; the answer is not read).
package com.calsavex.ads.ads;

import com.calsavex.ads.Controller;

import java.net.HttpURLConnection;
import java.net.URL;

public abstract class AdUnit {

    public static void callBeacon(String url) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception e) {
                Controller.getInstance().logMessage("Beacon failed: " + url, 3, "DIO_SDK");
            }
        }).start();
    }
}
