/*
 * A FrameLayout that holds a given tabs view, a search field and a round toggle button at the top
 * right, and animates between tab mode and search mode. setOpen flips the state, prepares the
 * field, calls onOpen, then runs a ValueAnimator that moves progress from its current value toward
 * 0 or 1. Each frame fades and narrows the tabs, fades and slides in the field, reports progress
 * through onProgress and redraws. onDraw paints the button, whose background widens into a pill
 * behind the field while a magnifier glyph turns into a cross. Every text change goes straight to
 * onQuery, and dismissKeyboard stops the opening animation from focusing the field at its end.
 */
package org.telegram.ui.Wallet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

class WalletSearchTabs extends FrameLayout {
    /**
     * The fractions below are progress windows for smooth(). The tabs fade out over 0.05–0.45, the
     * field and its small icon fade in over 0.30–0.90, and the glyph morph runs over 0.08–0.85.
     */
    private static final float EXPAND_FG_START = 0.05f;
    private static final float EXPAND_FG_END = 0.45f;
    private static final float EXPAND_CONTENT_START = 0.30f;
    private static final float EXPAND_CONTENT_END = 0.90f;
    private static final float EXPAND_BG_SMOOTH_START = 0.08f;
    private static final float EXPAND_BG_SMOOTH_END = 0.85f;
    /**
     * The field's slide distance at progress 0 is the width minus this value, shrinking to zero at
     * progress 1. For a 360dp width it starts 280dp to the right.
     */
    private static final float EXPAND_TRANSLATION_END_DP = 80f;
    private static final float EXPAND_OPEN_DURATION_MS = 380f;
    private static final float EXPAND_CLOSE_DURATION_MS = 300f;
    /**
     * At full open the tabs are horizontally scaled to 0.94.
     */
    private static final float EXPAND_TABS_SCALE = 0.06f;
    /**
     * This is the side of the toggle button and also the height of the pill drawn behind the
     * field.
     */
    private static final float FOREGROUND_SIZE_DP = 40f;

    private final Utilities.Callback onOpen;
    private final Utilities.Callback onProgress;
    private final Theme.ResourcesProvider resourcesProvider;
    private final View tabs;
    private final EditTextBoldCursor field;
    private final View button;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private ValueAnimator animator;
    /**
     * Runs from 0 (closed) to 1 (open) and can sit between the two when a running animation is
     * reversed.
     */
    private float progress;
    private boolean open;
    /**
     * Set by dismissKeyboard and cleared by each setOpen call, so it only affects the current
     * opening.
     */
    private boolean keyboardDismissed;
    private float buttonVisibility = 1f;

    WalletSearchTabs(Context context, View tabs, Theme.ResourcesProvider resourcesProvider, Utilities.Callback onOpen,
                     Utilities.Callback onQuery, Utilities.Callback onProgress) {
        super(context);

        this.tabs = tabs;
        this.resourcesProvider = resourcesProvider;
        this.onOpen = onOpen;
        this.onProgress = onProgress;
        // FrameLayout skips onDraw unless this is turned off, and the button glyph and pill are
        // drawn there.
        setWillNotDraw(false);

        // The 40dp height is fixed here, but the width and left margin are rewritten on every
        // onMeasure.
        addView(tabs, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 40, Gravity.LEFT | Gravity.TOP));

