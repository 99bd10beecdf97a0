// Stand-in for the messenger core's RadialProgressView: an indeterminate spinner in a palette colour (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.telegram.ui.ActionBar.Theme;

public class RadialProgressView extends FrameLayout {

    private final ProgressBar progressBar;

    public RadialProgressView(Context context) {
        this(context, null);
    }

    public RadialProgressView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setProgressColor(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider));
    }

    public void setSize(int size) {
        progressBar.setLayoutParams(new LayoutParams(size, size, Gravity.CENTER));
    }

    /**
     * Ignored here because the platform ProgressBar keeps its own stroke, while the real view sets
     * the width of the arc it draws itself.
     */
    public void setStrokeWidth(float width) {
    }

    public void setProgressColor(int color) {
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
    }
}
