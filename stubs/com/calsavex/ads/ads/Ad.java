// Stand-in for the Display.io SDK's Ad (the display.io ad service is not rebuilt): a loaded ad.
// It shows as a plain placeholder (the word "Ad" on a coloured block); a tap is its click, and it
// reports impression, click, completion and close to its event listener once each.
package com.calsavex.ads.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.calsavex.ads.DioInterstitialActivity;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.listeners.AdEventListener;

public class Ad extends AdUnit {
    protected final String requestId;
    private AdEventListener eventListener;
    private boolean impressed;
    private boolean closed;
    /** The activity a fullscreen ad is shown in, while it shows. */
    public Activity activity;

    public Ad(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setEventListener(AdEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public String getDescription() {
        return getClass().getSimpleName() + " " + requestId;
    }

    /** The ad's placeholder view. */
    public View createView(Context context) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xff3a6ea5);
        view.setOnClickListener(v -> notifyClicked());
        return view;
    }

    /** Shows the ad full screen in the SDK's activity; inline ads show in their container instead. */
    public void showAd(Context context) {
        if (!isFullscreen()) {
            if (eventListener != null) {
                eventListener.onFailedToShow(this, new DIOError(DIOError.ErrorType.SHOW_FAILED, "Inline ads show in their container"));
            }
            return;
        }
        DioInterstitialActivity.ADS.put(requestId, this);
        Intent intent = new Intent(context, DioInterstitialActivity.class).putExtra(DioInterstitialActivity.EXTRA_REQUEST_ID, requestId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    protected boolean isFullscreen() {
        return false;
    }

    public void markImpressed() {
        if (!impressed) {
            impressed = true;
            if (eventListener != null) {
                eventListener.onShown(this);
            }
        }
    }

    protected void notifyClicked() {
        if (eventListener != null) {
            eventListener.onClicked(this);
        }
    }

    protected void notifyCompleted() {
        if (eventListener != null) {
            eventListener.onAdCompleted(this);
        }
    }

    public void close() {
        if (!closed) {
            closed = true;
            DioInterstitialActivity.ADS.remove(requestId);
            if (eventListener != null) {
                eventListener.onClosed(this);
            }
        }
    }
}
