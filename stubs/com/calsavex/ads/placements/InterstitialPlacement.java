// Stand-in for the Display.io SDK's InterstitialPlacement: full-screen ads, a video when the
// bid's markup says so (with its length, reward mode and end card), else HTML (see Placement).
package com.calsavex.ads.placements;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.Interstitial;
import com.calsavex.ads.ads.supers.MediaAd;
import com.calsavex.ads.listeners.AdRequestListener;

import org.json.JSONObject;

public class InterstitialPlacement extends Placement {
    public InterstitialPlacement(String id) {
        super(id);
    }

    @Override
    protected Ad createAd(String requestId, JSONObject data) {
        if (!data.optBoolean("video")) {
            return new Interstitial.InterstitialHtml(requestId);
        }
        MediaAd.RewardedMode mode = MediaAd.RewardedMode.valueOf(data.optString("rewardedMode", MediaAd.RewardedMode.NOT_REWARDED.name()));
        return new Interstitial.InterstitialVideo(requestId, mode, data.optLong("duration", 15_000), data.optJSONObject("companion"));
    }

    public void loadInterstitialFromORTB(String bidResponse, AdRequestListener listener) {
        load(bidResponse, listener);
    }
}
