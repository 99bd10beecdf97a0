// Stand-in for the CAS mediation SDK's banner request: the banner's size and context, and the
// layout of its view. Java, because the first commit reads its context both as getContext() and
// as a property.
package com.velvovik.mediation.core;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.cleversolutions.ads.AdSize;
import com.velvovik.internal.services.Services;

public interface MediationBannerAdRequest extends MediationAdUnitRequest {
    /** 0 standard, 1 adaptive, 2 leaderboard, 3 medium rectangle. */
    default int getAdSizeId() {
        AdSize size = getAdSize();
        if (size.getHeight() >= 250) return 3;
        if (size.getHeight() >= 90) return 2;
        return size.getWidth() == 320 ? 0 : 1;
    }

    default AdSize getAdSize() { return new AdSize(320, 50); }

    default Context getContext() { return Services.INSTANCE.getContext(); }

    /** The layout of the banner's view: as wide as its parent, as high as its content. */
    default ViewGroup.LayoutParams createAdLayout() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** The layout of an adaptive banner's view: as wide as its parent, the size's height. */
    default ViewGroup.LayoutParams createAdaptiveAdLayout() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(getAdSize().getHeight() * metrics.density));
    }
}
