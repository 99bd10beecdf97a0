// Stand-in for the messenger core's TextSettingsCell: a settings row with a title, an icon and a value (text, icon or image) at its end (see README).
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public class TextSettingsCell extends FrameLayout {

    private final TextView textView;
    private final TextView valueTextView;
    private final ImageView valueImageView;
    private final ImageView iconView;
    public final BackupImageView valueBackupImageView;
    private boolean needDivider;

    public TextSettingsCell(Context context) {
        this(context, null);
    }

    public TextSettingsCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        setWillNotDraw(false);
        iconView = new ImageView(context);
        iconView.setColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon, resourcesProvider));
        iconView.setVisibility(GONE);
        addView(iconView, LayoutHelper.createFrame(24, 24, Gravity.CENTER_VERTICAL | Gravity.LEFT, 20, 0, 0, 0));
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setSingleLine(true);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 21, 0, 90, 0));
        valueTextView = new TextView(context);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        valueTextView.setSingleLine(true);
        valueTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider));
        addView(valueTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 21, 0));
        valueImageView = new ImageView(context);
        valueImageView.setVisibility(GONE);
        addView(valueImageView, LayoutHelper.createFrame(24, 24, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 21, 0));
        valueBackupImageView = new BackupImageView(context);
        valueBackupImageView.setVisibility(GONE);
        addView(valueBackupImageView, LayoutHelper.createFrame(24, 24, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 21, 0));
        setMinimumHeight(AndroidUtilities.dp(50));
    }

    public void setText(CharSequence text, boolean divider) {
        textView.setText(text);
        valueTextView.setVisibility(GONE);
        valueImageView.setVisibility(GONE);
        needDivider = divider;
        invalidate();
    }

    public void setTextAndValue(CharSequence text, CharSequence value, boolean divider) {
        textView.setText(text);
        valueTextView.setText(value);
        valueTextView.setVisibility(VISIBLE);
        valueImageView.setVisibility(GONE);
        needDivider = divider;
        invalidate();
    }

    /** The text with an icon in the value's place. */
    public void setTextAndIcon(CharSequence text, int valueIconResId, boolean divider) {
        textView.setText(text);
        valueTextView.setVisibility(GONE);
        valueImageView.setImageResource(valueIconResId);
        valueImageView.setVisibility(VISIBLE);
        needDivider = divider;
        invalidate();
    }

    /** The icon before the title; 0 for none. */
    public void setIcon(int iconResId) {
        LayoutParams lp = (LayoutParams) textView.getLayoutParams();
        if (iconResId == 0) {
            iconView.setVisibility(GONE);
            lp.leftMargin = AndroidUtilities.dp(21);
        } else {
            iconView.setImageResource(iconResId);
            iconView.setVisibility(VISIBLE);
            lp.leftMargin = AndroidUtilities.dp(64);
        }
        textView.setLayoutParams(lp);
    }

    public TextView getTextView() {
        return textView;
    }

    public TextView getValueTextView() {
        return valueTextView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needDivider) {
            canvas.drawLine(AndroidUtilities.dp(20), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
        }
    }
}
