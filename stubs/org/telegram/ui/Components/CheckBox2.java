// Stand-in for the messenger core's CheckBox2: a round check box drawn as a filled circle with a tick (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.telegram.ui.ActionBar.Theme;

/**
 * A round check box drawn from theme colours; in this stub checking never animates, unlike the
 * messenger's CheckBox2, which animates the fill and tick.
 */
public class CheckBox2 extends View {

    private final Theme.ResourcesProvider resourcesProvider;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int size;
    private boolean drawUnchecked = true;
    private boolean checked;
    private int backgroundKey = Theme.key_checkboxCheck;
    private int checkedKey = Theme.key_radioBackgroundChecked;
    private int checkKey = Theme.key_checkboxCheck;
    private int drawBackgroundAsArc;

    /** Inflated from a layout, at the usual size. */
    public CheckBox2(Context context, AttributeSet attrs) {
        super(context, attrs);
        size = 21;
        resourcesProvider = null;
    }

    public CheckBox2(Context context, int sz) {
        this(context, sz, null);
    }

    public CheckBox2(Context context, int sz, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        size = sz;
        this.resourcesProvider = resourcesProvider;
    }

    public void setColor(int background, int background2, int check) {
        backgroundKey = background2;
        checkedKey = background;
        checkKey = check;
        invalidate();
    }

    public void setSize(int size) {
        this.size = size;
        requestLayout();
    }

    /** Whether the empty circle shows while unchecked. */
    public void setDrawUnchecked(boolean value) {
        drawUnchecked = value;
        invalidate();
    }

    /** The check animation's length; the stand-in switches at once. */
    public void setDuration(long duration) {
    }

    /**
     * Stored but never read by onDraw in this stub, so no arc background is drawn, unlike the
     * messenger's class.
     */
    public void setDrawBackgroundAsArc(int type) {
        drawBackgroundAsArc = type;
    }

    public void setChecked(boolean checked, boolean animated) {
        this.checked = checked;
        invalidate();
    }

    private org.telegram.messenger.GenericProvider<Void, Paint> circlePaintProvider;

    /** The paint of the checked circle (e.g. a gradient), instead of the theme's colour. */
    public void setCirclePaintProvider(org.telegram.messenger.GenericProvider<Void, Paint> provider) {
        circlePaintProvider = provider;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy) - getResources().getDisplayMetrics().density;
        if (!checked && !drawUnchecked) {
            return;
        }
        paint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Theme.getColor(checked ? checkedKey : Theme.key_checkboxDisabled, resourcesProvider));
        canvas.drawCircle(cx, cy, r, checked && circlePaintProvider != null ? circlePaintProvider.provide(null) : paint);
        if (checked) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Theme.getColor(checkKey, resourcesProvider));
            canvas.drawLine(cx - r * 0.45f, cy, cx - r * 0.1f, cy + r * 0.35f, paint);
            canvas.drawLine(cx - r * 0.1f, cy + r * 0.35f, cx + r * 0.45f, cy - r * 0.3f, paint);
        }
    }
}
