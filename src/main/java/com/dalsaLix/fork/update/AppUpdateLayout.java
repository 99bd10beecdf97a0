/*
 * Builds a 44dp update banner at the bottom of the given container and slides it in or out as
 * AppUpdateHelper decides. updateAppUpdateViews is the entry point. It lazily builds the views
 * through createUpdateUI, then either shows the banner by animating its translation to 0, or hides
 * it by sliding it back down by its own height and making it invisible. The banner's tag records
 * the intended state: 1 means shown and null means hidden. Every change of that state asks the
 * container to lay out again and to reapply its insets.
 */
package com.dalsaLix.fork.update;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import com.dalsaLix.android.web.R;
import com.dalsaLix.utils.helper.AppUpdateHelper;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.browser.Browser;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RadialProgress2;
import org.telegram.ui.IUpdateLayout;

public class AppUpdateLayout extends IUpdateLayout {
    private FrameLayout updateLayout;
    private RadialProgress2 updateLayoutIcon;
    private ImageView closeButton;
    private AnimatedTextView updateTextView;
    private final Activity activity;
    private final ViewGroup container;

    public AppUpdateLayout(@NonNull Activity activity, @NonNull ViewGroup container) {
        super(activity, container);
        this.activity = activity;
        this.container = container;
    }

    @Override
    public void createUpdateUI(int currentAccount, boolean animated, boolean force) {
        // Views are built once; later calls return here and reuse them, so repeated updates never
        // add a second banner to the container.
        if (container == null || updateLayout != null) {
            return;
        }

        updateLayout = new FrameLayout(activity);
        // The banner starts invisible and pushed down by its full 44dp height, so the show
        // animation slides it up from below the container's bottom edge.
        updateLayout.setVisibility(View.INVISIBLE);
        updateLayout.setTranslationY(dp(44));
        updateLayout.setBackground(Theme.getSelectorDrawable(0x40ffffff, false));
        // A tap reports the click to the helper first and then opens the store URL.
        updateLayout.setOnClickListener(v -> {
            AppUpdateHelper.onClickMainPanel();
            Browser.openUrl(activity, BuildVars.PLAYSTORE_APP_URL);
        });

        container.addView(updateLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 44, Gravity.BOTTOM | Gravity.LEFT));

        // The progress icon is not a child view; it is painted inside this text view's onDraw,
        // left of the centered text.
        updateTextView = new AnimatedTextView(activity, true, true, true) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.save();
                canvas.translate(dp(15), 0);
                super.onDraw(canvas);
                // The icon goes half the free width minus 30dp from the shifted origin, which is
                // just left of the centered text. For example, with a measured width of 400px and
                // a text width of 200px, x is 100px minus dp(30).
                final float x = (getMeasuredWidth() - width()) / 2f - dp(30);
                canvas.translate(x, dp(11));
                // updateLayoutIcon is assigned further down in createUpdateUI, before any draw
                // pass reaches this line.
                updateLayoutIcon.draw(canvas);
                canvas.restore();
            }
        };
        updateTextView.setTextSize(dp(15));
        updateTextView.setTypeface(AndroidUtilities.bold());
        updateTextView.setTextColor(Color.WHITE);
        updateTextView.setGravity(Gravity.CENTER);
        updateTextView.setText(LocaleController.getString(R.string.AppUpdate), false);
        updateLayout.addView(updateTextView, LayoutHelper.createFrameMatchParent());

        // The text view is passed as the icon's parent, so redraws of the icon go through the text
        // view that paints it.
        updateLayoutIcon = new RadialProgress2(updateTextView);
        updateLayoutIcon.setColors(Color.WHITE, Color.WHITE, Theme.getColor(Theme.key_featuredStickers_addButton), Theme.getColor(Theme.key_featuredStickers_addButton));
        updateLayoutIcon.setProgressRect(0, 0, dp(22), dp(22));
        updateLayoutIcon.setCircleRadius(dp(11));
        updateLayoutIcon.setIcon(2, true, false);
        updateLayoutIcon.setAsMini();

        closeButton = new ImageView(activity);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        closeButton.setImageResource(R.drawable.fork_ic_bottom_sheet_close);
        closeButton.setColorFilter(Color.WHITE);
        closeButton.setBackground(Theme.createSelectorDrawable(0x40ffffff, 1, dp(16)));
        // After the helper is told the panel was hidden, the views are updated at once without
        // animation. The banner drops only if shouldShowMainPanel now returns false.
        closeButton.setOnClickListener(v -> {
            AppUpdateHelper.onHideMainPanel();
            updateAppUpdateViews(currentAccount, false);
        });
        updateLayout.addView(closeButton, LayoutHelper.createFrame(44, 44, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
    }

    @Override
    public void updateAppUpdateViews(int account, boolean animated) {
        if (container == null) {
            return;
        }

        if (AppUpdateHelper.shouldShowMainPanel()) {
            createUpdateUI(account, animated, false);

            if (closeButton != null) {
                // The close button is GONE, not INVISIBLE, when hiding is not allowed, so it takes
                // no space on the right.
                closeButton.setVisibility(AppUpdateHelper.canHideMainPanel() ? View.VISIBLE : View.GONE);
            }

            updateTextView.setText(LocaleController.getString(R.string.AppUpdate), animated);
            // Only a banner not already marked as shown starts showing. Repeated calls while it is
            // shown just refresh the text.
            if (updateLayout.getTag() == null) {
                updateLayout.setVisibility(View.VISIBLE);
                updateLayout.setTag(1);
                requestContainerLayoutUpdate();
                if (animated) {
                    // setListener(null) removes the listener of an earlier hide animation, so that
                    // listener cannot make the banner invisible after this show.
                    updateLayout.animate().translationY(0).setInterpolator(CubicBezierInterpolator.EASE_OUT).setListener(null).setDuration(180).start();
                } else {
                    updateLayout.animate().cancel();
                    updateLayout.setTranslationY(0);
                }
            }
        } else {
            if (updateLayout != null) {
                // The banner is already hidden and has settled, so only the container is
                // refreshed.
                if (updateLayout.getTag() == null && updateLayout.getVisibility() != View.VISIBLE) {
                    requestContainerLayoutUpdate();
                    return;
                }

                // The tag is cleared before the slide-out. If a show sets the tag back to 1
                // mid-animation, the end listener sees it and leaves the banner visible.
                updateLayout.setTag(null);
                if (animated) {
                    updateLayout.animate().translationY(dp(44)).setInterpolator(CubicBezierInterpolator.EASE_OUT).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (updateLayout.getTag() == null) {
                                updateLayout.setVisibility(View.INVISIBLE);
                                requestContainerLayoutUpdate();
                            }
                        }
                    }).setDuration(180).start();
                } else {
                    // Cancelling first stops a running show animation from overriding the hidden
                    // position set next.
                    updateLayout.animate().cancel();
                    updateLayout.setTranslationY(dp(44));
                    updateLayout.setVisibility(View.INVISIBLE);
                    requestContainerLayoutUpdate();
                }
            }
        }
    }

    /**
     * The container lays out again, redraws and reapplies insets, so its content can adjust to the
     * banner appearing or going away.
     */
    private void requestContainerLayoutUpdate() {
        container.requestLayout();
        container.invalidate();
        ViewCompat.requestApplyInsets(container);
    }
}
