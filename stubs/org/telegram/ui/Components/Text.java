// Stand-in for the messenger core's Text: a text laid out once (one line, or several within a width) and drawn onto a canvas at a point (see README).
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

public class Text {

    public final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private StaticLayout layout;
    private int maxWidth = 9999;
    private int maxLines = 1;
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;

    public Text(CharSequence text, float textSizeDp) {
        this(text, textSizeDp, null);
    }

    public Text(CharSequence text, float textSizeDp, Typeface typeface) {
        paint.setTextSize(textSizeDp * android.content.res.Resources.getSystem().getDisplayMetrics().density);
        paint.setTypeface(typeface);
        setText(text);
    }

    public Text setText(CharSequence text) {
        this.text = text == null ? "" : text;
        relayout();
        return this;
    }

    public Text multiline(int maxLines) {
        this.maxLines = maxLines;
        relayout();
        return this;
    }

    public Text align(Layout.Alignment alignment) {
        this.alignment = alignment;
        relayout();
        return this;
    }

    public Text setMaxWidth(float maxWidth) {
        this.maxWidth = (int) maxWidth;
        relayout();
        return this;
    }

    private void relayout() {
        int width = maxLines > 1 ? maxWidth : (int) Math.min(maxWidth, Math.ceil(paint.measureText(text, 0, text.length())) + 1);
        CharSequence shown = maxLines > 1 ? text : TextUtils.ellipsize(text, paint, Math.max(1, width), TextUtils.TruncateAt.END);
        layout = StaticLayout.Builder.obtain(shown, 0, shown.length(), paint, Math.max(1, width))
                .setAlignment(alignment)
                .setMaxLines(maxLines)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
    }

    public float getWidth() {
        float width = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            width = Math.max(width, layout.getLineWidth(i));
        }
        return width;
    }

    public float getHeight() {
        return layout.getHeight();
    }

    public StaticLayout getLayout() {
        return layout;
    }

    public TextPaint getPaint() {
        return paint;
    }

    /** Draws with the top of the text at y minus half its height (y is the centre line), in a colour and alpha. */
    public void draw(Canvas canvas, float x, float cy, int color, float alpha) {
        paint.setColor(color);
        paint.setAlpha((int) (Color255(color) * alpha));
        canvas.save();
        canvas.translate(x, cy - layout.getHeight() / 2f);
        layout.draw(canvas);
        canvas.restore();
    }

    public void draw(Canvas canvas, float x, float cy) {
        draw(canvas, x, cy, paint.getColor(), 1f);
    }

    private static int Color255(int color) {
        return (color >>> 24);
    }
}
