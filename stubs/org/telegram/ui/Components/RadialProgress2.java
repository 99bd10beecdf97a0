// Stand-in for the messenger core's RadialProgress2: a round icon button with a progress ring, drawn by its parent view (see README).
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class RadialProgress2 {

    private final View parent;
    private final RectF rect = new RectF();
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;
    private int icon;

    public RadialProgress2(View parentView) {
        parent = parentView;
        circlePaint.setColor(0xffffffff);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(2 * parentView.getResources().getDisplayMetrics().density);
        progressPaint.setColor(0xff3a8ee6);
    }

    public void setProgressRect(int left, int top, int right, int bottom) {
        rect.set(left, top, right, bottom);
    }

    public void setColors(int circle, int circlePressed, int icon, int iconPressed) {
        circlePaint.setColor(circle);
        progressPaint.setColor(icon);
    }

    public void setCircleRadius(int radius) {
        rect.set(rect.centerX() - radius, rect.centerY() - radius, rect.centerX() + radius, rect.centerY() + radius);
    }

    public void setAsMini() {
    }

    public void setIcon(int icon, boolean ifSame, boolean animated) {
        this.icon = icon;
        parent.invalidate();
    }

    public int getIcon() {
        return icon;
    }

    /**
     * The animated flag is ignored, so the ring jumps straight to the new value where the real
     * class animates towards it.
     */
    public void setProgress(float value, boolean animated) {
        progress = value;
        parent.invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setBackground(android.graphics.drawable.Drawable drawable, boolean a, boolean b) {
    }

    /**
     * Only the filled circle and the progress arc are drawn; the icon stored by setIcon is never
     * drawn, whereas the real class draws its icon inside the circle.
     */
    public void draw(Canvas canvas) {
        canvas.drawOval(rect, circlePaint);
        if (progress > 0) {
            canvas.drawArc(rect, -90, 360 * progress, false, progressPaint);
        }
    }
}
