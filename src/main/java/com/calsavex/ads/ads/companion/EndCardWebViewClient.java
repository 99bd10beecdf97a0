package com.calsavex.ads.ads.companion;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calsavex.ads.ads.AdUnit;

/**
 * Routes every navigation in the end card WebView to the click handler instead of loading it.
 */
public final class EndCardWebViewClient extends WebViewClient {
	public final EndCard endCard;

	public EndCardWebViewClient(EndCard endCard) {
		this.endCard = endCard;
	}

	public void handleClick(String url) {
		// Navigation to the page's own base URL stands for the end card's click URL
		if (url != null && url.startsWith("https://content.adserver.example/srv")) {
			url = endCard.getClickUrl();
		}
		
		if (endCard.endcardClickListener != null) {
			endCard.endcardClickListener.onClicked(url);
		}

		// Tracking beacons fire only when a non-empty URL remains after the mapping. The listener
		// is told in every case, even with null.
		if (url != null && !url.isEmpty()) {
			for (String clickTrackingUrl : endCard.clickTrackingUrls) {
				AdUnit.callBeacon(clickTrackingUrl);
			}
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// On an SSL error, loading is cancelled and the end card destroys its WebView and
		// drops the reference.
		handler.cancel();
		WebView endCardWebView = endCard.webView;
		endCard.webView = null;
		if (endCardWebView != null) {
			endCardWebView.destroy();
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		handleClick(url);
		// Returning true keeps the WebView on the end card. Both overloads route to handleClick,
		// so either callback form is covered.
		return true;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		handleClick(request.getUrl().toString());
		return true;
	}
}
