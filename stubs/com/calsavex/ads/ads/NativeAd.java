// Stand-in for the Display.io SDK's native ads (HTML or video media): assets read from the ad's
// JSON; the icon is downloaded before the ad is handed to its request listener. Once registered,
// the ad's placeholder fills the media view, the view's attachment is its impression and a tap on
// it or its assets its click.
package com.calsavex.ads.ads;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.supers.NativeAdInterface;
import com.calsavex.ads.components.NativeMediaView;
import com.calsavex.ads.listeners.AdRequestListener;
import com.calsavex.ads.tools.FileLoader;

import org.json.JSONObject;

public abstract class NativeAd extends Ad implements NativeAdInterface {
    private final JSONObject assets;
    private final boolean video;
    public Bitmap iconBitmap;
    private AdRequestListener requestListener;
    private View registeredView;
    private NativeMediaView registeredMediaView;

    protected NativeAd(String requestId, JSONObject assets, boolean video) {
        super(requestId);
        this.assets = assets;
        this.video = video;
    }

    /** Loads the icon, if there is one, then hands the ad to the listener. */
    public void load(AdRequestListener listener) {
        requestListener = listener;
        String icon = assets.optString("icon");
        if (icon.isEmpty()) {
            notifyReady();
        } else {
            FileLoader loader = new FileLoader(icon);
            loader.load(createIconListener(loader));
        }
    }

    protected abstract FileLoader.OnLoadedListener createIconListener(FileLoader loader);

    /** The icon's outcome only decides when the ad is ready: it shows without an icon too. */
    protected void notifyReady() {
        AdRequestListener listener = requestListener;
        requestListener = null;
        if (listener != null) {
            listener.onAdReceived(this);
        }
    }

    @Override public String getHeadline() { return assets.optString("headline", "Ad"); }

    @Override public String getBody() { return assets.optString("body", null); }

    @Override public String getCallToAction() { return assets.optString("cta", null); }

    @Override public String getAdvertiser() { return assets.optString("advertiser", null); }

    @Override public String getPrice() { return assets.optString("price", null); }

    @Override public Drawable getIconDrawable() {
        return iconBitmap != null ? new BitmapDrawable(Controller.getInstance().getContext().getResources(), iconBitmap) : null;
    }

    @Override public Uri getIconUri() {
        String icon = assets.optString("icon");
        return icon.isEmpty() ? null : Uri.parse(icon);
    }

    @Override public String getPrivacy() { return assets.optString("privacy", null); }

    @Override public boolean hasVideoContent() { return video; }

    @Override
    public void registerViewForInteraction(View adView, NativeMediaView mediaView, View iconView, View headlineView, View callToActionView) {
        unregisterView();
        registeredView = adView;
        registeredMediaView = mediaView;
        mediaView.addView(createView(mediaView.getContext()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for (View view : new View[]{adView, iconView, headlineView, callToActionView}) {
            if (view != null) {
                view.setOnClickListener(v -> notifyClicked());
            }
        }
        if (adView.isAttachedToWindow()) {
            markImpressed();
        } else {
            adView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    markImpressed();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    @Override
    public void unregisterView() {
        if (registeredView != null) {
            registeredView.setOnClickListener(null);
            registeredMediaView.removeAllViews();
            registeredView = null;
            registeredMediaView = null;
        }
    }

    public static class NativeAdHtml extends NativeAd {
        public NativeAdHtml(String requestId, JSONObject assets) {
            super(requestId, assets, false);
        }

        @Override
        protected FileLoader.OnLoadedListener createIconListener(FileLoader loader) {
            return new NativeAdHtmlIconLoadListener(this, loader);
        }

        public static void notifyIconLoaded(NativeAdHtml ad) {
            ad.notifyReady();
        }

        public static void notifyIconLoadFailed(NativeAdHtml ad) {
            ad.notifyReady();
        }
    }

    public static class NativeAdVideo extends NativeAd {
        public NativeAdVideo(String requestId, JSONObject assets) {
            super(requestId, assets, true);
        }

        @Override
        protected FileLoader.OnLoadedListener createIconListener(FileLoader loader) {
            return new NativeAdVideoIconLoadListener(this, loader);
        }

        public static void notifyIconLoaded(NativeAdVideo ad) {
            ad.notifyReady();
        }

        public static void notifyIconLoadFailed(NativeAdVideo ad) {
            ad.notifyReady();
        }
    }
}
