/*
 * Picks the post-playback step for an interstitial video. In auto-closable rewarded mode it either
 * shows the end card and finishes the activity 5 seconds later, or, with no end card, finishes the
 * activity and closes the ad after 1.5 seconds; in other modes it shows the end card or restarts
 * playback.
 */
package com.calsavex.ads.ads;

import android.os.Handler;
import android.os.Looper;

import com.calsavex.ads.ads.supers.MediaAd;
import com.calsavex.ads.components.BaseMediaPlayer;
import com.calsavex.ads.tools.Utils;

public final class InterstitialVideoCompletionListener extends BaseMediaPlayer.OnCompletionListener {
	public final Interstitial.InterstitialVideo interstitialVideo;

	public InterstitialVideoCompletionListener(Interstitial.InterstitialVideo interstitialVideo) {
		this.interstitialVideo = interstitialVideo;
	}

	@Override
	public void onComplete() {
		if (Interstitial.InterstitialVideo.getRewardedMode(interstitialVideo) == MediaAd.RewardedMode.REWARDED_AUTOCLOSABLE) {
			if (interstitialVideo.isEndCardAvailable()) {
				Interstitial.InterstitialVideo.getPlayer(interstitialVideo).removeOnCompleteListener(this);
				interstitialVideo.replaceVideoWithEndcard();
				// The handler is stored on the ad as autoCloseHandler rather than in a local,
				// which keeps the pending 5-second finish reachable through the ad.
				interstitialVideo.autoCloseHandler = new Handler(Looper.getMainLooper());
				interstitialVideo.autoCloseHandler.postDelayed(() -> {
					if (interstitialVideo.activity != null && !interstitialVideo.activity.isFinishing()) {
						interstitialVideo.activity.finish();
					}
				}, 5000);
			} else {
				Utils.runOnMainThreadDelayed(() -> {
					if (interstitialVideo.activity != null && !interstitialVideo.activity.isFinishing()) {
						interstitialVideo.activity.finish();
					}
					interstitialVideo.close();
				}, 1500);
			}
		} else {
			// Without an end card the video simply plays again from the start.
			if (interstitialVideo.isEndCardAvailable()) {
				Interstitial.InterstitialVideo.getVideoPlayer(interstitialVideo).removeOnCompleteListener(this);
				interstitialVideo.replaceVideoWithEndcard();
			} else {
				Interstitial.InterstitialVideo.getMediaPlayer(interstitialVideo).reStart();
			}
		}
	}
}
