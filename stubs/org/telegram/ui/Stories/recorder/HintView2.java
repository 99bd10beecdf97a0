// Stand-in for the messenger core's HintView2: a tooltip bubble with an arrow towards the view it explains; it shows, waits, then hides (see README).
package org.telegram.ui.Stories.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

public class HintView2 extends FrameLayout {

    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_TOP = 1;
    public static final int DIRECTION_RIGHT = 2;
    public static final int DIRECTION_BOTTOM = 3;

    private static final int ARROW = 7;

    private final TextView textView;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final Runnable hideRunnable = this::hide;
    private int direction;
    private float joint = 0.5f;
    private float jointTranslate;
    private float rounding = AndroidUtilities.dp(8);
    private long duration = 3500;
    private boolean hideByTouch;
    private boolean closeButton;
    private boolean useScale;
    private boolean shown;
    private int maxWidthPx;
    private Runnable onHidden;

    public HintView2(Context context, int direction) {
        super(context);
        this.direction = direction;
        setWillNotDraw(false);
        backgroundPaint.setColor(0xe6282e33);
        textView = new TextView(context);
        textView.setTextColor(0xffffffff);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setSingleLine(true);
        addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));
        setInnerPadding(11, 6, 11, 7);
        setVisibility(INVISIBLE);
    }

    public HintView2 setDirection(int direction) {
        this.direction = direction;
        requestLayout();
        return this;
    }

    public HintView2 setMultilineText(boolean multiline) {
        textView.setSingleLine(!multiline);
        return this;
    }

    public HintView2 setText(CharSequence text) {
        textView.setText(text);
        return this;
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public TextPaint getTextPaint() {
        return textView.getPaint();
    }

    public HintView2 setTextAlign(Layout.Alignment alignment) {
        textView.setGravity(alignment == Layout.Alignment.ALIGN_CENTER ? Gravity.CENTER_HORIZONTAL : alignment == Layout.Alignment.ALIGN_OPPOSITE ? Gravity.RIGHT : Gravity.LEFT);
        return this;
    }

    public HintView2 setInnerPadding(int left, int top, int right, int bottom) {
        textView.setPadding(AndroidUtilities.dp(left), AndroidUtilities.dp(top), AndroidUtilities.dp(right), AndroidUtilities.dp(bottom));
        return this;
    }

    public HintView2 setRounding(float roundingDp) {
        rounding = AndroidUtilities.dp(roundingDp);
        return this;
    }

    /** How long the hint stays after show(); a negative value keeps it until hide(). */
    public HintView2 setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public HintView2 setHideByTouch(boolean hideByTouch) {
        this.hideByTouch = hideByTouch;
        return this;
    }

    /** Adds a close mark; a tap anywhere on the bubble then hides it. */
    public HintView2 setCloseButton(boolean closeButton) {
        // Only the flag is kept: this stub draws no close mark in dispatchDraw, unlike the
        // messenger core's HintView2, which draws a small close icon inside the bubble; here the
        // flag only makes a tap on a shown hint hide it.
        this.closeButton = closeButton;
        return this;
    }

    public HintView2 useScale(boolean useScale) {
        this.useScale = useScale;
        return this;
    }

    public HintView2 setMaxWidthPx(int maxWidthPx) {
        this.maxWidthPx = maxWidthPx;
        textView.setMaxWidth(maxWidthPx + textView.getPaddingLeft() + textView.getPaddingRight());
        return this;
    }

    /** Where the arrow points, as a fraction (0..1) of the width or height plus a shift in dp. */
    public HintView2 setJoint(float joint, float translateDp) {
        this.joint = joint;
        this.jointTranslate = AndroidUtilities.dp(translateDp);
        requestLayout();
        return this;
    }

    /** Like setJoint, with the shift in pixels; lays out again only when the arrow moves (callers set it on each layout). */
    public HintView2 setJointPx(float joint, float translatePx) {
        if (this.joint != joint || this.jointTranslate != translatePx) {
            this.joint = joint;
            this.jointTranslate = translatePx;
            requestLayout();
        }
        return this;
    }

    public HintView2 setOnHiddenListener(Runnable onHidden) {
        this.onHidden = onHidden;
        return this;
    }

    public boolean shown() {
        return shown;
    }

    public void show() {
        shown = true;
        AndroidUtilities.cancelRunOnUIThread(hideRunnable);
        setVisibility(VISIBLE);
        setAlpha(0f);
        if (useScale) {
            setScaleX(0.8f);
            setScaleY(0.8f);
        }
        animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).start();
        if (duration > 0) {
            AndroidUtilities.runOnUIThread(hideRunnable, duration);
        }
    }

    public void hide() {
        if (!shown) {
            return;
        }
        shown = false;
        AndroidUtilities.cancelRunOnUIThread(hideRunnable);
        animate().alpha(0f).scaleX(useScale ? 0.8f : 1f).scaleY(useScale ? 0.8f : 1f).setDuration(150).withEndAction(() -> {
            setVisibility(INVISIBLE);
            if (onHidden != null) {
                onHidden.run();
            }
        }).start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (shown && (hideByTouch || closeButton) && event.getAction() == MotionEvent.ACTION_DOWN) {
            hide();
            // a hint hidden by touch lets that touch go on to the view below it
            return !hideByTouch;
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left - getPaddingLeft() - getPaddingRight();
        int h = bottom - top;
        int tw = textView.getMeasuredWidth();
        int th = textView.getMeasuredHeight();
        int arrow = AndroidUtilities.dp(ARROW);
        float jx = getPaddingLeft() + w * joint + jointTranslate;
        int x;
        int y;
        if (direction == DIRECTION_TOP || direction == DIRECTION_BOTTOM) {
            x = (int) Math.max(getPaddingLeft(), Math.min(getPaddingLeft() + w - tw, jx - tw / 2f));
            y = direction == DIRECTION_TOP ? getPaddingTop() + arrow : h - getPaddingBottom() - arrow - th;
        } else {
            x = direction == DIRECTION_LEFT ? getPaddingLeft() + arrow : getPaddingLeft() + w - arrow - tw;
            y = (int) Math.max(0, Math.min(h - th, h * joint + jointTranslate - th / 2f));
        }
        textView.layout(x, y, x + tw, y + th);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        rect.set(textView.getLeft(), textView.getTop(), textView.getRight(), textView.getBottom());
        path.rewind();
        path.addRoundRect(rect, rounding, rounding, Path.Direction.CW);
        int arrow = AndroidUtilities.dp(ARROW);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        float jx = Math.max(rect.left + rounding + arrow, Math.min(rect.right - rounding - arrow, getPaddingLeft() + w * joint + jointTranslate));
        float jy = Math.max(rect.top + rounding + arrow, Math.min(rect.bottom - rounding - arrow, getHeight() * joint + jointTranslate));
        Path tip = new Path();
        if (direction == DIRECTION_TOP) {
            tip.moveTo(jx - arrow, rect.top);
            tip.lineTo(jx, rect.top - arrow);
            tip.lineTo(jx + arrow, rect.top);
        } else if (direction == DIRECTION_BOTTOM) {
            tip.moveTo(jx - arrow, rect.bottom);
            tip.lineTo(jx, rect.bottom + arrow);
            tip.lineTo(jx + arrow, rect.bottom);
        } else if (direction == DIRECTION_LEFT) {
            tip.moveTo(rect.left, jy - arrow);
            tip.lineTo(rect.left - arrow, jy);
            tip.lineTo(rect.left, jy + arrow);
        } else {
            tip.moveTo(rect.right, jy - arrow);
            tip.lineTo(rect.right + arrow, jy);
            tip.lineTo(rect.right, jy + arrow);
        }
        tip.close();
        path.addPath(tip);
        canvas.drawPath(path, backgroundPaint);
        super.dispatchDraw(canvas);
    }

    /** The width in pixels that splits the text into two lines of about equal length, at a space. */
    public static int cutInFancyHalf(CharSequence text, TextPaint paint) {
        if (text == null) {
            return 0;
        }
        int cut = fancyHalfIndex(text);
        if (cut < 0) {
            return (int) Math.ceil(paint.measureText(text, 0, text.length()));
        }
        float first = paint.measureText(text, 0, cut);
        float second = paint.measureText(text, cut + 1, text.length());
        return (int) Math.ceil(Math.max(first, second));
    }

    /** The text with its space nearest the middle turned into a line break. */
    public static CharSequence cutInFancyHalfText(CharSequence text, TextPaint paint) {
        if (text == null) {
            return null;
        }
        int cut = fancyHalfIndex(text);
        if (cut < 0) {
            return text;
        }
        return new SpannableStringBuilder(text).replace(cut, cut + 1, "\n");
    }

    private static int fancyHalfIndex(CharSequence text) {
        int middle = text.length() / 2;
        int best = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ' && (best < 0 || Math.abs(i - middle) < Math.abs(best - middle))) {
                best = i;
            }
        }
        return best;
    }
}
