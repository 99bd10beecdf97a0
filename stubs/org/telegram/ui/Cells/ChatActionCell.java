// Stand-in for the messenger core's ChatActionCell: a centred service line of a chat, such as a date or an action (see README).
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

public class ChatActionCell extends FrameLayout {

    private final TextView textView;
    public boolean firstInChat;
    private boolean invalidatesParent;

    public ChatActionCell(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTextColor(0xffffffff);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(4), AndroidUtilities.dp(10), AndroidUtilities.dp(4));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(AndroidUtilities.dp(12));
        background.setColor(0x66000000);
        textView.setBackground(background);
        addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 16, 6, 16, 6));
    }

    public void setCustomText(CharSequence text) {
        textView.setText(text);
        textView.setVisibility(text == null || text.length() == 0 ? INVISIBLE : VISIBLE);
    }

    /** While set, each redraw of the cell redraws its parent too (the parent draws it over a dim). */
    public void setInvalidatesParent(boolean value) {
        invalidatesParent = value;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (invalidatesParent && getParent() instanceof android.view.View) {
            ((android.view.View) getParent()).invalidate();
        }
    }

    /** Draws what lies outside the cell's bounds; this cell draws none. */
    public void drawOutboundsContent(Canvas canvas) {
    }
}
