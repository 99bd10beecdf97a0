// Stand-in for the Display.io SDK's DioInterstitialActivity: shows one full-screen ad (its plain
// placeholder) with a close button; leaving the activity closes the ad.
package com.calsavex.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.calsavex.ads.ads.Ad;

import java.util.HashMap;
import java.util.Map;

public class DioInterstitialActivity extends Activity {
    public static final String EXTRA_REQUEST_ID = "dio_request_id";
    /** The full-screen ads waiting to show or showing, by request id. */
    public static final Map<String, Ad> ADS = new HashMap<>();

    private Ad ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = ADS.get(getIntent().getStringExtra(EXTRA_REQUEST_ID));
        if (ad == null) {
            finish();
            return;
        }
        ad.activity = this;
        FrameLayout root = new FrameLayout(this);
        root.addView(ad.createView(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        if (ad != null) {
            ad.activity = null;
            ad.close();
        }
        super.onDestroy();
    }
}
