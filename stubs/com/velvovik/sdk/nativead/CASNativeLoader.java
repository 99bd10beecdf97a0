// Stand-in for the CAS mediation SDK's CASNativeLoader: loads placeholder native ads.
package com.velvovik.sdk.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cleversolutions.ads.AdError;
import com.cleversolutions.ads.android.CAS;
import com.velvovik.sdk.AdFormat;
import com.velvovik.sdk.PlaceholderContentInfo;

public class CASNativeLoader {
    /** A placeholder native ad stays fresh for an hour. */
    public static final long TTL_MS = 60L * 60L * 1000L;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String casId;
    private final NativeAdContentCallback callback;
    private boolean loading;
    private boolean startVideoMuted = true;
    private String placement = "";

    public CASNativeLoader(Context context, String casId, NativeAdContentCallback callback) {
        this.casId = casId;
        this.callback = callback;
    }

    public boolean isLoading() { return loading; }

    public void setStartVideoMuted(boolean muted) { startVideoMuted = muted; }

    public void setPlacement(String placement) { this.placement = placement != null ? placement : ""; }

    public void load() {
        if (loading) return;
        loading = true;
        main.post(() -> {
            if (!loading) return;
            loading = false;
            if (CAS.manager == null) {
                callback.onNativeAdFailedToLoad(AdError.NOT_INITIALIZED);
                return;
            }
            PlaceholderContentInfo info = new PlaceholderContentInfo(AdFormat.NATIVE, placement);
            NativeAdContent content = new NativeAdContent(info, System.currentTimeMillis() + TTL_MS);
            content.setCallback(callback);
            callback.onNativeAdLoaded(content, info);
        });
    }

    public void cancelLoad() {
        loading = false;
    }
}
