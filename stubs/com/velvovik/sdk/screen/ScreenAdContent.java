// Stand-in for the CAS mediation SDK's ScreenAdContent: a fullscreen ad that loads and shows.
package com.velvovik.sdk.screen;

import android.content.Context;

import com.velvovik.sdk.AdContentInfo;
import com.velvovik.sdk.OnAdImpressionListener;

public interface ScreenAdContent {
    void setPlacement(String name);

    void setOnImpressionListener(OnAdImpressionListener listener);

    void setContentCallback(ScreenAdContentCallback callback);

    boolean isLoaded();

    void load(Context context);

    default AdContentInfo getContentInfo() { return null; }

    void destroy();
}
