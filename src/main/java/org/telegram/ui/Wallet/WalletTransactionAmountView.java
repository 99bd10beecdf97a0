/*
 * Draws a right-aligned amount with a small diamond icon after it, and morphs between a compact
 * row and a larger pending look as a progress value goes from 0 to 1. setPendingProgress,
 * setLandingPress and setFlying store their values and call applyMotion, which places every child
 * by translation, scale and alpha. onMeasure and onLayout read the same progress, so sizes and
 * positions stay in step. A 40dp animated diamond exists only while progress is above zero, and
 * getDiamond exposes it to callers.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

class WalletTransactionAmountView extends FrameLayout {
    final TextView amount;
    private final ImageView flatDiamond;
    private WalletDiamondView diamond;
    /**
     * Progress is 0 for the compact row and 1 for the full pending look; the size helpers blend
     * linearly between the two.
     */
    private float progress;
    private float press;
    private boolean flying;

    WalletTransactionAmountView(Context context) {
        super(context);
        // Clipping is off so the scaled text and the 40dp diamond can draw past their laid-out
        // boxes.
        setClipChildren(false);
        setClipToPadding(false);
        amount = new TextView(context);
        amount.setSingleLine(true);
        amount.setIncludeFontPadding(false);
        amount.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        amount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        amount.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        addView(amount);
        flatDiamond = new ImageView(context);
        flatDiamond.setScaleType(ImageView.ScaleType.FIT_CENTER);
        flatDiamond.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(flatDiamond, LayoutHelper.createFrame(16, 16));
    }

    void setAmount(CharSequence value, Drawable diamond) {
        amount.setText(value);
        // Compound drawables are cleared so the icon comes only from flatDiamond.
        amount.setCompoundDrawablesRelative(null, null, null, null);
        flatDiamond.setImageDrawable(diamond);
    }

    void setColor(int color) {
        amount.setTextColor(color);
    }

    void setPendingProgress(float value) {
        progress = value;
        // The animated diamond is created on the first positive value and reused after that. Only
        // an exact 0 pauses and removes it, so any value in between keeps it alive.
        if (value > 0f && diamond == null) {
            diamond = new WalletDiamondView(getContext(), 40, true);
            diamond.setContinuousRotation(300);
            addView(diamond, LayoutHelper.createFrame(40, 40));
        }
        if (diamond != null && value == 0f) {
            diamond.setPaused(true);
            removeView(diamond);
            diamond = null;
        }
        applyMotion();
        // Slot width, gap and text scale all change the measured width, so a new layout pass is
        // needed.
        requestLayout();
    }

    void setLandingPress(float value) {
        press = value;
        applyMotion();
    }

    private float textScale() {
        // Text scale is 1 at progress 0 and 60/42, about 1.43, at progress 1. At progress 0.5 it
        // is about 1.21.
        return 1f + (60f / 42f - 1f) * progress;
    }

    private float slotWidth() {
        return AndroidUtilities.dp(16) + (AndroidUtilities.dp(23) - AndroidUtilities.dp(16)) * progress;
    }

    private float gap() {
        return AndroidUtilities.dp(2) + (AndroidUtilities.dp(7) - AndroidUtilities.dp(2)) * progress;
    }

    private void applyMotion() {
        // The shared vertical center moves from 19dp to half the height, which is 20dp when the
        // view is 40dp tall.
        float centerY = AndroidUtilities.dp(19) + (getHeight() * 0.5f - AndroidUtilities.dp(19)) * progress;
        float trailing = getWidth() - slotWidth() * 0.5f;
        amount.setPivotX(amount.getWidth());
        amount.setPivotY(amount.getHeight() * 0.5f);
        amount.setScaleX(textScale());
        amount.setScaleY(textScale());
        // Pivot is at the right edge, so scaling grows the text leftward and its trailing edge
        // stays at width minus slot minus gap.
        amount.setTranslationX(getWidth() - slotWidth() - gap() - amount.getWidth());
        amount.setTranslationY(centerY - amount.getHeight() * 0.5f);
        flatDiamond.setTranslationX(trailing - AndroidUtilities.dp(8));
        flatDiamond.setTranslationY(centerY - AndroidUtilities.dp(8));
        flatDiamond.setAlpha(1f - progress);
        if (diamond != null) {
            diamond.setTranslationX(trailing - AndroidUtilities.dp(20));
            diamond.setTranslationY(centerY - AndroidUtilities.dp(20));
            diamond.setPivotX(AndroidUtilities.dp(20));
            diamond.setPivotY(AndroidUtilities.dp(20));
            // Press widens and flattens the diamond. At press 1 and progress 1 the scale is 1.12
            // wide by 0.82 tall. Progress alone scales it from 0.6 to 1.
            diamond.setScaleX((1f + 0.12f * press) * (0.6f + 0.4f * progress));
            diamond.setScaleY((1f - 0.18f * press) * (0.6f + 0.4f * progress));
            // Flying hides the diamond; otherwise it fades in with progress.
            diamond.setAlpha(flying ? 0f : progress);
        }
    }

    WalletDiamondView getDiamond() {
        return diamond;
    }

    void setFlying(boolean value) {
        flying = value;
        applyMotion();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int amountMax = Math.max(0, width - Math.round(slotWidth() + gap()));
        // The width cap is divided by the text scale so the text still fits once scaled. At
        // progress 1 a 100px cap measures the text at no more than 70px.
        amount.measure(MeasureSpec.makeMeasureSpec((int) (amountMax / textScale()), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(16), MeasureSpec.EXACTLY));
        flatDiamond.measure(MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(16), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(16), MeasureSpec.EXACTLY));
        if (diamond != null) {
            diamond.measure(MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(40), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(40), MeasureSpec.EXACTLY));
        }
        int requiredWidth = (int) Math.ceil(amount.getMeasuredWidth() * textScale() + gap() + slotWidth());
        setMeasuredDimension(resolveSize(requiredWidth, widthMeasureSpec), resolveSize(AndroidUtilities.dp(40), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Every child sits at the origin. Real positions come from the translations in
        // applyMotion, which need the sizes set here.
        amount.layout(0, 0, amount.getMeasuredWidth(), amount.getMeasuredHeight());
        flatDiamond.layout(0, 0, AndroidUtilities.dp(16), AndroidUtilities.dp(16));
        if (diamond != null) {
            diamond.layout(0, 0, AndroidUtilities.dp(40), AndroidUtilities.dp(40));
        }
        applyMotion();
    }
}
