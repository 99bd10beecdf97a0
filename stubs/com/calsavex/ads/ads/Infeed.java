// Stand-in for the Display.io SDK's infeed ads: a video in a feed, under its cover, shown inline
// as a plain placeholder (see MediaAd).
package com.calsavex.ads.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.calsavex.ads.ads.supers.MediaAd;
import com.calsavex.ads.components.BaseMediaPlayer;
import com.calsavex.ads.components.CoverLayout;

import org.json.JSONObject;

public final class Infeed {
    private Infeed() {
    }

    public static class InfeedVideo extends MediaAd {
        public CoverLayout coverLayout;

        public InfeedVideo(String requestId, long durationMs, JSONObject companion) {
            super(requestId, RewardedMode.NOT_REWARDED, durationMs, companion);
            player.addOnCompleteListener(new InfeedVideoCompletionListener(this));
        }

        public static BaseMediaPlayer getVideoPlayer(InfeedVideo ad) {
            return ad.player;
        }

        public static BaseMediaPlayer getMediaPlayer(InfeedVideo ad) {
            return ad.player;
        }

        @Override
        public View createView(Context context) {
            coverLayout = new CoverLayout(context);
            coverLayout.addView(super.createView(context), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            return coverLayout;
        }
    }
}
