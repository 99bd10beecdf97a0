// Stand-in for the InMobi SDK's telemetry: events are logged, not sent.
package com.inmobi.media;

import android.util.Log;

import java.util.Map;

public final class ge0 {
    private ge0() {}

    public static void a(String event, Map<String, Object> params) {
        Log.d("InMobi", event + " " + params);
    }
}
