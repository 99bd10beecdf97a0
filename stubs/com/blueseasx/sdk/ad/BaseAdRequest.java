// Stand-in for the BlueSea (blueseasx) ad SDK's ad request: the placement, the bid response of an
// auction the ad won (or none for a plain load) and the mediation that asks.
package com.blueseasx.sdk.ad;

import com.blueseasx.sdk.MediationInfo;

import org.json.JSONObject;

public abstract class BaseAdRequest {
    private final String placementId;
    private final String bidResponse;
    private final MediationInfo mediationInfo;

    protected BaseAdRequest(String placementId, String bidResponse, MediationInfo mediationInfo) {
        this.placementId = placementId;
        this.bidResponse = bidResponse;
        this.mediationInfo = mediationInfo;
    }

    public String getPlacementId() { return placementId; }

    public String getBidResponse() { return bidResponse; }

    public MediationInfo getMediationInfo() { return mediationInfo; }

    /** The price in the bid response ({"price": ...}); 0 for a plain load or a response without one. */
    public double getBidPrice() {
        if (bidResponse == null) return 0.0;
        try {
            return new JSONObject(bidResponse).optDouble("price", 0.0);
        } catch (Exception e) {
            return 0.0;
        }
    }

    public abstract static class Builder<T extends BaseAdRequest> {
        protected final String placementId;
        protected final String bidResponse;
        protected MediationInfo mediationInfo;

        protected Builder(String placementId, String bidResponse) {
            this.placementId = placementId;
            this.bidResponse = bidResponse;
        }

        public Builder<T> setMediationInfo(MediationInfo info) {
            mediationInfo = info;
            return this;
        }

        public abstract T build_2();
    }
}
