// Stand-in for the Display.io SDK's BannerPlacement: Banner ads shown inline (see Placement).
package com.calsavex.ads.placements;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.containers.InlineContainer;
import com.calsavex.ads.listeners.AdRequestListener;

import org.json.JSONObject;

public class BannerPlacement extends Placement implements InlinePlacementInterface {
    public BannerPlacement(String id) {
        super(id);
    }

    @Override
    protected Ad createAd(String requestId, JSONObject data) {
        return new Ad(requestId);
    }

    public void loadBannerFromORTB(String bidResponse, AdRequestListener listener) {
        load(bidResponse, listener);
    }

    @Override
    public InlineContainer getContainer(String requestId) {
        return new InlineContainer(getAd(requestId));
    }
}
