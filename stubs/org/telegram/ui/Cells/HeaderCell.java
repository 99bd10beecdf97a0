// Stand-in for the messenger core's HeaderCell: a list section's blue title (see README).
package org.telegram.ui.Cells;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class HeaderCell extends FrameLayout {

    private final TextView textView;
    private int topMargin = 15;
    private int bottomMargin = 6;

    public HeaderCell(Context context) {
        this(context, null);
    }

    public HeaderCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setTypeface(AndroidUtilities.bold());
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueHeader, resourcesProvider));
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, 21, topMargin, 21, bottomMargin));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
        updateMargins();
    }

    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
        updateMargins();
    }

    private void updateMargins() {
        LayoutParams lp = (LayoutParams) textView.getLayoutParams();
        lp.topMargin = AndroidUtilities.dp(topMargin);
        lp.bottomMargin = AndroidUtilities.dp(bottomMargin);
        textView.setLayoutParams(lp);
    }

    public TextView getTextView() {
        return textView;
    }
}
