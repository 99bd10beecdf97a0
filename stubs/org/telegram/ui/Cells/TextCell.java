// Stand-in for the messenger core's TextCell: a row with an icon and a title (see README).
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.SimpleTextView;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class TextCell extends FrameLayout {

    private final Theme.ResourcesProvider resourcesProvider;
    public final SimpleTextView textView;
    public final ImageView imageView;
    private boolean needDivider;

    public TextCell(Context context) {
        this(context, null);
    }

    public TextCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        setWillNotDraw(false);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        addView(imageView, LayoutHelper.createFrame(24, 24, Gravity.CENTER_VERTICAL | Gravity.LEFT, 20, 0, 0, 0));
        textView = new SimpleTextView(context);
        textView.setTextSize(16);
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 21, 0, 21, 0));
        setColors(Theme.key_windowBackgroundWhiteGrayIcon, Theme.key_windowBackgroundWhiteBlackText);
        setMinimumHeight(AndroidUtilities.dp(50));
    }

    public void setText(CharSequence text, boolean divider) {
        textView.setText(text);
        imageView.setVisibility(GONE);
        setTextMargin(21);
        needDivider = divider;
        invalidate();
    }

    public void setTextAndIcon(CharSequence text, int resId, boolean divider) {
        textView.setText(text);
        imageView.setImageResource(resId);
        imageView.setVisibility(VISIBLE);
        setTextMargin(71);
        needDivider = divider;
        invalidate();
    }

    public void setColors(int iconColorKey, int textColorKey) {
        textView.setTextColor(Theme.getColor(textColorKey, resourcesProvider));
        imageView.setColorFilter(new PorterDuffColorFilter(Theme.getColor(iconColorKey, resourcesProvider), PorterDuff.Mode.SRC_IN));
    }

    private void setTextMargin(int dp) {
        LayoutParams lp = (LayoutParams) textView.getLayoutParams();
        lp.leftMargin = AndroidUtilities.dp(dp);
        textView.setLayoutParams(lp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needDivider) {
            canvas.drawLine(AndroidUtilities.dp(imageView.getVisibility() == VISIBLE ? 71 : 20), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
        }
    }
}
