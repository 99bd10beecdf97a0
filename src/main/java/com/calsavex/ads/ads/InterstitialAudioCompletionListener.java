/*
 * Handles the end of an interstitial audio ad: only in auto-closable rewarded mode does it, 1.5
 * seconds later on the main thread, finish the hosting activity if one is set and close the ad; in
 * any other mode the ad stays open.
 */
package com.calsavex.ads.ads;

import com.calsavex.ads.ads.supers.MediaAd;
import com.calsavex.ads.components.BaseMediaPlayer;
import com.calsavex.ads.tools.Utils;

public final class InterstitialAudioCompletionListener extends BaseMediaPlayer.OnCompletionListener {
	public final Interstitial.InterstitialAudio interstitialAudio;

	public InterstitialAudioCompletionListener(Interstitial.InterstitialAudio interstitialAudio) {
		this.interstitialAudio = interstitialAudio;
	}

	@Override
	public void onComplete() {
		if (Interstitial.InterstitialAudio.getRewardedMode(interstitialAudio) == MediaAd.RewardedMode.REWARDED_AUTOCLOSABLE) {
			Utils.runOnMainThreadDelayed(() -> {
				if (interstitialAudio.activity != null) {
					interstitialAudio.activity.finish();
				}
				interstitialAudio.close();
			}, 1500);
		}
	}
}
