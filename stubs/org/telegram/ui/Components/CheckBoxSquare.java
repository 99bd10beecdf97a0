// Stand-in for the messenger core's CheckBoxSquare: a square check box (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.telegram.ui.ActionBar.Theme;

/**
 * In this stub alert is ignored and checks never animate; the messenger's CheckBoxSquare picks
 * dialog colours from alert and animates.
 */
public class CheckBoxSquare extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean checked;
    private boolean disabled;

    public CheckBoxSquare(Context context, boolean alert) {
        super(context);
    }

    public void setChecked(boolean checked, boolean animated) {
        this.checked = checked;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float d = getResources().getDisplayMetrics().density;
        rect.set(d, d, getWidth() - d, getHeight() - d);
        paint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(2 * d);
        paint.setColor(Theme.getColor(disabled ? Theme.key_checkboxDisabled : checked ? Theme.key_radioBackgroundChecked : Theme.key_checkboxDisabled));
        canvas.drawRoundRect(rect, 3 * d, 3 * d, paint);
    }
}
