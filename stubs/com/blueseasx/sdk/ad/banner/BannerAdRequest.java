// Stand-in for the BlueSea (blueseasx) ad SDK's BannerAdRequest: the request of a banner ad.
package com.blueseasx.sdk.ad.banner;

import com.blueseasx.sdk.ad.BaseAdRequest;
import com.blueseasx.sdk.MediationInfo;

public class BannerAdRequest extends BaseAdRequest {
    private BannerAdRequest(String placementId, String bidResponse, MediationInfo mediationInfo) {
        super(placementId, bidResponse, mediationInfo);
    }

    public static class Builder extends BaseAdRequest.Builder<BannerAdRequest> {
        public Builder(String placementId) {
            super(placementId, null);
        }

        public Builder(String placementId, String bidResponse) {
            super(placementId, bidResponse);
        }

        @Override
        public BannerAdRequest build_2() {
            return new BannerAdRequest(placementId, bidResponse, mediationInfo);
        }
    }
}
