// Stand-in for the CAS mediation SDK's NativeAdAssetViews: the app's views that show a native ad's
// assets, which a network registers for its impression and click tracking.
package com.velvovik.sdk.nativead;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public interface NativeAdAssetViews {
    TextView getHeadlineView();

    ImageView getIconView();

    View getCallToActionView();
}
