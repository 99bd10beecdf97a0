// Stand-in for the CAS mediation SDK's MediationNativeAdContent: a network's own native ad, with
// the assets it copies from the network's ad, its media and ad choices views, and the hooks by
// which the network registers and lets go of the app's views.
package com.velvovik.mediation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvovik.mediation.api.MediationAdListener;
import com.velvovik.mediation.core.MediationAdBase;
import com.velvovik.sdk.nativead.NativeAdAssetViews;

public abstract class MediationNativeAdContent extends MediationAdBase {
    private String headline;
    private String body;
    private String callToAction;
    private String advertiser;
    private String price;
    private Drawable icon;
    private Uri iconUri;
    private boolean hasVideoContent;
    private boolean hasMediaContent;
    private boolean hasAdChoices;

    public String getHeadline() { return headline; }

    public void setHeadline(String value) { headline = value; }

    public String getBody() { return body; }

    public void setBody(String value) { body = value; }

    public String getCallToAction() { return callToAction; }

    public void setCallToAction(String value) { callToAction = value; }

    public String getAdvertiser() { return advertiser; }

    public void setAdvertiser(String value) { advertiser = value; }

    public String getPrice() { return price; }

    public void setPrice(String value) { price = value; }

    public Drawable getIcon() { return icon; }

    public void setIcon(Drawable value) { icon = value; }

    public Uri getIconUri() { return iconUri; }

    public void setIconUri(Uri value) { iconUri = value; }

    public boolean getHasVideoContent() { return hasVideoContent; }

    public void setHasVideoContent(boolean value) { hasVideoContent = value; }

    public boolean getHasMediaContent() { return hasMediaContent; }

    public void setHasMediaContent(boolean value) { hasMediaContent = value; }

    public boolean getHasAdChoices() { return hasAdChoices; }

    public void setHasAdChoices(boolean value) { hasAdChoices = value; }

    /** The network's media view, or null when the ad has no media. */
    public View createMediaContentView(Context context) { return null; }

    /** The network's ad choices view, or null when it has none. */
    public View createAdChoicesContentView(Context context) { return null; }

    /** A plain "AdChoices" label that opens [privacyUrl] when tapped. */
    protected View createAdChoicesContent(Context context, String privacyUrl) {
        TextView view = new TextView(context);
        view.setText("AdChoices");
        view.setTextSize(10);
        view.setTextColor(Color.DKGRAY);
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            v.getContext().startActivity(intent);
        });
        return view;
    }

    /** The app's [view] now shows this ad's [assets]; events go to [listener]. */
    public void onRenderedInView(ViewGroup view, ViewGroup container, NativeAdAssetViews assets,
                                 MediationAdListener listener) {
        setListener(listener);
    }

    /** The app's [view] no longer shows this ad. */
    public void onDetachFromView(ViewGroup view, ViewGroup container, NativeAdAssetViews assets) {
        setListener(null);
    }
}
