/*
 * When the HTML interstitial opens, it marks the ad impressed, registers an MRC impression on the
 * contained view when one exists, and 100 ms later triggers event collection.
 */
package com.calsavex.ads.ads;

import android.view.View;

import com.calsavex.ads.components.Container;
import com.calsavex.ads.tools.Utils;

public final class InterstitialHtmlOpenListener extends Container.OnOpenListener {
	public final Interstitial.InterstitialHtml interstitialHtml;

	public InterstitialHtmlOpenListener(Interstitial.InterstitialHtml interstitialHtml) {
		this.interstitialHtml = interstitialHtml;
	}

	@Override
	public void onOpen() {
		interstitialHtml.markImpressed();
		View adView = Interstitial.InterstitialHtml.getContainer(interstitialHtml).getContainedView();
		if (adView != null) {
			interstitialHtml.registerMRCImpression(adView, 1000);
		}
		// The ad view is looked up again inside the delayed task because it can be null by the
		// time the task runs.
		Utils.runOnMainThreadDelayed(() -> {
			if (Interstitial.InterstitialHtml.getAdView(interstitialHtml) != null) {
				interstitialHtml.collectAndTriggerEvent(100);
			}
		}, 100);
	}
}
