// Stand-in for the BlueSea (blueseasx) ad SDK's InterstitialAdRequest: the request of an interstitial ad.
package com.blueseasx.sdk.ad.interstitial;

import com.blueseasx.sdk.ad.BaseAdRequest;
import com.blueseasx.sdk.MediationInfo;

public class InterstitialAdRequest extends BaseAdRequest {
    private InterstitialAdRequest(String placementId, String bidResponse, MediationInfo mediationInfo) {
        super(placementId, bidResponse, mediationInfo);
    }

    public static class Builder extends BaseAdRequest.Builder<InterstitialAdRequest> {
        public Builder(String placementId) {
            super(placementId, null);
        }

        public Builder(String placementId, String bidResponse) {
            super(placementId, bidResponse);
        }

        @Override
        public InterstitialAdRequest build_2() {
            return new InterstitialAdRequest(placementId, bidResponse, mediationInfo);
        }
    }
}
