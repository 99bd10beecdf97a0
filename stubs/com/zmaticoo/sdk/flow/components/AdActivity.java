// Stand-in for the Maticoo ad SDK's AdActivity: shows a fullscreen ad as a plain placeholder (the
// word "Ad", a tap on it is a click, and a close button). Showing reports the display; closing
// reports the reward (rewarded video) and the close.
package com.zmaticoo.sdk.flow.components;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zmaticoo.sdk.ads.AdListener;
import com.zmaticoo.sdk.ads.interstitial.InterstitialAd;

public class AdActivity extends Activity {
    /** The ad to show in the next AdActivity. */
    public static volatile InterstitialAd showing;

    private InterstitialAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = showing;
        showing = null;
        AdListener listener = ad != null ? ad.getAdListener() : null;
        if (listener == null) {
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(74, 20, 140));
        TextView label = new TextView(this);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setTextSize(32);
        label.setOnClickListener(v -> { AdListener l = ad.getAdListener(); if (l != null) l.onAdClicked(); });
        root.addView(label);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        root.addView(close);
        setContentView(root);
        listener.onAdDisplayed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdListener listener = ad != null ? ad.getAdListener() : null;
        if (listener == null) return;
        if (ad.isRewarded()) listener.onRewarded();
        listener.onAdClosed();
    }
}
