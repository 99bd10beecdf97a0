// Stand-in for the messenger core's StickerEmptyView: an empty-list view with a picture, a title and a subtitle, or the given progress view while loading (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.ui.ActionBar.Theme;

public class StickerEmptyView extends FrameLayout {

    public static final int STICKER_TYPE_SEARCH = 1;
    public static final int STICKER_TYPE_NO_CONTACTS = 0;

    public final TextView title;
    public final TextView subtitle;
    public final LinearLayout linearLayout;
    public final BackupImageView stickerView;
    private final View progressView;
    private boolean progressShowing;

    public StickerEmptyView(Context context, View progressView, int type) {
        this(context, progressView, type, null);
    }

    public StickerEmptyView(Context context, View progressView, int type, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.progressView = progressView;
        linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        stickerView = new BackupImageView(context);
        // A blank avatar drawable stands in for the sticker that the real view loads, and
        // setStickerType below leaves it unchanged.
        stickerView.setImageDrawable(new AvatarDrawable());
        linearLayout.addView(stickerView, LayoutHelper.createLinear(117, 117, Gravity.CENTER_HORIZONTAL));
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        linearLayout.addView(title, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, 12, 0, 0));
        subtitle = new TextView(context);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        linearLayout.addView(subtitle, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, 8, 0, 0));
        addView(linearLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 46, 0, 46, 30));
        // The caller adds the progress view where it wants it (the first commit's put it first).
        if (progressView != null) {
            progressView.setVisibility(GONE);
        }
    }

    /**
     * Empty in this stub, so layout changes are never animated.
     */
    public void setAnimateLayoutChange(boolean animate) {
    }

    public void setStickerType(int type) {
    }

    public void showProgress(boolean show) {
        showProgress(show, true);
    }

    /** Shows the progress view in place of the picture and texts. */
    public void showProgress(boolean show, boolean animated) {
        progressShowing = show;
        if (progressView != null) {
            progressView.setVisibility(show ? VISIBLE : GONE);
        }
        linearLayout.setVisibility(show ? INVISIBLE : VISIBLE);
    }

    public boolean isProgressShowing() {
        return progressShowing;
    }
}
