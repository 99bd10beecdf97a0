// Stand-in for the Display.io SDK's interscroller: the header and footer bars around an
// interscroller ad in a feed (a plain line of text each).
package com.calsavex.ads.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.ads.Controller;

public final class Interscroller {
    private Interscroller() {
    }

    /** "Advertisement", with "scroll to continue" unless the ad holds the feed (dwell). */
    public static RelativeLayout createHeader(String placementId, AdUnitType adUnitType, boolean isDwell) {
        return bar(isDwell ? "Advertisement" : "Advertisement · scroll to continue");
    }

    public static RelativeLayout createFooter(String placementId, AdUnitType adUnitType) {
        return bar("Scroll to continue");
    }

    private static RelativeLayout bar(String text) {
        Context context = Controller.getInstance().getContext();
        RelativeLayout layout = new RelativeLayout(context);
        layout.setBackgroundColor(Color.BLACK);
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(label, params);
        return layout;
    }
}
