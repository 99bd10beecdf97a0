// Stand-in for the messenger core's PremiumButtonView: a wide rounded button on the premium gradient, with a label and an action (see README).
package org.telegram.ui.Components.Premium;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class PremiumButtonView extends FrameLayout {

    public final TextView buttonTextView;
    public final FrameLayout buttonLayout;
    private PremiumGradient gradient = PremiumGradient.getInstance();
    private final RectF rect = new RectF();
    private boolean flickerDisabled;

    public PremiumButtonView(Context context, boolean createOverlayTextView, Theme.ResourcesProvider resourcesProvider) {
        this(context, 8, createOverlayTextView, resourcesProvider);
    }

    /**
     * The radius and createOverlayTextView arguments are ignored here: dispatchDraw always rounds
     * the corners by 8dp, and no overlay text view is made.
     */
    public PremiumButtonView(Context context, int radius, boolean createOverlayTextView, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        setWillNotDraw(false);
        buttonLayout = new FrameLayout(context);
        buttonTextView = new TextView(context);
        buttonTextView.setGravity(Gravity.CENTER);
        buttonTextView.setTextColor(0xffffffff);
        buttonTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        buttonLayout.addView(buttonTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        addView(buttonLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    public void setCustomGradient(PremiumGradient gradient) {
        this.gradient = gradient;
        invalidate();
    }

    /**
     * Only stores the flag, which nothing reads: this stub draws no shimmer, unlike the core's
     * button, which animates a flicker over its gradient.
     */
    public void setFlickerDisabled(boolean disabled) {
        flickerDisabled = disabled;
    }

    public void setButton(String text, View.OnClickListener clickListener) {
        setButton(text, clickListener, false);
    }

    /**
     * The animated flag is ignored; the label changes at once.
     */
    public void setButton(String text, View.OnClickListener clickListener, boolean animated) {
        buttonTextView.setText(text);
        buttonLayout.setOnClickListener(clickListener);
    }

    // The subtitle stands on a second line under the label.
    public void setButton(String text, View.OnClickListener clickListener, boolean animated, String subtitle) {
        setButton(subtitle == null || subtitle.isEmpty() ? text : text + "\n" + subtitle, clickListener, animated);
    }

    public void setIcon(int icon) {
        buttonTextView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        float r = 8 * getResources().getDisplayMetrics().density;
        rect.set(0, 0, getWidth(), getHeight());
        gradient.updateMainGradientMatrix(0, 0, getWidth(), getHeight(), 0, 0);
        canvas.drawRoundRect(rect, r, r, gradient.getMainGradientPaint());
        super.dispatchDraw(canvas);
    }
}
