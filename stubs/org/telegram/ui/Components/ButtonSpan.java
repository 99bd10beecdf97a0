// Stand-in for the messenger core's ButtonSpan: a small rounded button inside text that runs an action when tapped (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import org.telegram.ui.ActionBar.Theme;

public class ButtonSpan extends ReplacementSpan {

    private final CharSequence text;
    private final Runnable onClick;
    private final Theme.ResourcesProvider resourcesProvider;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int size;

    public ButtonSpan(CharSequence text, Runnable onClick, Theme.ResourcesProvider resourcesProvider) {
        this.text = text;
        this.onClick = onClick;
        this.resourcesProvider = resourcesProvider;
    }

    public static CharSequence make(CharSequence text, Runnable onClick, Theme.ResourcesProvider resourcesProvider) {
        SpannableString string = new SpannableString("btn");
        string.setSpan(new ButtonSpan(text, onClick, resourcesProvider), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /** The span's width in px. */
    public int getSize() {
        return size;
    }

    public void run() {
        if (onClick != null) {
            onClick.run();
        }
    }

    @Override
    public int getSize(Paint paint, CharSequence s, int start, int end, Paint.FontMetricsInt fm) {
        float pad = 6 * android.content.res.Resources.getSystem().getDisplayMetrics().density;
        size = (int) (paint.measureText(text, 0, text.length()) + 2 * pad);
        return size;
    }

    @Override
    public void draw(Canvas canvas, CharSequence s, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float pad = 6 * android.content.res.Resources.getSystem().getDisplayMetrics().density;
        int color = paint.getColor();
        backgroundPaint.setColor(Theme.multAlpha(color, 0.15f));
        rect.set(x, top, x + size, bottom);
        canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, backgroundPaint);
        canvas.drawText(text, 0, text.length(), x + pad, y, paint);
    }

    /** A TextView whose ButtonSpans take taps. */
    public static class TextViewButtons extends TextView {
        public TextViewButtons(Context context) {
            this(context, null);
        }

        public TextViewButtons(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            Layout layout = getLayout();
            if (event.getAction() == MotionEvent.ACTION_UP && layout != null && getText() instanceof Spanned) {
                int line = layout.getLineForVertical((int) event.getY() - getPaddingTop());
                int offset = layout.getOffsetForHorizontal(line, event.getX() - getPaddingLeft());
                ButtonSpan[] spans = ((Spanned) getText()).getSpans(offset, offset, ButtonSpan.class);
                if (spans.length > 0) {
                    spans[0].run();
                    return true;
                }
            }
            return super.onTouchEvent(event) || event.getAction() == MotionEvent.ACTION_DOWN;
        }
    }
}
