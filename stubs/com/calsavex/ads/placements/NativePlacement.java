// Stand-in for the Display.io SDK's NativePlacement: native ads, their assets from the bid's
// markup (see Placement, NativeAd).
package com.calsavex.ads.placements;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.NativeAd;
import com.calsavex.ads.listeners.AdRequestListener;

import org.json.JSONObject;

public class NativePlacement extends Placement {
    public NativePlacement(String id) {
        super(id);
    }

    @Override
    protected Ad createAd(String requestId, JSONObject data) {
        return data.optBoolean("video") ? new NativeAd.NativeAdVideo(requestId, data) : new NativeAd.NativeAdHtml(requestId, data);
    }

    public void loadNativeFromORTB(String bidResponse, AdRequestListener listener) {
        load(bidResponse, listener);
    }
}