        field = new EditTextBoldCursor(context);
        field.setSingleLine(true);
        field.setTextSize(15f);
        field.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        field.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText, resourcesProvider));
        field.setCursorColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        field.setHint(LocaleController.getString(R.string.WalletSearchGifts));
        field.setBackground(null);
        field.setPadding(0, 0, 0, 0);
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The field stays hidden and disabled until setOpen(true).
        field.setVisibility(View.INVISIBLE);
        field.setEnabled(false);
        field.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            // The search action only hides the keyboard, because the query has already been sent
            // by the text watcher.
            AndroidUtilities.hideKeyboard(field);
            return true;
        });
        field.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This fires on every edit, including the empty text set when the search closes.
                onQuery.run(s.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // The 40dp left margin leaves room for the small search icon drawn in onDraw, and the 44dp
        // right margin keeps text clear of the button.
        addView(field, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 40, Gravity.TOP, 40, 0, 44, 0));

        button = new View(context);
        button.setContentDescription(LocaleController.getString(R.string.Search));
        button.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider), 1));
        button.setOnClickListener(view -> setOpen(!open));
        addView(button, LayoutHelper.createFrame(40, 40, Gravity.RIGHT | Gravity.TOP));
    }

    boolean isOpen() {
        return open;
    }

    /**
     * Equal values return early. At 0 the button view becomes GONE and stops taking clicks, yet
     * onDraw still paints the glyph while progress is above 0.
     */
    void setButtonVisibility(float visibility) {
        if (buttonVisibility == visibility) {
            return;
        }
        buttonVisibility = visibility;
        button.setVisibility(visibility > 0f ? View.VISIBLE : View.GONE);
        invalidate();
    }

    /**
     * Does nothing while closed. The flag stops an opening animation still in flight from
     * refocusing the field.
     */
    void dismissKeyboard() {
        if (!open) {
            return;
        }
        keyboardDismissed = true;
        AndroidUtilities.hideKeyboard(field);
        field.clearFocus();
    }

    void setOpen(boolean open) {
        if (this.open == open) {
            return;
        }
        this.open = open;
        keyboardDismissed = false;

        // The field is nulled before cancel(), so the cancelled animator's end listener sees a
        // mismatch and skips its visibility and focus work.
        if (animator != null) {
            ValueAnimator animator = this.animator;
            this.animator = null;
            animator.cancel();
        }

        field.setEnabled(open);
        // The field is shown for both directions so it can fade. Its final visibility is set when
        // the animation ends.
        field.setVisibility(View.VISIBLE);
        button.setContentDescription(LocaleController.getString(open ? R.string.Close : R.string.Search));
        if (!open) {
            AndroidUtilities.hideKeyboard(field);
            field.clearFocus();
            // Clearing the text makes the watcher send an empty query.
            field.setText("");
        }
        onOpen.run(open);

        // Starting from the current progress lets a reversal continue smoothly. Closing at 0.6,
        // for example, animates 0.6→0 over 300ms.
        animator = ValueAnimator.ofFloat(progress, open ? 1f : 0f);
        animator.setDuration(open ? (int) EXPAND_OPEN_DURATION_MS : (int) EXPAND_CLOSE_DURATION_MS);
        animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        tabs.setVisibility(View.VISIBLE);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            onProgress.run(progress);

            tabs.setAlpha(1f - smooth(EXPAND_FG_START, EXPAND_FG_END, progress));
            tabs.setScaleX(1f - progress * EXPAND_TABS_SCALE);

            field.setAlpha(smooth(EXPAND_CONTENT_START, EXPAND_CONTENT_END, progress));
            // With a width of 360dp and progress 0.5, the field sits (360−80)/2 = 140dp right of
            // its resting place.
            field.setTranslationX((1f - progress) * Math.max(0, getWidth() - AndroidUtilities.dp(EXPAND_TRANSLATION_END_DP)));

            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Ignores ends from animators that were replaced or cancelled by setOpen or
                // detach.
                if (WalletSearchTabs.this.animator != animator) {
                    return;
                }
                WalletSearchTabs.this.animator = null;
                WalletSearchTabs.this.tabs.setVisibility(WalletSearchTabs.this.open ? View.INVISIBLE : View.VISIBLE);
                WalletSearchTabs.this.field.setVisibility(WalletSearchTabs.this.open ? View.VISIBLE : View.INVISIBLE);
                // The keyboard only comes up once the open animation has finished and no dismiss
                // happened in the meantime.
                if (WalletSearchTabs.this.open && !keyboardDismissed) {
                    WalletSearchTabs.this.field.requestFocus();
                    AndroidUtilities.showKeyboard(WalletSearchTabs.this.field);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        textPaint.setTextSize(AndroidUtilities.dp(14));
        textPaint.setTypeface(AndroidUtilities.bold());
        // The tabs width is 62dp plus both tab labels measured in 14dp bold. It is capped at the
        // width minus 48dp so it never reaches the button.
        int contentWidth = AndroidUtilities.dp(62) +
                (int) Math.ceil(textPaint.measureText(LocaleController.getString(R.string.WalletTransactions))) +
                (int) Math.ceil(textPaint.measureText(LocaleController.getString(R.string.WalletCollectibles)));
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int maxWidth = Math.max(0, width - AndroidUtilities.dp(48));
        int tabsWidth = Math.min(contentWidth, maxWidth);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabs.getLayoutParams();
        params.width = tabsWidth;
        // Centres the tabs but keeps their right edge left of width−48dp, and never goes negative.
        // At density 1 with width 400 and tabs 340, the centre margin of 30 is cut to 12.
        params.leftMargin = Math.max(0, Math.min((width - tabsWidth) / 2, width - AndroidUtilities.dp(48) - tabsWidth));
        // The params are changed before super.onMeasure so the children are measured with them in
        // this same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Keeps the button drawn while the search is open even if buttonVisibility is 0. With
        // buttonVisibility 0.5 and progress 0, it draws at alpha 128 and scale 0.9 around the
        // button centre.
        float visibility = Math.max(buttonVisibility, progress);
        if (visibility <= 0f) {
            return;
        }
        final boolean shouldScale = visibility < 1f;
        if (shouldScale) {
            canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), Math.round(255 * visibility));

            float scale = 0.8f + 0.2f * visibility;
            float half = AndroidUtilities.dp(FOREGROUND_SIZE_DP) / 2f;
            float cx = getWidth() - half;
            float cy = half;
            canvas.scale(scale, scale, cx, cy);
        }

        drawButton(canvas);

        if (shouldScale) {
            canvas.restore();
        }
    }

    private void drawButton(Canvas canvas) {
        float foregroundSize = AndroidUtilities.dp(FOREGROUND_SIZE_DP);
        float cx = getWidth() - foregroundSize / 2f;
        float cy = foregroundSize / 2f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
        // The left edge goes from width−40dp at progress 0, a 40dp circle, to 0 at progress 1, a
        // full-width pill. onDraw runs before the children are drawn, so this sits behind the tabs
        // and the field.
        rect.set((getWidth() - foregroundSize) * (1f - progress), 0f, getWidth(), foregroundSize);
        canvas.drawRoundRect(rect, foregroundSize / 2f, foregroundSize / 2f, paint);

        int fgColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        paint.setColor(fgColor);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AndroidUtilities.dp(1.9f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        final float tansitionInSmooth = smooth(EXPAND_BG_SMOOTH_START, EXPAND_BG_SMOOTH_END, progress);

        // the search lens shrinks away while its handle turns into one stroke of the close cross
        final float lensR = AndroidUtilities.dp(6) * (1f - tansitionInSmooth);
        final float lensOffsetStart = AndroidUtilities.dp(1.5f) * (1f - tansitionInSmooth);
        if (lensR > 0.3f) {
            canvas.drawCircle(cx - lensOffsetStart, cy - lensOffsetStart, lensR, paint);
        }

        final float handleGap = AndroidUtilities.dp(2.6f);
        final float handleHead = AndroidUtilities.dp(6.5f);
        // At t=0 the line runs diagonally from +2.6dp to +6.5dp off centre, forming the lens
        // handle. At t=1 it runs from −5dp to +5dp, forming one arm of the cross through the
        // centre.
        final float handleCloseOffsetStart = handleGap * (1f - tansitionInSmooth) - AndroidUtilities.dp(5) * tansitionInSmooth;
        final float handleCloseOffsetEnd = handleHead * (1f - tansitionInSmooth) + AndroidUtilities.dp(5) * tansitionInSmooth;
        canvas.drawLine(
                cx + handleCloseOffsetStart,
                cy + handleCloseOffsetStart,
                cx + handleCloseOffsetEnd,
                cy + handleCloseOffsetEnd,
                paint
        );

        // The second arm grows from 0 to 5dp. It is skipped below 0.3px, as is the lens, to avoid
        // drawing dots.
        final float xHalf = AndroidUtilities.dp(5) * tansitionInSmooth;
        if (xHalf > 0.3f) {
            canvas.drawLine(cx + xHalf, cy - xHalf, cx - xHalf, cy + xHalf, paint);
        }

        // small search icon in front of the field, sliding in together with it
        float alphaT = smooth(EXPAND_CONTENT_START, EXPAND_CONTENT_END, progress);
        paint.setAlpha(Math.round(alphaT * 255));
        {
            // Uses the same translation as the field, so the icon stays 22dp from the left edge of
            // the slide path and just ahead of the text.
            float iconX = AndroidUtilities.dp(22) + (1f - progress) * Math.max(0, getWidth() - AndroidUtilities.dp(EXPAND_TRANSLATION_END_DP));
            canvas.drawCircle(iconX - AndroidUtilities.dp(1), cy - AndroidUtilities.dp(1), AndroidUtilities.dp(5), paint);
            canvas.drawLine(
                    iconX + AndroidUtilities.dp(3),
                    cy + AndroidUtilities.dp(3),
                    iconX + AndroidUtilities.dp(7),
                    cy + AndroidUtilities.dp(7),
                    paint
            );
        }
        // Leaves the shared paint opaque for the next draw.
        paint.setAlpha(255);
    }

    // smoothstep of x between edge0 and edge1
    private static float smooth(float edge0, float edge1, float x) {
        // Maps x to 0..1 across the window, clamped, then eases it. For example, smooth(0.05,
        // 0.45, 0.25) gives t=0.5 and returns 0.5.
        float t = Math.max(0, Math.min((x - edge0) / (edge1 - edge0), 1));
        return t * t * (3 - 2 * t);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels any animation and snaps every view to its final state, so a reattached view
        // shows a settled layout. Because the animator is nulled first, the end listener does not
        // focus the field or show the keyboard.
        if (animator != null) {
            ValueAnimator animator = this.animator;
            this.animator = null;
            animator.cancel();
        }
        progress = open ? 1f : 0f;
        onProgress.run(progress);
        tabs.setAlpha(open ? 0f : 1f);
        tabs.setScaleX(open ? 1f - EXPAND_TABS_SCALE : 1f);
        tabs.setVisibility(open ? View.INVISIBLE : View.VISIBLE);
        field.setAlpha(open ? 1f : 0f);
        field.setTranslationX(0f);
        field.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
        super.onDetachedFromWindow();
    }

}
