// Stand-in for the BlueSea (blueseasx) ad SDK's RewardVideoAdRequest: the request of a rewarded-video ad.
package com.blueseasx.sdk.ad.reward;

import com.blueseasx.sdk.ad.BaseAdRequest;
import com.blueseasx.sdk.MediationInfo;

public class RewardVideoAdRequest extends BaseAdRequest {
    private RewardVideoAdRequest(String placementId, String bidResponse, MediationInfo mediationInfo) {
        super(placementId, bidResponse, mediationInfo);
    }

    public static class Builder extends BaseAdRequest.Builder<RewardVideoAdRequest> {
        public Builder(String placementId) {
            super(placementId, null);
        }

        public Builder(String placementId, String bidResponse) {
            super(placementId, bidResponse);
        }

        @Override
        public RewardVideoAdRequest build_2() {
            return new RewardVideoAdRequest(placementId, bidResponse, mediationInfo);
        }
    }
}
