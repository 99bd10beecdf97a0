// Stand-in for the Display.io SDK's Placement (the display.io ad server is not rebuilt): an ad
// request is answered on the main thread with an ad of the placement's format, its content read
// from the bid's markup when there is one (JSON), else the plain placeholder.
package com.calsavex.ads.placements;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.NativeAd;
import com.calsavex.ads.listeners.AdRequestListener;
import com.calsavex.ads.tools.Utils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public abstract class Placement {
    protected final String id;
    private final Map<String, Ad> ads = new HashMap<>();
    private int requests;

    protected Placement(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    protected abstract Ad createAd(String requestId, JSONObject data);

    public void requestAd(AdRequestListener listener) {
        load(null, listener);
    }

    protected void load(String markup, AdRequestListener listener) {
        JSONObject data;
        try {
            data = markup != null ? new JSONObject(markup) : new JSONObject();
        } catch (Exception notJson) {
            data = new JSONObject();
        }
        String requestId = id + "-" + (++requests);
        Ad ad = createAd(requestId, data);
        ads.put(requestId, ad);
        Utils.runOnMainThread(() -> {
            if (ad instanceof NativeAd) {
                ((NativeAd) ad).load(listener);
            } else {
                listener.onAdReceived(ad);
            }
        });
    }

    /** The ad loaded under the request id, or null. */
    public Ad getAd(String requestId) {
        return ads.get(requestId);
    }
}
