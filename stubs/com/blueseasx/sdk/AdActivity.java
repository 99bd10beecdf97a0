// Stand-in for the BlueSea (blueseasx) ad SDK's AdActivity: shows the fullscreen ad as a plain
// placeholder (the word "Ad", a tap on it is a click, and a close button). Showing reports the
// display; closing reports the reward (rewarded video) and the close.
package com.blueseasx.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdActivity extends Activity {
    private InterstitialAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = InterstitialAd.showing;
        InterstitialAd.showing = null;
        if (ad == null || ad.listener == null) {
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(21, 62, 117));
        TextView label = new TextView(this);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setTextSize(32);
        label.setOnClickListener(v -> { if (ad.listener != null) ad.listener.onAdClicked(); });
        root.addView(label);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        root.addView(close);
        setContentView(root);
        ad.listener.onAdDisplayed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InterstitialAd.Listener listener = ad != null ? ad.listener : null;
        if (listener == null) return;
        ad.listener = null;
        if (ad.isRewarded()) listener.onUserRewarded();
        listener.onAdClosed();
    }
}
