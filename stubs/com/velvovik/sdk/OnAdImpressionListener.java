// Stand-in for the CAS mediation SDK's OnAdImpressionListener.
package com.velvovik.sdk;

public interface OnAdImpressionListener {
    void onAdImpression(AdContentInfo ad);
}
