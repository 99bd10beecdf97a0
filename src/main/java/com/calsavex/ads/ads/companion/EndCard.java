/*
 * Base for HTML end cards: the constructor reads capped dimensions and creative-view beacon URLs
 * from JSON, createEndCard picks a subclass from whichever resource field is present and builds
 * its view, and each subclass supplies the page through createMarkup. createView loads that page
 * into a JavaScript-enabled WebView wired to touch, navigation and attach-state handlers, and
 * close destroys it.
 */
package com.calsavex.ads.ads.companion;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calsavex.ads.Controller;
import com.calsavex.ads.components.SafeWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class EndCard {

    public EndCard(@NonNull JSONObject data) {
        // Missing sizes become 0 and larger ones are capped, so a 640 by 960 card becomes 320 by
        // 480; negative values pass through unchanged.
        width = Math.min(data.optInt("width", 0), 320);
        height = Math.min(data.optInt("height", 0), 480);

        JSONArray creativeViewBeacons = data.optJSONArray("creativeViewBeacons");
        if (creativeViewBeacons != null && creativeViewBeacons.length() > 0) {
            // Any exception ends the loop quietly, keeping the URLs added before it.
            try {
                for (int i = 0; i < creativeViewBeacons.length(); i++) {
                    String beaconUrl = creativeViewBeacons.getString(i);
                    creativeViewUrls.add(beaconUrl);
                }
            } catch (Exception ignored) {
            }
        }
    }

    public interface EndcardClickListener {
        void onClicked(@Nullable String clickUrl);
    }

    public EndcardClickListener endcardClickListener;

    public final ArrayList<String> creativeViewUrls = new ArrayList<>();
    /**
     * Empty in this class; StaticEndCard adds https entries, and a click with a non-empty URL
     * calls each of them as a beacon.
     */
    protected final List<String> clickTrackingUrls = new ArrayList<>();
    /**
     * Null before createView and again after close or after an SSL error, both of which destroy
     * it.
     */
    public SafeWebView webView;

    public final int width;
    public final int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Nullable
    public static EndCard createEndCard(@Nullable JSONObject data, boolean isRewarded) {
        return createEndCard(data, isRewarded, false);
    }

    @Nullable
    public static EndCard createEndCard(@Nullable JSONObject data, boolean isRewarded, boolean centerImage) {
        return createEndCard(data, isRewarded, centerImage, true);
    }

    @Nullable
    public static EndCard createEndCard(@Nullable JSONObject data, boolean isRewarded, boolean centerImage, boolean darkened) {
        if (data == null) {
            return null;
        }

        EndCard endCard = null;
        // The first match wins: an https StaticResource, then HTMLResource, then IFrameResource,
        // with isRewarded turning the static case into the blurred variant. A static resource
        // without the https prefix falls through to the others, and with no match the result is
        // null.
        if (data.optString("StaticResource").startsWith("https")) {
            if (isRewarded) {
                endCard =  new BlurredStaticEndCard(data, centerImage, darkened);
            } else {
                endCard =  new StaticEndCard(data);
            }
        } else if (!data.optString("HTMLResource").isEmpty()) {
            endCard =  new HtmlEndCard(data);
        } else if (!data.optString("IFrameResource").isEmpty()) {
            endCard = new IFrameEndCard(data);
        }

        if (endCard != null) {
            // The view is built here, so every returned card already holds a WebView loading its
            // markup.
            endCard.createView();
        }

        return endCard;
    }

    public void close() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    public void createView() {
        // Repeat calls keep the existing WebView rather than building a second one.
        if (webView != null) {
            return;
        }
        webView = new SafeWebView(Controller.getInstance().getContext());
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setTextZoom(100);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setOnTouchListener(new EndCardTouchListener());
        webView.setPadding(0, 0, 0, 0);
        webView.setWebViewClient(new EndCardWebViewClient(this));
        // The fixed base URL matters: EndCardWebViewClient treats navigation to it as a click and
        // substitutes getClickUrl().
        webView.loadDataWithBaseURL("https://content.adserver.example/srv", createMarkup(), "text/html", "utf-8", null);
        webView.addOnAttachStateChangeListener(new EndCardAttachStateListener(this));
        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
    }

    public View getView() {
        return webView;
    }

    public abstract String createMarkup();

    public void setEndcardClickListener(EndcardClickListener endcardClickListener) {
        this.endcardClickListener = endcardClickListener;
    }

    public String getClickUrl() {
        // Returning empty means a base-URL navigation reaches the listener as an empty URL and
        // fires no click beacons.
        return "";
    }
}
