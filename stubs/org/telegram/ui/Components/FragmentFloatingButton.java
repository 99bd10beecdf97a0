// Stand-in for the messenger core's FragmentFloatingButton: a round floating action button with an icon (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.telegram.ui.ActionBar.Theme;

/**
 * A round button of 40 or 56 dp holding an RLottieImageView. Here setButtonVisible ignores
 * animated and shows or hides at once.
 */
public class FragmentFloatingButton extends FrameLayout {

    public final RLottieImageView imageView;
    private boolean buttonVisible = true;

    private final Theme.ResourcesProvider resourcesProvider;
    private final int size;

    public FragmentFloatingButton(Context context, Theme.ResourcesProvider resourcesProvider, boolean small) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        size = (int) ((small ? 40 : 56) * context.getResources().getDisplayMetrics().density);
        updateColors();
        imageView = new RLottieImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        addView(imageView, new LayoutParams(size, size, Gravity.CENTER));
    }

    public void setButtonVisible(boolean visible, boolean animated) {
        buttonVisible = visible;
        setVisibility(visible ? VISIBLE : GONE);
    }

    /** Repaints the button in the theme's current colours. */
    public void updateColors() {
        setBackground(Theme.createCircleDrawable(size, Theme.getColor(Theme.key_chats_actionBackground, resourcesProvider)));
    }

    public boolean isButtonVisible() {
        return buttonVisible;
    }
}
