// Stand-in for the messenger core's AlertDialog: a Dialog with a title, message or custom view and up to three buttons; type 3 is a spinner (see README).
package org.telegram.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.ui.Components.LayoutHelper;

/**
 * Builds a rounded dialog from fields set before it first shows. onCreate adds one view per field
 * that is set: top image, title, subtitle, message, item rows, scrolled custom view, then the
 * filled button slots. For type 3 it shows only a spinner and returns early. The Builder writes
 * straight into these fields, so a setting made after the first show changes nothing already
 * built.
 */
public class AlertDialog extends Dialog {

    public static final int ALERT_TYPE_MESSAGE = 0;
    public static final int ALERT_TYPE_SPINNER = 3;

    private final int progressViewStyle;
    private final Theme.ResourcesProvider resourcesProvider;
    private CharSequence title;
    private CharSequence subtitle;
    private CharSequence message;
    private View customView;
    private CharSequence[] items;
    private OnClickListener itemsListener;
    private final CharSequence[] buttonTexts = new CharSequence[3];
    private final OnClickListener[] buttonListeners = new OnClickListener[3];
    private final TextView[] buttonViews = new TextView[3];
    private int topAnimationId;
    private int topBackgroundColor;
    private boolean canCancel = true;
    private boolean dismissOnTouch;
    private boolean bottomGravity;
    private Runnable dismissRunnable;

    public AlertDialog(Context context, int progressStyle) {
        this(context, progressStyle, null);
    }

    public AlertDialog(Context context, int progressStyle, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        progressViewStyle = progressStyle;
        this.resourcesProvider = resourcesProvider;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (bottomGravity) {
                window.setGravity(Gravity.BOTTOM);
            }
        }
        setCancelable(canCancel);
        setCanceledOnTouchOutside(canCancel || dismissOnTouch);
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(Theme.createRoundRectDrawable(dp(12), Theme.getColor(Theme.key_dialogBackground, resourcesProvider)));

        if (progressViewStyle == ALERT_TYPE_SPINNER) {
            FrameLayout frame = new FrameLayout(context);
            // The spinner here is the platform ProgressBar in an 86 dp box, not the messenger's
            // own radial progress view.
            frame.addView(new ProgressBar(context), LayoutHelper.createFrame(48, 48, Gravity.CENTER));
            root.addView(frame, LayoutHelper.createLinear(86, 86));
            setContentView(root);
            return;
        }

