/*
 * A bottom sheet that shows a row of page views in a ViewPagerFixed and draws one rounded
 * background whose top edge follows the page in view. Pages live in pageViews, and the pager
 * adapter reads that list once the first show() attaches it. NavContainerView sizes the pager
 * above an optional fixed footer. On each draw it blends every page's NavPage.top() by how far
 * that page is scrolled in, clips the children to the resulting rounded rect, and treats a touch
 * above it as dismissal. Back presses and swipe-dismiss step back through the pages, so only page
 * 0 closes the sheet.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ViewPagerFixed;

public class NavBottomSheet extends BottomSheet {

    /**
     * Tab animation updates invalidate the container, so the blended background top is redrawn on
     * every frame of a swipe.
     */
    private final ViewPagerFixed viewPager;

    /**
     * Page order equals pager position; getItemViewType returns the position, so each page has its
     * own view type.
     */
    private final ArrayList<View> pageViews = new ArrayList<>();
    /**
     * Set by the first show(); before that, addPage only appends, since no adapter exists to
     * rebuild.
     */
    private boolean adapterAttached;
    private FrameLayout footerContainer;
    /**
     * Null means the theme's dialogBackground is used; when set, it is read on every draw and
     * reapplied to the overlay nav bar in show().
     */
    private Integer backgroundColorOverride;

    /**
     * A null list gives an empty sheet; pages can be added later with addPage.
     */
    public NavBottomSheet(Context context, Theme.ResourcesProvider resourcesProvider, List<View> views) {
        super(context, true, resourcesProvider);
        if (views != null) {
            pageViews.addAll(views);
        }

        containerView = new NavContainerView(context);
        viewPager = new ViewPagerFixed(context) {
            @Override
            public void onTabAnimationUpdate(boolean manual) {
                containerView.invalidate();
            }
        };
        // The bottom padding keeps the last content clear of the navigation bar; setFixedFooter
        // sets it to 0 because onMeasure then takes the footer height off the pager instead.
        viewPager.setPadding(backgroundPaddingLeft, 0, backgroundPaddingLeft, AndroidUtilities.navigationBarHeight);
        ((NavContainerView) containerView).addView(viewPager, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL));
    }

    /**
     * A null varargs array becomes a null list, which gives an empty sheet.
     */
    public NavBottomSheet(Context context, Theme.ResourcesProvider resourcesProvider, View... views) {
        this(context, resourcesProvider, views == null ? null : Arrays.asList(views));
    }

    /**
     * The first call creates a bottom-pinned footer container, and later calls replace its
     * content; returns this for chaining.
     */
    public NavBottomSheet setFixedFooter(View footer) {
        if (footerContainer == null) {
            footerContainer = new FrameLayout(getContext());
            footerContainer.setClipChildren(false);
            footerContainer.setClipToPadding(false);
            ((NavContainerView) containerView).addView(footerContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM));
        } else {
            footerContainer.removeAllViews();
        }
        footerContainer.addView(footer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM));
        viewPager.setPadding(backgroundPaddingLeft, 0, backgroundPaddingLeft, 0);
        ((NavContainerView) containerView).requestLayout();
        return this;
    }

    /**
     * Stores the color so dispatchDraw and show() use it instead of the theme color.
     */
    public NavBottomSheet setBackgroundOverride(int color) {
        backgroundColorOverride = color;
        setBackgroundColor(color);
        fixNavigationBar(color);
        ((NavContainerView) containerView).invalidate();
        return this;
    }

    /**
     * Before show() the page only waits in the list; after it, the pager is rebuilt and its tabs
     * refilled so the new item count takes effect.
     */
    public NavBottomSheet addPage(View view) {
        pageViews.add(view);
        if (adapterAttached) {
            viewPager.rebuild(false);
            viewPager.fillTabs(false);
        }
        return this;
    }

    /**
     * Returns false for an index out of range or equal to the current page; otherwise it hides the
     * keyboard and returns the pager's scroll result.
     */
    public boolean openPage(int index) {
        if (index < 0 || index >= pageViews.size() || index == viewPager.getCurrentPosition()) return false;
        closeKeyboard();
        return viewPager.scrollToPosition(index);
    }

    /**
     * Returns false on the first page, so onBackPressed falls through to the normal close.
     */
    public boolean goBack() {
        if (viewPager.getCurrentPosition() <= 0) return false;
        closeKeyboard();
        viewPager.scrollToPosition(viewPager.getCurrentPosition() - 1);
        return true;
    }

    public void closeKeyboard() {
        final View[] pages = viewPager.getViewPages();
        for (int i = 0; i < pages.length; ++i) {
            if (pages[i] != null) {
                AndroidUtilities.hideKeyboard(pages[i]);
            }
        }
    }

    @Override
    public void show() {
        // The adapter is attached only once, so pages added before the first show need no rebuild.
        if (!adapterAttached) {
            adapterAttached = true;
            viewPager.setAdapter(new ViewPagerFixed.Adapter() {
                @Override
                public int getItemCount() {
                    return pageViews.size();
                }

                @Override
                public View createView(int position) {
                    return pageViews.get(position);
                }

                @Override
                public void bindView(View view, int position, int viewType) {
                    if (view instanceof NavPage)
                        ((NavPage) view).update();
                }

                @Override
                public int getItemViewType(int position) {
                    return position;
                }
            });
        }
        super.show();
        if (backgroundColorOverride != null)
            setOverlayNavBarColor(backgroundColorOverride);
    }

    @Override
    public void onBackPressed() {
        if (goBack()) return;
        super.onBackPressed();
    }

    @Override
    protected boolean canDismissWithSwipe() {
        return viewPager.getCurrentPosition() == 0;
    }

    @Override
    protected boolean canSwipeToBack(MotionEvent event) {
        return viewPager.getCurrentPosition() == 0;
    }

    /**
     * A view that is not a NavPage counts as top 0, so its background starts at the container's
     * top.
     */
    private float navTopFor(View view) {
        if (view instanceof NavPage)
            return ((NavPage) view).top();
        return 0;
    }

    /**
     * top() is the y offset in the container where the page's background begins; update() runs
     * when a page is bound and on each draw while it is visible.
     */
    public interface NavPage {
        float top();
        default void update() {}
    }

    private class NavContainerView extends FrameLayout {

        /**
         * Animates between 0 and 1 over 250 ms when the blended top reaches the status bar,
         * flattening the corners as it goes.
         */
        private final AnimatedFloat isActionBar = new AnimatedFloat(this, 250, CubicBezierInterpolator.EASE_OUT_QUINT);
        /**
         * The top from the last draw, which dispatchTouchEvent also uses to find taps above the
         * sheet.
         */
        private float top;
        private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path clipPath = new Path();

        public NavContainerView(Context context) {
            super(context);
            setWillNotDraw(false);
            backgroundPaint.setColor(getThemedColor(Theme.key_dialogBackground));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            final int footerHeight;

            if (footerContainer != null) {
                footerContainer.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                );
                footerHeight = footerContainer.getMeasuredHeight();
            } else {
                footerHeight = 0;
            }

            viewPager.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height - footerHeight), MeasureSpec.EXACTLY)
            );

            setMeasuredDimension(width, height);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            backgroundPaint.setColor(backgroundColorOverride != null ? backgroundColorOverride : getThemedColor(Theme.key_dialogBackground));
            final View[] pages = viewPager.getViewPages();
            // blend the page tops by how far each page is scrolled into view
            top = 0;
            for (int i = 0; i < pages.length; ++i) {
                if (pages[i] != null) {
                    // t = 1 − |translationX| / width, clamped to the 0..1 range, and Math.max(1,
                    // …) avoids dividing by zero before measure; e.g. width 400 and translationX
                    // −100 give t = 0.75, so a page with top 300 adds 225.
                    float t = Utilities.clamp(1 - Math.abs(pages[i].getTranslationX() / Math.max(1, pages[i].getMeasuredWidth())), 1, 0);
                    top += navTopFor(pages[i]) * t;
                    if (pages[i].getVisibility() == View.VISIBLE && pages[i] instanceof NavPage) {
                        ((NavPage) pages[i]).update();
                    }
                }
            }
            float isActionBar = this.isActionBar.set(top <= AndroidUtilities.statusBarHeight ? 1f : 0f);
            // The top is held at or below the status bar, then lifted by up to statusBarHeight as
            // isActionBar rises; e.g. a blended top of 20 with a status bar of 24 ends at 24 −
            // 24·1 = 0.
            top = Math.max(AndroidUtilities.statusBarHeight, top) - isActionBar * AndroidUtilities.statusBarHeight;

            RectF rect = AndroidUtilities.rectTmp;
            // The rect runs 8dp past the bottom so the bottom corners stay out of view.
            rect.set(backgroundPaddingLeft, top, getWidth() - backgroundPaddingLeft, getHeight() + AndroidUtilities.dp(8));
            // The corner radius shrinks from 14dp to 0 as the sheet reaches full height.
            float r = AndroidUtilities.lerp(AndroidUtilities.dp(14), 0, isActionBar);
            canvas.drawRoundRect(rect, r, r, backgroundPaint);

            // The bulletin's bottom is moved to the sheet's top edge, but never above the status
            // bar plus 56dp plus the bulletin's own height.
            if (topBulletinContainer != null) {
                float offset = containerView.getY() + top + backgroundPaddingTop;
                float minTop = AndroidUtilities.statusBarHeight + AndroidUtilities.dp(56) + topBulletinContainer.getHeight();
                topBulletinContainer.setTranslationY(Math.max(offset, minTop) - topBulletinContainer.getBottom());
            }

            // Children are clipped to the same rounded rect, so page content never draws above the
            // sheet's top edge or past its corners.
            canvas.save();
            clipPath.rewind();
            clipPath.addRoundRect(rect, r, r, Path.Direction.CW);
            canvas.clipPath(clipPath);
            super.dispatchDraw(canvas);
            canvas.restore();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // a tap above the sheet closes it
            if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getY() < top) {
                // Only ACTION_DOWN is checked; the touch is consumed so the gesture does not reach
                // the pages.
                dismiss();
                return true;
            }
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Content is pinned to the bottom at wrap height, so the sheet covers only as much height as
     * the content needs.
     */
    public static class Page extends FrameLayout implements NavPage {

        private final FrameLayout content;

        public Page(Context context) {
            super(context);

            setClipChildren(false);
            setClipToPadding(false);

            content = new FrameLayout(context);
            addView(content, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }

        public FrameLayout getContent() {
            return content;
        }

        @Override
        public float top() {
            // E.g. a 1000px page with 400px of content gives 600; content taller than the page
            // gives 0.
            return Math.max(0, getHeight() - content.getMeasuredHeight());
        }
    }
}
