// Stand-in for the messenger core's GradientHeaderActivity: only its header view (an animated icon over a title and a subtitle) is used here (see README).
package org.telegram.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RLottieImageView;

public class GradientHeaderActivity {

    /** A screen's or sheet's header: an animated icon, a bold title and a subtitle, centred. */
    public static class BackgroundView extends LinearLayout {

        private final RLottieImageView imageView;
        private final TextView titleView;
        private final TextView subtitleView;

        public BackgroundView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16));
            imageView = new RLottieImageView(context);
            addView(imageView, LayoutHelper.createLinear(90, 90, Gravity.CENTER_HORIZONTAL));
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            titleView.setTypeface(AndroidUtilities.bold());
            titleView.setGravity(Gravity.CENTER);
            addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 12, 0, 0));
            subtitleView = new TextView(context);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            subtitleView.setGravity(Gravity.CENTER);
            addView(subtitleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 8, 0, 0));
            updateColors();
        }

        /** The title, the subtitle, and the icon's animation (a raw resource) at a size in dp times three. */
        public void setData(CharSequence title, CharSequence subtitle, int animationResId, int iconSize) {
            titleView.setText(title);
            subtitleView.setText(subtitle);
            int size = AndroidUtilities.dp(iconSize * 3);
            imageView.setLayoutParams(LayoutHelper.createLinear(iconSize * 3, iconSize * 3, Gravity.CENTER_HORIZONTAL));
            if (animationResId != 0) {
                imageView.setAnimation(animationResId, size, size);
                imageView.playAnimation();
            }
        }

        public void updateColors() {
            titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            subtitleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        }
    }
}
