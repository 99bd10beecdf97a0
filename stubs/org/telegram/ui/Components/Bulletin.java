// Stand-in for the messenger core's Bulletin: a short notice shown at the bottom of a screen's container for a while, with an optional undo button (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

import java.util.HashMap;

public class Bulletin {

    public static final int DURATION_SHORT = 1500;
    public static final int DURATION_LONG = 2750;
    public static final int DURATION_PROLONG = 5000;

    /** Offsets a container gives its bulletins. */
    public interface Delegate {
        default int getBottomOffset(int tag) {
            return 0;
        }

        default int getTopOffset(int tag) {
            return 0;
        }

        default void onShow(Bulletin bulletin) {
        }

        default void onHide(Bulletin bulletin) {
        }
    }

    private static final HashMap<View, Delegate> delegates = new HashMap<>();
    private static Bulletin visibleBulletin;

    public static void addDelegate(BaseFragment fragment, Delegate delegate) {
        if (fragment.getFragmentView() != null) {
            delegates.put(fragment.getFragmentView(), delegate);
        }
    }

    public static void addDelegate(FrameLayout container, Delegate delegate) {
        delegates.put(container, delegate);
    }

    public static void removeDelegate(BaseFragment fragment) {
        delegates.remove(fragment.getFragmentView());
    }

    public static void removeDelegate(FrameLayout container) {
        delegates.remove(container);
    }

    public static Bulletin getVisibleBulletin() {
        return visibleBulletin;
    }

    public static void hideVisible() {
        if (visibleBulletin != null) {
            visibleBulletin.hide();
        }
    }

    public static Bulletin make(FrameLayout containerLayout, Layout contentLayout, int duration) {
        return new Bulletin(containerLayout, contentLayout, duration);
    }

    public static Bulletin make(BaseFragment fragment, Layout contentLayout, int duration) {
        return new Bulletin(BulletinFactory.containerOf(fragment), contentLayout, duration);
    }

    public final Layout layout;
    private final FrameLayout containerLayout;
    private int duration;
    private boolean showing;
    private Runnable onHideListener;
    private final Runnable hideRunnable = this::hide;

    private Bulletin(FrameLayout containerLayout, Layout layout, int duration) {
        this.containerLayout = containerLayout;
        this.layout = layout;
        this.duration = duration;
    }

    public Layout getLayout() {
        return layout;
    }

    public Bulletin setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public int getDuration() {
        return duration;
    }

    public Bulletin hideAfterBottomSheet(boolean hide) {
        return this;
    }

    /** Whether a show may hide the bulletin that is already up. */
    public boolean setCanHideOnShow = true;

    /**
     * This stub has no show animation, so the bulletin is returned unchanged, whereas the
     * messenger's Bulletin slides in unless this is called.
     */
    public Bulletin skipShowAnimation() {
        return this;
    }

    public Bulletin setOnHideListener(Runnable listener) {
        onHideListener = listener;
        return this;
    }

    /**
     * The tag is ignored here, and show always passes 0 to the delegate's offset callbacks, while
     * the messenger's Bulletin hands its own tag to those callbacks so a container can give
     * different bulletins different offsets.
     */
    public Bulletin setTag(int tag) {
        return this;
    }

    public boolean isShowing() {
        return showing;
    }

    public Bulletin show() {
        return show(false);
    }

