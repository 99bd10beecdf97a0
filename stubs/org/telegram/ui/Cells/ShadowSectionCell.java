// Stand-in for the messenger core's ShadowSectionCell: the grey gap between list sections (see README).
package org.telegram.ui.Cells;

import android.content.Context;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

public class ShadowSectionCell extends View {

    private final int size;

    public ShadowSectionCell(Context context) {
        this(context, 12, 0);
    }

    public ShadowSectionCell(Context context, int size, int backgroundColor) {
        super(context);
        this.size = size;
        // With a zero colour this stub leaves the gap with no background at all, while the
        // messenger's cell paints its shadow drawable.
        if (backgroundColor != 0) {
            setBackgroundColor(backgroundColor);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(size), MeasureSpec.EXACTLY));
    }
}
