// Stand-in for the messenger core's ReplyMessageLine: the coloured bar and tinted background of a reply or link preview block (see README).
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import org.telegram.ui.ActionBar.Theme;

public class ReplyMessageLine {

    private final View parentView;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF lineRect = new RectF();
    private final Path path = new Path();
    public int color;
    public int backgroundColor;
    public int nameColor;

    public ReplyMessageLine(View view) {
        parentView = view;
    }

    /** Picks the colours for a message's reply block; with no message, the theme's link colour. */
    public int check(Object messageObject, Object currentUser, Object currentChat, Theme.ResourcesProvider resourcesProvider, int type) {
        color = Theme.getColor(Theme.key_chat_messageLinkIn, resourcesProvider);
        nameColor = color;
        backgroundColor = Theme.multAlpha(color, 0.10f);
        return nameColor;
    }

    public void drawBackground(Canvas canvas, RectF rect, float rtl, float rtr, float rbr, float alpha) {
        backgroundPaint.setColor(Theme.multAlpha(backgroundColor, alpha));
        path.rewind();
        float[] radii = {rtl, rtl, rtr, rtr, rbr, rbr, rtl, rtl};
        path.addRoundRect(rect, radii, Path.Direction.CW);
        canvas.drawPath(path, backgroundPaint);
    }

    public void drawLine(Canvas canvas, RectF rect, float alpha) {
        float width = 3 * parentView.getResources().getDisplayMetrics().density;
        linePaint.setColor(Theme.multAlpha(color, alpha));
        lineRect.set(rect.left, rect.top, rect.left + width, rect.bottom);
        canvas.drawRect(lineRect, linePaint);
    }
}
