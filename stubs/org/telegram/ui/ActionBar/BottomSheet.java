// Stand-in for the messenger core's BottomSheet: a full-window Dialog whose sheet (containerView) sits at the bottom and holds the custom view (see README).
package org.telegram.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.telegram.ui.Components.LayoutHelper;

/**
 * Shows a full-window dialog whose root dims the screen and holds the sheet at the bottom.
 * onCreate builds containerView unless a subclass has set one, fills it from the title, items and
 * custom view stored beforehand, and then runs onCreateCallback. Closing always ends in dismiss,
 * which acts only once per show: it sets dismissed, calls onDismissAnimationStart and removes the
 * window at once. A back press closes the sheet unless onAttachedBackPressed returns true. A tap
 * above the sheet closes it while canDismissWithTouchOutside allows.
 */
public class BottomSheet extends Dialog {

    public ContainerView container;
    public ViewGroup containerView;
    public FrameLayout topBulletinContainer;
    public Theme.ResourcesProvider resourcesProvider;
    protected int currentAccount = org.telegram.messenger.UserConfig.selectedAccount;
    public int backgroundPaddingTop;
    public int backgroundPaddingLeft;
    public boolean fullWidth;
    protected boolean isFullscreen;
    public boolean smoothKeyboardAnimationEnabled;
    protected boolean keyboardVisible;
    protected int behindKeyboardColorKey = Theme.key_dialogBackground;
    public Drawable shadowDrawable;
    protected boolean needFocus;
    private boolean applyTopPadding = true;
    private boolean applyBottomPadding = true;
    private boolean canDismissWithSwipe = true;
    private boolean dismissed;
    private View customView;
    private CharSequence title;
    private boolean bigTitle;
    private CharSequence[] items;
    private int[] itemIcons;
    private DialogInterface.OnClickListener onClickListener;
    /** The sheet's own dismiss listener, which a screen's showDialog keeps running beside its own. */
    DialogInterface.OnDismissListener onDismissListener;
    private int navigationBarColor = -1;
    private int overlayNavBarColor;
    /** Runs when the window is created, with its saved state. */
    public kotlin.jvm.functions.Function1<Bundle, kotlin.Unit> onCreateCallback;

    /** The window's root: dims behind the sheet; a tap outside it closes the sheet. */
    public class ContainerView extends FrameLayout {
        public ContainerView(Context context) {
            super(context);
            setBackgroundColor(0x52000000);
        }

