/*
 * Receives the result of a native HTML ad's icon download. Both outcomes log a message and then
 * notify the ad on the main thread; on success the cached file is first decoded into the ad's icon
 * bitmap.
 */
package com.calsavex.ads.ads;

import android.graphics.BitmapFactory;
import android.net.Uri;

import com.calsavex.ads.Controller;
import com.calsavex.ads.tools.FileLoader;
import com.calsavex.ads.tools.Utils;

public final class NativeAdHtmlIconLoadListener extends FileLoader.OnLoadedListener {
	public final NativeAd.NativeAdHtml nativeAdHtml;
	public final FileLoader iconLoader;

	public NativeAdHtmlIconLoadListener(NativeAd.NativeAdHtml nativeAdHtml, FileLoader iconLoader) {
		this.nativeAdHtml = nativeAdHtml;
		this.iconLoader = iconLoader;
	}

	@Override
	public void onLoadError() {
		Controller.getInstance().logMessage(
				"Native icon load failed. " + nativeAdHtml.getDescription(), 3, "DIO_SDK"
		);
		Utils.runOnMainThread(() -> NativeAd.NativeAdHtml.notifyIconLoadFailed(nativeAdHtml));
	}

	@Override
	public void onLoaded() {
		Uri uri = iconLoader.getUri();
		// A missing URI or path skips decoding but still logs the icon as cached and reports
		// success; decodeFile returns null for a file it cannot decode, which leaves iconBitmap
		// null.
		String fileLocation = uri != null ? uri.getPath() : null;
		if (fileLocation != null) {
			nativeAdHtml.iconBitmap = BitmapFactory.decodeFile(fileLocation);
		}
		Controller.getInstance().logMessage(
				"Native icon cached. " + nativeAdHtml.getDescription(), 3, "DIO_SDK"
		);
		Utils.runOnMainThread(() -> NativeAd.NativeAdHtml.notifyIconLoaded(nativeAdHtml));
	}
}