    /** Adds the layout to the container (at the bottom, or the top) and hides it after its duration. */
    public Bulletin show(boolean top) {
        if (showing || containerLayout == null) {
            return this;
        }
        if (visibleBulletin != null && visibleBulletin != this) {
            visibleBulletin.hide();
        }
        showing = true;
        visibleBulletin = this;
        Delegate delegate = delegates.get(containerLayout);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                top ? Gravity.TOP : Gravity.BOTTOM);
        int margin = dp(layout.getContext(), 8);
        params.setMargins(margin, margin + (delegate != null && top ? delegate.getTopOffset(0) : 0), margin,
                margin + (delegate != null && !top ? delegate.getBottomOffset(0) : 0));
        if (layout.getParent() instanceof ViewGroup) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
        containerLayout.addView(layout, params);
        layout.bulletin = this;
        layout.onShow();
        if (delegate != null) {
            delegate.onShow(this);
        }
        if (duration >= 0) {
            layout.postDelayed(hideRunnable, duration);
        }
        return this;
    }

    public void hide() {
        hide(true, 0);
    }

    /**
     * Both arguments are ignored, so the layout is removed from its container at once, whereas the
     * messenger's Bulletin slides out when animated is true.
     */
    public void hide(boolean animated, long duration) {
        if (!showing) {
            return;
        }
        showing = false;
        layout.removeCallbacks(hideRunnable);
        if (visibleBulletin == this) {
            visibleBulletin = null;
        }
        layout.onHide();
        if (layout.getParent() instanceof ViewGroup) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
        Delegate delegate = delegates.get(containerLayout);
        if (delegate != null) {
            delegate.onHide(this);
        }
        if (onHideListener != null) {
            onHideListener.run();
        }
    }

    static int dp(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    /** The bulletin's content: a rounded dark plate. */
    public static class Layout extends FrameLayout {
        protected final Theme.ResourcesProvider resourcesProvider;
        Bulletin bulletin;

        public Layout(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.resourcesProvider = resourcesProvider;
            setBackground(Theme.createRoundRectDrawable(dp(context, 10), 0xf2333333));
            setMinimumHeight(dp(context, 48));
            setClickable(true);
        }

        public Bulletin getBulletin() {
            return bulletin;
        }

        protected int getThemedColor(int key) {
            return Theme.getColor(key, resourcesProvider);
        }

        protected void onShow() {
        }

        protected void onHide() {
        }

        /** What accessibility services read out when the bulletin shows. */
        public CharSequence getAccessibilityText() {
            return null;
        }
    }

    /** A layout with a button at its end (undo, or an action). */
    public static class ButtonLayout extends Layout {
        protected Button button;
        public TimerView timerView;

        public ButtonLayout(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context, resourcesProvider);
        }

        public void setButton(Button button) {
            if (this.button != null) {
                removeView(this.button);
            }
            this.button = button;
            if (button != null) {
                addView(button, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
            }
        }

        public Button getButton() {
            return button;
        }

        /** Shows the time left before the delayed action runs. */
        public void setTimer() {
            timerView = new TimerView(getContext());
            addView(timerView, LayoutHelper.createFrame(20, 20, Gravity.START | Gravity.CENTER_VERTICAL, 21, 0, 0, 0));
        }

        @Override
        protected void onHide() {
            super.onHide();
            if (button != null) {
                button.onHide();
            }
        }
    }

    /** A seconds counter shown by undo bulletins. */
    public static class TimerView extends TextView {
        public TimerView(Context context) {
            super(context);
            setTextColor(0xffffffff);
            setGravity(Gravity.CENTER);
        }

        public void setCustomTimeLeft(long timeLeft) {
            setText(String.valueOf(Math.max(0, (timeLeft + 999) / 1000)));
        }
    }

    /** A text line (and an optional subtitle) with a button. */
    public static class SimpleLayout extends ButtonLayout {
        public final ImageView imageView;
        public final TextView textView;

        public SimpleLayout(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context, resourcesProvider);
            imageView = new ImageView(context);
            imageView.setVisibility(GONE);
            addView(imageView, LayoutHelper.createFrame(24, 24, Gravity.START | Gravity.CENTER_VERTICAL, 16, 12, 16, 12));
            textView = new TextView(context);
            textView.setTextColor(0xffffffff);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL, 56, 8, 80, 8));
        }
    }

    /** An icon (the animation's placeholder), a title and text, and a button. */
    public static class LottieLayout extends ButtonLayout {
        public final RLottieImageView imageView;
        public final TextView textView;
        public final TextView titleTextView;
        private final LinearLayout textsLayout;

        public LottieLayout(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context, resourcesProvider);
            imageView = new RLottieImageView(context);
            addView(imageView, LayoutHelper.createFrame(28, 28, Gravity.START | Gravity.CENTER_VERTICAL, 14, 10, 14, 10));
            textsLayout = new LinearLayout(context);
            textsLayout.setOrientation(LinearLayout.VERTICAL);
            titleTextView = new TextView(context);
            titleTextView.setTextColor(0xffffffff);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            titleTextView.setVisibility(GONE);
            textsLayout.addView(titleTextView);
            textView = new TextView(context);
            textView.setTextColor(0xffffffff);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textsLayout.addView(textView);
            addView(textsLayout, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL, 56, 8, 80, 8));
        }

        public void setAnimation(int resId, String... layers) {
            setAnimation(resId, 32, 32, layers);
        }

        /**
         * The layer names are ignored, so no layer is recoloured, while the messenger's
         * LottieLayout tints the named animation layers to match the text colour.
         */
        public void setAnimation(int resId, int w, int h, String... layers) {
            imageView.setAnimation(resId, w, h);
        }

        public void setIconSize(int size) {
            imageView.setLayoutParams(LayoutHelper.createFrame(size, size, Gravity.START | Gravity.CENTER_VERTICAL, 14, 10, 14, 10));
        }
    }

    /** A button of a ButtonLayout. */
    public abstract static class Button extends FrameLayout {
        public Button(Context context) {
            super(context);
        }

        protected void onHide() {
        }
    }

    /** "Undo": a tap runs the undo action; else the delayed action runs when the bulletin hides. */
    public static class UndoButton extends Button {
        private Runnable undoAction;
        private Runnable delayedAction;
        private boolean isUndone;
        private final TextView undoTextView;

        public UndoButton(Context context, boolean text) {
            this(context, text, null);
        }

        public UndoButton(Context context, boolean text, Theme.ResourcesProvider resourcesProvider) {
            this(context, text, !text, resourcesProvider);
        }

        public UndoButton(Context context, boolean text, boolean icon, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            undoTextView = new TextView(context);
            undoTextView.setText("Undo");
            undoTextView.setTextColor(Theme.getColor(Theme.key_undo_cancelColor, resourcesProvider));
            undoTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            undoTextView.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
            addView(undoTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
            setOnClickListener(v -> undo());
        }

        public UndoButton setText(CharSequence text) {
            undoTextView.setText(text);
            return this;
        }

        public void undo() {
            isUndone = true;
            if (undoAction != null) {
                undoAction.run();
            }
            ViewGroupHide.hideParent(this);
        }

        @Override
        protected void onHide() {
            if (!isUndone && delayedAction != null) {
                Runnable action = delayedAction;
                delayedAction = null;
                action.run();
            }
        }

        public UndoButton setUndoAction(Runnable action) {
            undoAction = action;
            return this;
        }

        public UndoButton setDelayedAction(Runnable action) {
            delayedAction = action;
            return this;
        }
    }

    private static class ViewGroupHide {
        static void hideParent(View view) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v instanceof Layout && ((Layout) v).bulletin != null) {
                    ((Layout) v).bulletin.hide();
                    return;
                }
            }
        }
    }
}
