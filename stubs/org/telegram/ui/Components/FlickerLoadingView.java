// Stand-in for the messenger core's FlickerLoadingView: grey placeholder rows drawn while a list loads (a still shimmer) (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.telegram.ui.ActionBar.Theme;

/**
 * Paints still grey placeholder rows, each a circle and two bars in colorKey2's colour. It draws
 * one row when isSingleCell is set, and otherwise as many rows as cover the height, with at least
 * one even at zero height. Unlike the core class, there is no moving shimmer gradient, so
 * updateGradient does nothing.
 */
public class FlickerLoadingView extends View {

    public static final int DIALOG_TYPE = 1;
    public static final int USERS_TYPE = 6;
    public static final int LINKS_TYPE = 5;
    // The fork's placeholder layouts.
    public static final int MINI_APP_TYPE = 101;
    public static final int TODO_TASKS_TYPE = 102;
    public static final int FORK_PREMIUM_TIER_TYPE = 103;
    public static final int TTS_SETTINGS_STYLE_TYPE = 104;

    private final Theme.ResourcesProvider resourcesProvider;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int viewType;
    private boolean isSingleCell;
    private boolean ignoreHeightCheck;
    private int parentWidth;
    private int parentHeight;
    private float parentXOffset;
    private int colorKey1 = Theme.key_windowBackgroundWhite;
    private int colorKey2 = Theme.key_windowBackgroundGray;

    /** Inflated from a layout. */
    public FlickerLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resourcesProvider = null;
        updateColors();
    }

    public FlickerLoadingView(Context context) {
        this(context, (Theme.ResourcesProvider) null);
    }

    public FlickerLoadingView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        updateColors();
    }

    public void setViewType(int type) {
        viewType = type;
        invalidate();
    }

    public int getViewType() {
        return viewType;
    }

    public void setIsSingleCell(boolean single) {
        isSingleCell = single;
    }

    /**
     * The count is ignored here, while the core class uses it to limit how many rows it draws.
     */
    public void setItemsCount(int count) {
    }

    public void setIgnoreHeightCheck(boolean ignore) {
        ignoreHeightCheck = ignore;
    }

    public void setColors(int key1, int key2, int key3) {
        colorKey1 = key1;
        colorKey2 = key2;
        updateColors();
    }

    public void setParentSize(int width, int height, float xOffset) {
        parentWidth = width;
        parentHeight = height;
        parentXOffset = xOffset;
    }

    public void updateColors() {
        paint.setColor(Theme.getColor(colorKey2, resourcesProvider));
    }

    public void updateGradient() {
    }

    private int getCellHeight() {
        float d = getResources().getDisplayMetrics().density;
        return (int) ((viewType == MINI_APP_TYPE ? 64 : viewType == FORK_PREMIUM_TIER_TYPE ? 96 : 56) * d);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isSingleCell) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getCellHeight(), MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** Rows of a circle and two bars, as many as fit. */
    @Override
    protected void onDraw(Canvas canvas) {
        float d = getResources().getDisplayMetrics().density;
        int width = parentWidth > 0 ? parentWidth : getMeasuredWidth();
        int height = parentHeight > 0 ? parentHeight : getMeasuredHeight();
        int cell = getCellHeight();
        for (int top = 0; top < height || top == 0; top += cell) {
            float cy = top + cell / 2f;
            canvas.drawCircle(16 * d + 20 * d, cy, 20 * d, paint);
            rect.set(68 * d, cy - 12 * d, Math.min(width - 16 * d, 68 * d + 140 * d), cy - 4 * d);
            canvas.drawRoundRect(rect, 4 * d, 4 * d, paint);
            rect.set(68 * d, cy + 4 * d, Math.min(width - 16 * d, 68 * d + 220 * d), cy + 12 * d);
            canvas.drawRoundRect(rect, 4 * d, 4 * d, paint);
            if (isSingleCell) {
                break;
            }
        }
    }
}
