// Stand-in for the messenger core's ActionBarMenuSubItem: one row (icon, text, optional check) of a popup menu (see README).
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.ui.Components.LayoutHelper;

public class ActionBarMenuSubItem extends FrameLayout {

    public TextView textView;
    public ImageView imageView;
    public ImageView rightIcon;
    public CheckBox checkView;
    public final Theme.ResourcesProvider resourcesProvider;
    private int itemHeight = 48;
    private int textColor;
    private int iconColor;

    public ActionBarMenuSubItem(Context context, boolean top, boolean bottom) {
        this(context, false, top, bottom, null);
    }

    public ActionBarMenuSubItem(Context context, boolean top, boolean bottom, Theme.ResourcesProvider resourcesProvider) {
        this(context, false, top, bottom, resourcesProvider);
    }

    public ActionBarMenuSubItem(Context context, boolean needCheck, boolean top, boolean bottom) {
        this(context, needCheck, top, bottom, null);
    }

    /**
     * top and bottom are ignored in this stub, so every row gets the same selector, whereas the
     * real row rounds its selector's corners when it is the first or last row of the popup.
     */
    public ActionBarMenuSubItem(Context context, boolean needCheck, boolean top, boolean bottom, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        textColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        iconColor = Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon, resourcesProvider);
        setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider), 2));
        setPadding(dp(18), 0, dp(18), 0);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        addView(imageView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 40, Gravity.CENTER_VERTICAL | Gravity.LEFT));

        textView = new TextView(context);
        textView.setLines(1);
        textView.setSingleLine(true);
        textView.setGravity(Gravity.LEFT);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));

        if (needCheck) {
            checkView = new CheckBox(context);
            checkView.setClickable(false);
            addView(checkView, LayoutHelper.createFrame(26, LayoutHelper.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        }
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dp(itemHeight), MeasureSpec.EXACTLY));
    }

    public void setItemHeight(int height) {
        itemHeight = height;
    }

    public void setTextAndIcon(CharSequence text, int icon) {
        textView.setText(text);
        if (icon != 0) {
            imageView.setImageResource(icon);
            imageView.setVisibility(VISIBLE);
            textView.setPadding(dp(43), 0, 0, 0);
        } else {
            imageView.setVisibility(INVISIBLE);
            textView.setPadding(0, 0, 0, 0);
        }
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setIcon(int resId) {
        imageView.setImageResource(resId);
    }

    /** An icon from a URL: nothing is fetched here, so the row shows a plain round placeholder in the icon colour. */
    public void setIcon(String url) {
        setIcon(url, true);
    }

    public void setIcon(String url, boolean tint) {
        android.graphics.drawable.GradientDrawable placeholder = new android.graphics.drawable.GradientDrawable();
        placeholder.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        placeholder.setSize(dp(24), dp(24));
        placeholder.setColor(iconColor);
        imageView.setColorFilter(null);
        imageView.setImageDrawable(placeholder);
        imageView.setVisibility(VISIBLE);
        textView.setPadding(dp(43), 0, 0, 0);
    }

    public void setRightIcon(int icon) {
        if (rightIcon == null) {
            rightIcon = new ImageView(getContext());
            rightIcon.setScaleType(ImageView.ScaleType.CENTER);
            rightIcon.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
            addView(rightIcon, LayoutHelper.createFrame(24, LayoutHelper.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        }
        rightIcon.setImageResource(icon);
    }

    public void setChecked(boolean checked) {
        if (checkView != null) {
            checkView.setChecked(checked);
        }
    }

    /** Checked rows show their icon; unchecked rows hide it. */
    public void setCheckedWithImageViewVisibilityToggle(boolean checked) {
        setChecked(checked);
        imageView.setVisibility(checked ? VISIBLE : INVISIBLE);
    }

    public void setColors(int textColor, int iconColor) {
        setTextColor(textColor);
        setIconColor(iconColor);
    }

    public void setTextColor(int color) {
        textColor = color;
        textView.setTextColor(color);
    }

    public void setIconColor(int color) {
        iconColor = color;
        imageView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    public void setCheckColor(int colorKey) {
        if (checkView != null) {
            checkView.setButtonTintList(android.content.res.ColorStateList.valueOf(Theme.getColor(colorKey, resourcesProvider)));
        }
    }

    public void setSelectorColor(int color) {
        setBackground(Theme.createSelectorDrawable(color, 2));
    }

    public TextView getTextView() {
        return textView;
    }

    public ImageView getImageView() {
        return imageView;
    }
}
