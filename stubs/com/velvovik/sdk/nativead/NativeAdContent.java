// Stand-in for the CAS mediation SDK's NativeAdContent: the assets of a placeholder native ad.
package com.velvovik.sdk.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.velvovik.sdk.AdContentInfo;
import com.velvovik.sdk.OnAdImpressionListener;
import com.velvovik.sdk.PlaceholderContentInfo;

/**
 * Holds a native ad's state: its expiry time, its impression and click callbacks, and a flag so
 * the impression is reported only once.
 */
public class NativeAdContent {
    private final PlaceholderContentInfo contentInfo;
    private final long expiresAtMs;
    private OnAdImpressionListener onImpressionListener;
    private NativeAdContentCallback callback;
    private boolean impressed;
    private boolean destroyed;

    public NativeAdContent(PlaceholderContentInfo contentInfo, long expiresAtMs) {
        this.contentInfo = contentInfo;
        this.expiresAtMs = expiresAtMs;
    }

    /**
     * Assets are fixed texts in this stub, with no icon, media or ad choices, whereas the SDK's
     * content carries the loaded ad's own assets.
     */
    public String getHeadline() { return "Sponsored"; }

    public String getBody() { return "A placeholder ad"; }

    public String getCallToAction() { return "Open"; }

    public String getAdvertiser() { return null; }

    public String getAdLabel() { return "Ad"; }

    public String getPrice() { return null; }

    public String getStore() { return null; }

    public Double getStarRating() { return null; }

    public String getReviewCount() { return null; }

    public Drawable getIcon() { return null; }

    public Uri getIconUri() { return null; }

    public Drawable getMediaImage() { return null; }

    public Uri getMediaImageUri() { return null; }

    /** Width over height of the media; the placeholder has no media, so 0. */
    public float getMediaContentAspectRatio() { return 0f; }

    public boolean getHasImageContent() { return false; }

    public boolean getHasVideoContent() { return false; }

    public boolean getHasAdChoices() { return false; }

    public boolean isExpired() { return destroyed || System.currentTimeMillis() >= expiresAtMs; }

    public AdContentInfo getContentInfo() { return contentInfo; }

    public OnAdImpressionListener getOnImpressionListener() { return onImpressionListener; }

    public void setOnImpressionListener(OnAdImpressionListener listener) { onImpressionListener = listener; }

    public void setCallback(NativeAdContentCallback callback) { this.callback = callback; }

    /** Reports the impression once, when a view first shows this content. */
    void onShown() {
        if (impressed || destroyed) return;
        impressed = true;
        contentInfo.onImpression();
        if (onImpressionListener != null) onImpressionListener.onAdImpression(contentInfo);
    }

    void onClicked() {
        if (callback != null && !destroyed) callback.onNativeAdClicked(this, contentInfo);
    }

    public void destroy() {
        destroyed = true;
        onImpressionListener = null;
        callback = null;
    }
}