        if (topAnimationId != 0) {
            ImageView topView = new ImageView(context);
            // The top animation is shown as a still image resource; in the messenger's dialog the
            // same id is played as an animation.
            topView.setImageResource(topAnimationId);
            topView.setScaleType(ImageView.ScaleType.CENTER);
            topView.setBackground(Theme.createRoundRectDrawable(dp(12), topBackgroundColor));
            root.addView(topView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 132));
        }
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            root.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24, 19, 24, 0));
        }
        if (!TextUtils.isEmpty(subtitle)) {
            TextView subtitleView = new TextView(context);
            subtitleView.setText(subtitle);
            subtitleView.setTextColor(Theme.getColor(Theme.key_dialogTextGray4, resourcesProvider));
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            root.addView(subtitleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24, 2, 24, 0));
        }
        if (!TextUtils.isEmpty(message)) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            root.addView(messageView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24, 10, 24, 8));
        }
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                final int index = i;
                TextView itemView = new TextView(context);
                itemView.setText(items[i]);
                itemView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
                itemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                itemView.setPadding(dp(24), dp(12), dp(24), dp(12));
                itemView.setBackground(Theme.getSelectorDrawable(false));
                itemView.setOnClickListener(v -> {
                    if (itemsListener != null) {
                        itemsListener.onClick(this, index);
                    }
                    dismiss();
                });
                root.addView(itemView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            }
        }
        if (customView != null) {
            if (customView.getParent() instanceof ViewGroup) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            ScrollView scrollView = new ScrollView(context);
            scrollView.addView(customView);
            root.addView(scrollView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 1f));
        }
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        int[] order = {BUTTON_NEUTRAL, BUTTON_NEGATIVE, BUTTON_POSITIVE};
        for (int which : order) {
            int index = -which - 1;
            if (buttonTexts[index] == null) {
                continue;
            }
            TextView button = new TextView(context);
            button.setText(buttonTexts[index]);
            button.setTextColor(Theme.getColor(Theme.key_dialogTextBlue2, resourcesProvider));
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            button.setGravity(Gravity.CENTER);
            button.setPadding(dp(12), 0, dp(12), 0);
            button.setMinHeight(dp(36));
            button.setBackground(Theme.getSelectorDrawable(false));
            button.setOnClickListener(v -> {
                if (buttonListeners[index] != null) {
                    buttonListeners[index].onClick(this, which);
                }
                if (isShowing()) {
                    dismiss();
                }
            });
            buttonViews[index] = button;
            buttons.addView(button, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 36, 0, 0, 0, 0));
        }
        root.addView(buttons, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16, 8, 16, 8));
        setContentView(root, new ViewGroup.LayoutParams(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL, once the dialog shows. */
    public View getButton(int which) {
        int index = -which - 1;
        return index >= 0 && index < 3 ? buttonViews[index] : null;
    }

    public void setTitle(CharSequence text) {
        title = text;
    }

    public void setMessage(CharSequence text) {
        message = text;
    }

    public void setCanCancel(boolean value) {
        canCancel = value;
        setCancelable(value);
    }

    public void setCancelDialog(boolean value) {
        setCanCancel(value);
    }

    /** The fork's spinner: a tap outside closes it even when back can't. */
    public void setForkDismissOnTouch(boolean value) {
        dismissOnTouch = value;
        setCanceledOnTouchOutside(value);
    }

    public void setBottomGravity(boolean value) {
        bottomGravity = value;
    }

    public void showDelayed(long delay) {
        getWindow().getDecorView().postDelayed(() -> {
            if (!isShowing()) {
                try {
                    show();
                } catch (Exception ignore) {
                }
            }
        }, delay);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (dismissRunnable != null) {
            dismissRunnable.run();
        }
    }

    public void setDismissRunnable(Runnable runnable) {
        dismissRunnable = runnable;
    }

    public static class Builder {
        private final AlertDialog alertDialog;

        public Builder(Context context) {
            this(context, null);
        }

        public Builder(Context context, Theme.ResourcesProvider resourcesProvider) {
            alertDialog = new AlertDialog(context, 0, resourcesProvider);
        }

        public Builder(Context context, int progressViewStyle, Theme.ResourcesProvider resourcesProvider) {
            alertDialog = new AlertDialog(context, progressViewStyle, resourcesProvider);
        }

        public Context getContext() {
            return alertDialog.getContext();
        }

        public Builder setTitle(CharSequence title) {
            alertDialog.title = title;
            return this;
        }

        public CharSequence getTitle() {
            return alertDialog.title;
        }

        public Builder setSubtitle(CharSequence subtitle) {
            alertDialog.subtitle = subtitle;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            alertDialog.message = message;
            return this;
        }

        public Builder setView(View view) {
            alertDialog.customView = view;
            return this;
        }

        /**
         * The height is ignored here, while the messenger's dialog uses it as the custom view's
         * height.
         */
        public Builder setView(View view, int height) {
            return setView(view);
        }

        public Builder setItems(CharSequence[] items, OnClickListener onClickListener) {
            alertDialog.items = items;
            alertDialog.itemsListener = onClickListener;
            return this;
        }

        /**
         * Size and autoRepeat are ignored in this stub, since the resource is shown as a still
         * image rather than played.
         */
        public Builder setTopAnimation(int resId, int size, boolean autoRepeat, int backgroundColor) {
            alertDialog.topAnimationId = resId;
            alertDialog.topBackgroundColor = backgroundColor;
            return this;
        }

        public Builder setTopAnimation(int resId, int backgroundColor) {
            return setTopAnimation(resId, 94, false, backgroundColor);
        }

        public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            alertDialog.buttonTexts[-BUTTON_POSITIVE - 1] = text;
            alertDialog.buttonListeners[-BUTTON_POSITIVE - 1] = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            alertDialog.buttonTexts[-BUTTON_NEGATIVE - 1] = text;
            alertDialog.buttonListeners[-BUTTON_NEGATIVE - 1] = listener;
            return this;
        }

        public Builder setNeutralButton(CharSequence text, OnClickListener listener) {
            alertDialog.buttonTexts[-BUTTON_NEUTRAL - 1] = text;
            alertDialog.buttonListeners[-BUTTON_NEUTRAL - 1] = listener;
            return this;
        }

        /** Closes the dialog being built. */
        public Runnable getDismissRunnable() {
            return alertDialog::dismiss;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            alertDialog.setOnDismissListener(listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            alertDialog.setOnCancelListener(listener);
            return this;
        }

        public AlertDialog create() {
            return alertDialog;
        }

        public AlertDialog show() {
            alertDialog.show();
            return alertDialog;
        }
    }
}
