// Stand-in for the messenger core's ButtonWithCounterView: a wide rounded action button with a text, a loading state and an optional countdown (see README).
package org.telegram.ui.Stories.recorder;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

import java.util.Locale;

public class ButtonWithCounterView extends FrameLayout {

    private final Theme.ResourcesProvider resourcesProvider;
    private final boolean filled;
    private final GradientDrawable background = new GradientDrawable();
    private final LinearLayout content;
    private final TextView textView;
    private final TextView counterView;
    private final ProgressBar progressView;
    private int color;
    private int textColor;
    private boolean colorSet;
    private boolean textColorSet;
    private boolean loading;
    private boolean flickeringLoading;
    private boolean useWrapContent;
    private boolean countFilled = true;
    private int counterResId;
    private int timerSecondsLeft;
    private Runnable onTimerDone;
    private final Runnable timerTick = this::tickTimer;

    public ButtonWithCounterView(Context context, Theme.ResourcesProvider resourcesProvider) {
        this(context, true, resourcesProvider);
    }

    public ButtonWithCounterView(Context context, boolean filled, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.filled = filled;
        this.resourcesProvider = resourcesProvider;
        background.setCornerRadius(AndroidUtilities.dp(8));
        setBackground(background);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTypeface(AndroidUtilities.bold());
        textView.setSingleLine(true);
        textView.setGravity(Gravity.CENTER);
        content.addView(textView);
        counterView = new TextView(context);
        counterView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        counterView.setTypeface(AndroidUtilities.bold());
        counterView.setPadding(AndroidUtilities.dp(6), 0, AndroidUtilities.dp(6), 0);
        counterView.setVisibility(GONE);
        content.addView(counterView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 6, 0, 0, 0));
        addView(content, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
        progressView = new ProgressBar(context);
        progressView.setIndeterminate(true);
        progressView.setVisibility(GONE);
        addView(progressView, LayoutHelper.createFrame(24, 24, Gravity.CENTER));
        setMinimumHeight(AndroidUtilities.dp(48));
        updateColors();
    }

    public ButtonWithCounterView setRound() {
        setRoundRadius(24);
        return this;
    }

    public void setRoundRadius(int radiusDp) {
        background.setCornerRadius(AndroidUtilities.dp(radiusDp));
    }

    public void setUseWrapContent(boolean useWrapContent) {
        this.useWrapContent = useWrapContent;
        requestLayout();
    }

    public void setText(CharSequence text) {
        setText(text, false);
    }

    /**
     * This stub ignores the animated flag and changes the text at once, while the messenger core's
     * button can animate the change.
     */
    public void setText(CharSequence text, boolean animated) {
        textView.setText(text);
        setContentDescription(text);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setColor(int color) {
        this.color = color;
        colorSet = true;
        updateColors();
    }

    public void setTextColor(int color) {
        textColor = color;
        textColorSet = true;
        updateColors();
    }

    /** Re-reads the theme's colours (those not set by hand). */
    public void updateColors() {
        int bg = colorSet ? color : filled ? Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider) : 0;
        background.setColor(bg);
        int fg = textColorSet ? textColor : filled ? Theme.getColor(Theme.key_featuredStickers_buttonText, resourcesProvider) : Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider);
        textView.setTextColor(fg);
        counterView.setTextColor(fg);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        content.setVisibility(loading ? INVISIBLE : VISIBLE);
        progressView.setVisibility(loading ? VISIBLE : GONE);
        setClickable(!loading);
    }

    public boolean isLoading() {
        return loading;
    }

    /** The loading state shimmers the text instead of showing a spinner. */
    public void setFlickeringLoading(boolean flickeringLoading) {
        this.flickeringLoading = flickeringLoading;
    }

    /** The string (with one argument: the time left) shown beside the text while a timer runs. */
    public void setCounterResId(int counterResId) {
        this.counterResId = counterResId;
    }

    /** Whether the counter has a filled background. */
    public void setCountFilled(boolean countFilled) {
        this.countFilled = countFilled;
        counterView.setBackground(countFilled ? new GradientDrawable() : null);
    }

    /** Counts down the seconds beside the text, then runs onDone. */
    public void setTimer(int seconds, Runnable onDone) {
        AndroidUtilities.cancelRunOnUIThread(timerTick);
        timerSecondsLeft = seconds;
        onTimerDone = onDone;
        tickTimer();
    }

    public boolean isTimerActive() {
        return timerSecondsLeft > 0;
    }

    private void tickTimer() {
        if (timerSecondsLeft <= 0) {
            counterView.setVisibility(GONE);
            if (onTimerDone != null) {
                Runnable done = onTimerDone;
                onTimerDone = null;
                done.run();
            }
            return;
        }
        String time = String.format(Locale.US, "%02d:%02d:%02d", timerSecondsLeft / 3600, timerSecondsLeft / 60 % 60, timerSecondsLeft % 60);
        counterView.setText(counterResId != 0 ? getContext().getString(counterResId, time) : time);
        counterView.setVisibility(VISIBLE);
        timerSecondsLeft--;
        AndroidUtilities.runOnUIThread(timerTick, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AndroidUtilities.cancelRunOnUIThread(timerTick);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (useWrapContent) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
