// Stand-in for the messenger core's AnimatedTextView: a view that draws one line of text (changes show at once, no animation) (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;

public class AnimatedTextView extends View {

    /** The text and its paint. */
    public static class AnimatedTextDrawable {
        final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        CharSequence text = "";
        int gravity = Gravity.LEFT;

        /**
         * An empty body: this stub has no animation to cancel, so the call has no effect, while
         * the messenger's AnimatedTextView uses it to decide whether a running text change may be
         * cut short.
         */
        public void setAllowCancel(boolean allow) {
        }

        public TextPaint getPaint() {
            return paint;
        }

        public CharSequence getText() {
            return text;
        }

        public float getCurrentWidth() {
            return paint.measureText(text, 0, text.length());
        }
    }

    private final AnimatedTextDrawable drawable = new AnimatedTextDrawable();

    public AnimatedTextView(Context context) {
        this(context, false, false, false);
    }

    /**
     * splitByWords, preserveIndex and startFromEnd are ignored here, while the messenger's
     * AnimatedTextView uses them to choose how old and new text animate into each other.
     */
    public AnimatedTextView(Context context, boolean splitByWords, boolean preserveIndex, boolean startFromEnd) {
        super(context);
        drawable.paint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
    }

    public AnimatedTextDrawable getDrawable() {
        return drawable;
    }

    public TextPaint getPaint() {
        return drawable.paint;
    }

    /** The width of the text shown. */
    public float width() {
        return drawable.getCurrentWidth();
    }

    public void setText(CharSequence text) {
        setText(text, true);
    }

    /**
     * The animated flag is ignored, so new text replaces the old at once, where the messenger's
     * view would cross-fade between the two when animated is true.
     */
    public void setText(CharSequence text, boolean animated) {
        drawable.text = text == null ? "" : text;
        setContentDescription(drawable.text);
        requestLayout();
        invalidate();
    }

    public CharSequence getText() {
        return drawable.text;
    }

    /** The size in px. */
    public void setTextSize(float size) {
        drawable.paint.setTextSize(size);
        requestLayout();
    }

    public void setTextColor(int color) {
        drawable.paint.setColor(color);
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        drawable.paint.setTypeface(typeface);
        invalidate();
    }

    public void setGravity(int gravity) {
        drawable.gravity = gravity;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = drawable.paint.getFontMetrics();
        int w = (int) Math.ceil(drawable.getCurrentWidth()) + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(fm.descent - fm.ascent) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = drawable.getCurrentWidth();
        float x;
        int horizontal = drawable.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.CENTER_HORIZONTAL || (drawable.gravity & Gravity.CENTER) == Gravity.CENTER) {
            x = (getWidth() - width) / 2f;
        } else if (horizontal == Gravity.RIGHT || horizontal == Gravity.END) {
            x = getWidth() - getPaddingRight() - width;
        } else {
            x = getPaddingLeft();
        }
        Paint.FontMetrics fm = drawable.paint.getFontMetrics();
        float y = (getHeight() - (fm.descent - fm.ascent)) / 2f - fm.ascent;
        canvas.drawText(drawable.text, 0, drawable.text.length(), x, y, drawable.paint);
    }
}
