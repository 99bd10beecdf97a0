// Stand-in for the messenger core's FiltersSetupActivity: the chat-folders screen, listing the account's folders, with the rows that the project's lists reuse (see README).
package org.telegram.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RLottieImageView;

public class FiltersSetupActivity extends BaseFragment {

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, "Chat Folders", true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        StandInScreen.addRow(page.column, "Create a folder", v -> presentFragment(new FilterCreateActivity()));
        fragmentView = page.root;
        return fragmentView;
    }

    /** The hint at a list's top: an animation (a raw resource) above a grey text. */
    public static class HintInnerCell extends LinearLayout {

        private final RLottieImageView imageView;
        private final TextView messageTextView;

        public HintInnerCell(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            imageView = new RLottieImageView(context);
            addView(imageView, LayoutHelper.createLinear(90, 90, Gravity.CENTER_HORIZONTAL, 0, 14, 0, 0));
            messageTextView = new TextView(context);
            messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            messageTextView.setGravity(Gravity.CENTER);
            messageTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText4));
            addView(messageTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 40, 14, 40, 18));
        }

        /** The animation at a size with its margins (pixels), and the text (none when null). */
        public void bind(int animationResId, int animationSize, int leftMargin, int topMargin, int rightMargin, int bottomMargin, CharSequence text) {
            LayoutParams lp = (LayoutParams) imageView.getLayoutParams();
            lp.width = animationSize;
            lp.height = animationSize;
            lp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            imageView.setLayoutParams(lp);
            if (animationResId != 0) {
                imageView.setAnimation(animationResId, animationSize, animationSize);
                imageView.playAnimation();
            }
            messageTextView.setText(text);
            messageTextView.setVisibility(text == null ? GONE : VISIBLE);
        }
    }
}
