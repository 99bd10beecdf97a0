// Stand-in for the messenger core's UndoView: a bottom notice with an undo action, shown for a few seconds (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

public class UndoView extends FrameLayout {

    private final TextView infoTextView;
    private final TextView undoButton;
    private float additionalTranslationY;
    private Runnable currentActionRunnable;
    private Runnable currentCancelRunnable;
    private final Runnable hideRunnable = () -> hide(true, 1);

    public UndoView(Context context) {
        this(context, null, false, null);
    }

    public UndoView(Context context, BaseFragment parent, boolean top, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        setBackground(Theme.createRoundRectDrawable((int) (10 * context.getResources().getDisplayMetrics().density), 0xf2333333));
        infoTextView = new TextView(context);
        infoTextView.setTextColor(Theme.getColor(Theme.key_undo_infoColor, resourcesProvider));
        infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        addView(infoTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL, 16, 12, 80, 12));
        undoButton = new TextView(context);
        undoButton.setText("Undo");
        undoButton.setTextColor(Theme.getColor(Theme.key_undo_cancelColor, resourcesProvider));
        undoButton.setOnClickListener(v -> hide(false, 1));
        addView(undoButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL, 0, 0, 16, 0));
        setVisibility(INVISIBLE);
    }

    public void setAdditionalTranslationY(float value) {
        additionalTranslationY = value;
        setTranslationY(-value);
    }

    public void setInfoText(CharSequence text) {
        infoTextView.setText(text);
    }

    /** Shows a notice; a tap on undo runs cancelRunnable, else actionRunnable runs when it hides. */
    public void showWithText(CharSequence text, Runnable actionRunnable, Runnable cancelRunnable) {
        infoTextView.setText(text);
        currentActionRunnable = actionRunnable;
        currentCancelRunnable = cancelRunnable;
        undoButton.setVisibility(cancelRunnable != null ? VISIBLE : GONE);
        setVisibility(VISIBLE);
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, 5000);
    }

    /**
     * animated is ignored; the notice vanishes at once, where the real view animates it out.
     */
    public void hide(boolean apply, int animated) {
        removeCallbacks(hideRunnable);
        if (getVisibility() != VISIBLE) {
            return;
        }
        setVisibility(INVISIBLE);
        Runnable action = apply ? currentActionRunnable : currentCancelRunnable;
        currentActionRunnable = null;
        currentCancelRunnable = null;
        if (action != null) {
            action.run();
        }
    }
}
