/*
 * Handles a native video ad's icon download result: it logs, then notifies the ad on the main
 * thread, first decoding the downloaded file into iconBitmap when the load succeeded.
 */
package com.calsavex.ads.ads;

import android.graphics.BitmapFactory;
import android.net.Uri;

import com.calsavex.ads.Controller;
import com.calsavex.ads.tools.FileLoader;
import com.calsavex.ads.tools.Utils;

public final class NativeAdVideoIconLoadListener extends FileLoader.OnLoadedListener {
	public final NativeAd.NativeAdVideo nativeAdVideo;
	public final FileLoader iconLoader;

	public NativeAdVideoIconLoadListener(NativeAd.NativeAdVideo nativeAdVideo, FileLoader iconLoader) {
		this.nativeAdVideo = nativeAdVideo;
		this.iconLoader = iconLoader;
	}

	@Override
	public void onLoadError() {
		Controller.getInstance().logMessage(
				"Native video icon load failed. " + nativeAdVideo.getDescription(), 3, "DIO_SDK"
		);
		Utils.runOnMainThread(() -> NativeAd.NativeAdVideo.notifyIconLoadFailed(nativeAdVideo));
	}

	@Override
	public void onLoaded() {
		Uri uri = iconLoader.getUri();
		// When getUri or getPath yields null the bitmap is left untouched, yet the icon is still
		// logged as cached and reported as loaded.
		String fileLocation = uri != null ? uri.getPath() : null;
		if (fileLocation != null) {
			nativeAdVideo.iconBitmap = BitmapFactory.decodeFile(fileLocation);
		}
		Controller.getInstance().logMessage(
				"Native video icon cached. " + nativeAdVideo.getDescription(), 3, "DIO_SDK"
		);
		Utils.runOnMainThread(() -> NativeAd.NativeAdVideo.notifyIconLoaded(nativeAdVideo));
	}
}
