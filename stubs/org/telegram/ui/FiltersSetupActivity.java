// Stand-in for the messenger core's FiltersSetupActivity: the chat-folders screen, listing the account's folders, with the rows that the project's lists reuse (see README).
package org.telegram.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.graphics.Canvas;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsaLix.fork.utils.Callbacks;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RLottieImageView;

/**
 * Unlike the messenger's folder screen, which lists the account's folders and suggested folders,
 * this stub's page holds a single row that opens FilterCreateActivity; the nested cells are built
 * here but never placed on that page.
 */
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

    /** A folder row: a drag handle, the name, a share and an options button. */
    public static class FilterCell extends FrameLayout {

        private final ImageView reorderImageView;
        private final TextView textView;
        public final ImageView shareImageView;
        public final ImageView optionsImageView;
        private boolean needDivider;

        public FilterCell(Context context) {
            super(context);
            setWillNotDraw(false);
            reorderImageView = new ImageView(context);
            reorderImageView.setScaleType(ImageView.ScaleType.CENTER);
            reorderImageView.setImageResource(R.drawable.list_reorder);
            addView(reorderImageView, LayoutHelper.createFrame(48, 48, Gravity.LEFT | Gravity.CENTER_VERTICAL, 6, 0, 0, 0));
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setSingleLine(true);
            textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL, 64, 0, 104, 0));
            shareImageView = new ImageView(context);
            shareImageView.setScaleType(ImageView.ScaleType.CENTER);
            shareImageView.setImageResource(R.drawable.msg_share);
            shareImageView.setVisibility(GONE);
            addView(shareImageView, LayoutHelper.createFrame(40, 48, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 54, 0));
            optionsImageView = new ImageView(context);
            optionsImageView.setScaleType(ImageView.ScaleType.CENTER);
            optionsImageView.setImageResource(R.drawable.ic_ab_other);
            addView(optionsImageView, LayoutHelper.createFrame(48, 48, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 6, 0));
            setMinimumHeight(AndroidUtilities.dp(50));
        }

        /** The name; the options button hands the cell's tag and itself to the action. */
        public void bind(CharSequence text, Callbacks.Callback2<Object, View> onOptionsClick, boolean divider) {
            textView.setText(text);
            optionsImageView.setOnClickListener(v -> onOptionsClick.invoke(getTag(), v));
            needDivider = divider;
            invalidate();
        }

        public void setOnReorderButtonTouchListener(View.OnTouchListener listener) {
            reorderImageView.setOnTouchListener(listener);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (needDivider) {
                canvas.drawLine(AndroidUtilities.dp(64), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
            }
        }
    }

    /** A suggested folder: a title, a grey subtitle and an "Add" button. */
    public static class SuggestedFilterCell extends FrameLayout {

        private final TextView textView;
        private final TextView valueTextView;
        private final TextView addButton;
        private boolean needDivider;

        public SuggestedFilterCell(Context context) {
            super(context);
            setWillNotDraw(false);
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 22, 10, 120, 0));
            valueTextView = new TextView(context);
            valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            valueTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
            addView(valueTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 22, 35, 120, 10));
            addButton = new TextView(context);
            addButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            addButton.setGravity(Gravity.CENTER);
            addButton.setPadding(AndroidUtilities.dp(14), 0, AndroidUtilities.dp(14), 0);
            addButton.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText));
            addButton.setBackgroundColor(Theme.getColor(Theme.key_featuredStickers_addButton));
            addView(addButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 28, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 22, 0));
            setMinimumHeight(AndroidUtilities.dp(64));
        }

        public void bind(CharSequence title, CharSequence subtitle, CharSequence buttonText, Callbacks.Callback onButtonClick, boolean divider) {
            textView.setText(title);
            valueTextView.setText(subtitle);
            valueTextView.setVisibility(subtitle == null ? GONE : VISIBLE);
            addButton.setText(buttonText);
            addButton.setOnClickListener(v -> onButtonClick.invoke());
            needDivider = divider;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (needDivider) {
                canvas.drawLine(AndroidUtilities.dp(22), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
            }
        }
    }
}