        @Override
        protected void dispatchDraw(android.graphics.Canvas canvas) {
            mainContainerDispatchDraw(canvas);
            super.dispatchDraw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && canDismissWithTouchOutside()
                    && (containerView == null || event.getY() < containerView.getTop())) {
                onDismissWithTouchOutside();
            }
            return true;
        }
    }

    /** The selected account's controller. */
    public org.telegram.messenger.MessagesController getMessagesController() {
        return org.telegram.messenger.MessagesController.getInstance(org.telegram.messenger.UserConfig.selectedAccount);
    }

    public BottomSheet(Context context, boolean needFocus) {
        this(context, needFocus, null);
    }

    public BottomSheet(Context context, boolean needFocus, Theme.ResourcesProvider resourcesProvider) {
        super(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        this.needFocus = needFocus;
        this.resourcesProvider = resourcesProvider;
        shadowDrawable = Theme.createRoundRectDrawable(dp(12), getThemedColor(Theme.key_dialogBackground));
        container = new ContainerView(getContext());
        topBulletinContainer = new FrameLayout(getContext());
        backgroundPaddingTop = dp(8);
    }

    protected int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (needFocus) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
        }
        if (containerView == null) {
            containerView = new FrameLayout(getContext());
            containerView.setBackground(shadowDrawable);
            containerView.setPadding(backgroundPaddingLeft, (applyTopPadding ? dp(8) : 0) + backgroundPaddingTop - dp(8), backgroundPaddingLeft, applyBottomPadding ? dp(8) : 0);
        }
        if (containerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) containerView.getParent()).removeView(containerView);
        }
        container.addView(containerView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM));
        container.addView(topBulletinContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
        View content = buildContent();
        if (content != null && containerView.indexOfChild(content) < 0) {
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            containerView.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (onCreateCallback != null) {
            onCreateCallback.invoke(savedInstanceState);
        }
    }

    protected void mainContainerDispatchDraw(android.graphics.Canvas canvas) {
    }

    /** Paints the sheet's background. */
    public void setBackgroundColor(int color) {
        shadowDrawable.setColorFilter(new android.graphics.PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN));
    }

    public void setOverlayNavBarColor(int color) {
        overlayNavBarColor = color;
    }

    public boolean showDialog(Dialog dialog) {
        dialog.show();
        return true;
    }

    /** The title, the items and the custom view, in a column. */
    private View buildContent() {
        if (title == null && items == null) {
            return customView;
        }
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        if (title != null) {
            TextView titleView = new TextView(getContext());
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bigTitle ? 20 : 16);
            titleView.setTextColor(getThemedColor(bigTitle ? Theme.key_dialogTextBlack : Theme.key_dialogTextGray2));
            titleView.setPadding(dp(21), dp(12), dp(21), dp(8));
            column.addView(titleView);
        }
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] == null) {
                    continue;
                }
                final int which = i;
                TextView itemView = new TextView(getContext());
                itemView.setText(items[i]);
                itemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                itemView.setTextColor(getThemedColor(Theme.key_dialogTextBlack));
                itemView.setGravity(Gravity.CENTER_VERTICAL);
                itemView.setPadding(dp(21), 0, dp(21), 0);
                itemView.setMinHeight(dp(48));
                if (itemIcons != null && i < itemIcons.length && itemIcons[i] != 0) {
                    itemView.setCompoundDrawablesRelativeWithIntrinsicBounds(itemIcons[i], 0, 0, 0);
                    itemView.setCompoundDrawablePadding(dp(20));
                }
                itemView.setBackground(Theme.getSelectorDrawable(false));
                itemView.setOnClickListener(v -> {
                    if (onClickListener != null) {
                        onClickListener.onClick(this, which);
                    }
                    dismiss();
                });
                column.addView(itemView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
            }
        }
        if (customView != null) {
            if (customView.getParent() instanceof ViewGroup) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            column.addView(customView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        if (items != null && items.length > 8) {
            ScrollView scrollView = new ScrollView(getContext());
            scrollView.addView(column);
            return scrollView;
        }
        return column;
    }

    public ViewGroup getContainerView() {
        return containerView;
    }

    public FrameLayout getContainer() {
        return container;
    }

    public void setCustomView(View view) {
        customView = view;
    }

    public void setTitle(CharSequence value, boolean big) {
        title = value;
        bigTitle = big;
    }

    @Override
    public void setTitle(CharSequence value) {
        setTitle(value, false);
    }

    public void setApplyTopPadding(boolean value) {
        applyTopPadding = value;
    }

    public void setApplyBottomPadding(boolean value) {
        applyBottomPadding = value;
    }

    /**
     * This does nothing here, as the stub has no opening animation to delay.
     */
    public void setOpenNoDelay(boolean value) {
    }

    public org.telegram.messenger.SendMessagesHelper getSendMessagesHelper() {
        return org.telegram.messenger.SendMessagesHelper.getInstance(currentAccount);
    }

    public org.telegram.messenger.MediaController getMediaController() {
        return org.telegram.messenger.MediaController.getInstance();
    }

    public org.telegram.messenger.NotificationCenter getNotificationCenter() {
        return org.telegram.messenger.NotificationCenter.getInstance(currentAccount);
    }

    /**
     * The flag is only stored; this stub has no drag handling, so unlike the messenger's sheet it
     * can never be swiped down, whatever canSwipeToBack returns.
     */
    public void setCanDismissWithSwipe(boolean value) {
        canDismissWithSwipe = value;
    }

    /** Whether a swipe that starts with {@code event} may close the sheet. */
    protected boolean canSwipeToBack(MotionEvent event) {
        return canDismissWithSwipe;
    }

    protected boolean canDismissWithSwipe() {
        return canDismissWithSwipe;
    }

    private boolean canDismissWithTouchOutside = true;

    public void setCanDismissWithTouchOutside(boolean value) {
        canDismissWithTouchOutside = value;
    }

    protected boolean canDismissWithTouchOutside() {
        return canDismissWithTouchOutside;
    }

    /** A back press that the sheet handles itself returns true; the sheet then stays. */
    public boolean onAttachedBackPressed() {
        return false;
    }

    /**
     * Whether a dismissal takes the quick path that skips the user-close handlers. This sheet has
     * none: back and a touch outside always go through onBackPressed and onDismissWithTouchOutside.
     */
    protected boolean shouldUseFastDismiss() {
        return false;
    }

    protected void onDismissWithTouchOutside() {
        dismiss();
    }

    protected void onDismissAnimationStart() {
    }

    public void setFocusable(boolean focusable) {
        needFocus = focusable;
    }

    /**
     * This stub ignores editText and only clears the window flag, while the messenger's sheet also
     * focuses the field and opens the keyboard.
     */
    public void makeFocusable(View editText) {
        needFocus = true;
        if (getWindow() != null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    /**
     * Nothing in this class sets keyboardVisible, so this stays false unless a subclass changes
     * it; the messenger's sheet tracks the keyboard from its layout.
     */
    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void fixNavigationBar() {
        fixNavigationBar(getThemedColor(Theme.key_dialogBackground));
    }

    public void fixNavigationBar(int color) {
        navigationBarColor = color;
        if (getWindow() != null) {
            getWindow().setNavigationBarColor(color);
        }
    }

    public boolean isAttachedLightStatusBar() {
        return true;
    }

    public void updateStatusBar() {
    }

    public Theme.ResourcesProvider getResourcesProvider() {
        return resourcesProvider;
    }

    public int getThemedColor(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    public ArrayList<ThemeDescription> getThemeDescriptions() {
        return null;
    }

    @Override
    public void onBackPressed() {
        if (onAttachedBackPressed()) {
            return;
        }
        dismiss();
    }

    @Override
    public void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        onDismissAnimationStart();
        // No closing animation runs here: the window goes right after onDismissAnimationStart,
        // whereas the messenger's sheet slides down before it is removed.
        dismissInternal();
    }

    /** Removes the window (the real dismiss, after the sheet has gone). */
    public void dismissInternal() {
        try {
            super.dismiss();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
        super.setOnDismissListener(listener);
    }

    @Override
    public void show() {
        dismissed = false;
        super.show();
    }

    public static class Builder {
        private final BottomSheet bottomSheet;

        public Builder(Context context) {
            this(context, false);
        }

        public Builder(Context context, boolean needFocus) {
            this(context, needFocus, null);
        }

        public Builder(Context context, boolean needFocus, Theme.ResourcesProvider resourcesProvider) {
            bottomSheet = new BottomSheet(context, needFocus, resourcesProvider);
        }

        public Builder setTitle(CharSequence title) {
            return setTitle(title, false);
        }

        public Builder setTitle(CharSequence title, boolean big) {
            bottomSheet.setTitle(title, big);
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener onClickListener) {
            bottomSheet.items = items;
            bottomSheet.onClickListener = onClickListener;
            return this;
        }

        public Builder setItems(CharSequence[] items, int[] icons, DialogInterface.OnClickListener onClickListener) {
            bottomSheet.itemIcons = icons;
            return setItems(items, onClickListener);
        }

        public Builder setCustomView(View view) {
            bottomSheet.setCustomView(view);
            return this;
        }

        public Builder setApplyTopPadding(boolean value) {
            bottomSheet.setApplyTopPadding(value);
            return this;
        }

        public Builder setApplyBottomPadding(boolean value) {
            bottomSheet.setApplyBottomPadding(value);
            return this;
        }

        /** Closes the dialog being built. */
        public Runnable getDismissRunnable() {
            return bottomSheet::dismiss;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            bottomSheet.setOnDismissListener(listener);
            return this;
        }

        public BottomSheet create() {
            return bottomSheet;
        }

        public BottomSheet show() {
            bottomSheet.show();
            return bottomSheet;
        }
    }
}
