// Stand-in for the Display.io SDK's InfeedPlacement: video ads shown in a feed (see Placement);
// the video's length and end card come from the bid's markup.
package com.calsavex.ads.placements;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.Infeed;
import com.calsavex.ads.containers.InlineContainer;
import com.calsavex.ads.listeners.AdRequestListener;

import org.json.JSONObject;

public class InfeedPlacement extends Placement implements InlinePlacementInterface {
    public InfeedPlacement(String id) {
        super(id);
    }

    @Override
    protected Ad createAd(String requestId, JSONObject data) {
        return new Infeed.InfeedVideo(requestId, data.optLong("duration", 15_000), data.optJSONObject("companion"));
    }

    public void loadInfeedFromORTB(String bidResponse, AdRequestListener listener) {
        load(bidResponse, listener);
    }

    @Override
    public InlineContainer getContainer(String requestId) {
        return new InlineContainer(getAd(requestId));
    }
}
