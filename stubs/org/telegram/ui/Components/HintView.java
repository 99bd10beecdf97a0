// Stand-in for the messenger core's HintView: a dark tooltip shown next to a view for a few seconds (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.ui.ActionBar.Theme;

/**
 * A dark text bubble placed just below the given view and hidden again 2 seconds later. Here the
 * type, topArrow and animated arguments change nothing, and the bubble never sits above the view.
 */
public class HintView extends FrameLayout {

    public final TextView textView;
    private final int currentType;
    private float extraTranslationY;
    private View currentView;
    private final Runnable hideRunnable = this::hide;

    public HintView(Context context, int type) {
        this(context, type, false, null);
    }

    public HintView(Context context, int type, boolean topArrow) {
        this(context, type, topArrow, null);
    }

    public HintView(Context context, int type, boolean topArrow, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        currentType = type;
        textView = new TextView(context);
        textView.setTextColor(0xffffffff);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(pad, pad, pad, pad);
        textView.setBackground(Theme.createRoundRectDrawable(pad, 0xe6333333));
        addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        setVisibility(INVISIBLE);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setExtraTranslationY(float value) {
        extraTranslationY = value;
    }

    /** Shows below (or above) the view, then hides after a while. */
    public boolean showForView(View view, boolean animated) {
        if (view == null) {
            return false;
        }
        currentView = view;
        int[] position = new int[2];
        view.getLocationInWindow(position);
        int[] own = new int[2];
        if (getParent() instanceof View) {
            ((View) getParent()).getLocationInWindow(own);
        }
        setTranslationX(Math.max(0, position[0] - own[0] + view.getWidth() / 2f - getMeasuredWidth() / 2f));
        setTranslationY(position[1] - own[1] + view.getHeight() + extraTranslationY);
        setVisibility(VISIBLE);
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, 2000);
        return true;
    }

    public void hide() {
        hide(true);
    }

    public void hide(boolean animated) {
        removeCallbacks(hideRunnable);
        setVisibility(INVISIBLE);
        currentView = null;
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }
}
