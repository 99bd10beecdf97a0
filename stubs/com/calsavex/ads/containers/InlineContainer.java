// Stand-in for the Display.io SDK's InlineContainer: puts an inline ad's placeholder into the ad
// view the app lays out; its coming on screen is the impression.
package com.calsavex.ads.containers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calsavex.ads.ads.Ad;

public class InlineContainer {
    private final Ad ad;

    public InlineContainer(Ad ad) {
        this.ad = ad;
    }

    public static ViewGroup getAdView(Context context) {
        return new FrameLayout(context);
    }

    public void bindTo(ViewGroup adView) {
        if (ad == null) {
            return;
        }
        adView.removeAllViews();
        View view = ad.createView(adView.getContext());
        adView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                ad.markImpressed();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
