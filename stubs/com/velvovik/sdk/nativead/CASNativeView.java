// Stand-in for the CAS mediation SDK's CASNativeView: binds a native ad's assets into the app's views.
package com.velvovik.sdk.nativead;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the app's asset views and fills them from a NativeAdContent, sending call-to-action clicks
 * to that content and reporting its impression when it is bound.
 */
public class CASNativeView extends FrameLayout implements NativeAdAssetViews {
    private TextView headlineView;
    private TextView bodyView;
    private ImageView iconView;
    private TextView advertiserView;
    private TextView priceView;
    private TextView adLabelView;
    private View callToActionView;
    private CASMediaView mediaView;
    private CASChoicesView adChoicesView;
    private NativeAdContent content;

    public CASNativeView(Context context) {
        super(context);
    }

    public CASNativeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(TextView view) { headlineView = view; }

    @Override public TextView getHeadlineView() { return headlineView; }

    public void setBodyView(TextView view) { bodyView = view; }

    public void setIconView(ImageView view) { iconView = view; }

    @Override public ImageView getIconView() { return iconView; }

    public void setAdvertiserView(TextView view) { advertiserView = view; }

    public void setPriceView(TextView view) { priceView = view; }

    public void setAdLabelView(TextView view) { adLabelView = view; }

    public void setCallToActionView(View view) { callToActionView = view; }

    @Override public View getCallToActionView() { return callToActionView; }

    public void setMediaView(CASMediaView view) { mediaView = view; }

    public CASMediaView getMediaView() { return mediaView; }

    public void setAdChoicesView(CASChoicesView view) { adChoicesView = view; }

    public CASChoicesView getAdChoicesView() { return adChoicesView; }

    public NativeAdContent getAdContent() { return content; }

    /** Fills the registered views from the content (null unbinds) and counts the impression. */
    public void bindAdContent(NativeAdContent content) {
        if (callToActionView != null) callToActionView.setOnClickListener(null);
        this.content = content;
        if (content == null) return;
        setText(headlineView, content.getHeadline());
        setText(bodyView, content.getBody());
        setText(advertiserView, content.getAdvertiser());
        setText(priceView, content.getPrice());
        setText(adLabelView, content.getAdLabel());
        if (callToActionView instanceof TextView) ((TextView) callToActionView).setText(content.getCallToAction());
        if (callToActionView != null) callToActionView.setOnClickListener(v -> content.onClicked());
        if (mediaView != null) {
            mediaView.removeAllViews();
            // The media slot gets a plain colored view in this stub, whereas the SDK shows the
            // ad's own image or video there.
            View placeholder = new View(getContext());
            placeholder.setBackgroundColor(Color.rgb(255, 224, 130));
            mediaView.addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        content.onShown();
    }

    private static void setText(TextView view, String text) {
        if (view != null && text != null) {
            view.setText(text);
            view.setVisibility(VISIBLE);
        }
    }
}
