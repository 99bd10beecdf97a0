// Stand-in for the messenger core's ActionBarLayout: a FrameLayout that holds the fragment stack and shows the top screen (see README).
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ActionBarLayout extends FrameLayout implements INavigationLayout {

    private final ArrayList<BaseFragment> fragmentsStack = new ArrayList<>();
    private final FrameLayout containerView;
    private final FrameLayout overlayContainerView;
    private final Activity parentActivity;

    public ActionBarLayout(Context context) {
        super(context);
        parentActivity = context instanceof Activity ? (Activity) context : null;
        containerView = new FrameLayout(context);
        overlayContainerView = new FrameLayout(context);
        addView(containerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(overlayContainerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    @Override
    public List<BaseFragment> getFragmentStack() {
        return fragmentsStack;
    }

    @Override
    public BaseFragment getLastFragment() {
        return fragmentsStack.isEmpty() ? null : fragmentsStack.get(fragmentsStack.size() - 1);
    }

    @Override
    public boolean presentFragment(BaseFragment fragment) {
        return presentFragment(fragment, false);
    }

    @Override
    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        if (fragment == null || fragmentsStack.contains(fragment)) {
            return false;
        }
        fragment.setParentLayout(this);
        if (!fragment.onFragmentCreate()) {
            fragment.setParentLayout(null);
            return false;
        }
        BaseFragment previous = getLastFragment();
        fragmentsStack.add(fragment);
        if (previous != null) {
            previous.onFragmentOpenAbove();
            previous.onPause();
            if (removeLast) {
                removeFragmentFromStack(previous);
            }
        }
        showTop();
        return true;
    }

    /** Puts the top fragment's view (made on first show) into the container, below its action bar where the bar is added here, and resumes it. */
    private void showTop() {
        containerView.removeAllViews();
        BaseFragment fragment = getLastFragment();
        if (fragment == null) {
            return;
        }
        View view = fragment.getFragmentView();
        if (view == null) {
            view = fragment.createView(getContext());
        }
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            FrameLayout screen = new ScreenContainer(getContext());
            screen.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            ActionBar actionBar = fragment.getActionBar();
            if (actionBar != null && actionBar.shouldAddToContainer()) {
                if (actionBar.getParent() instanceof ViewGroup) {
                    ((ViewGroup) actionBar.getParent()).removeView(actionBar);
                }
                screen.addView(actionBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            containerView.addView(screen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        fragment.onResume();
        // The transition is reported as finished right after the view is attached, with no
        // animation run first, whereas the real layout makes this call when its open animation
        // ends.
        fragment.onTransitionAnimationEnd(true, false);
    }

    /**
     * A screen's frame: its view, and its action bar over it where the bar is added here; the view lies below the bar while
     * the bar shows, unless it fits system windows (it lays itself out from the window's top, as the premium screen's header
     * runs under its clear bar).
     */
    public static class ScreenContainer extends FrameLayout {

        public ScreenContainer(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int barHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof ActionBar && child.getVisibility() != GONE) {
                    barHeight = ActionBar.getCurrentActionBarHeight();
                }
            }
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (!(child instanceof ActionBar)) {
                    ((LayoutParams) child.getLayoutParams()).topMargin = child.getFitsSystemWindows() ? 0 : barHeight;
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void closeLastFragment() {
        closeLastFragment(true);
    }

    @Override
    public void closeLastFragment(boolean animated) {
        BaseFragment fragment = getLastFragment();
        if (fragment == null) {
            return;
        }
        fragment.onPause();
        fragmentsStack.remove(fragment);
        fragment.onFragmentDestroy();
        fragment.setParentLayout(null);
        showTop();
    }

    @Override
    public void removeFragmentFromStack(BaseFragment fragment) {
        if (fragment == getLastFragment()) {
            closeLastFragment(false);
            return;
        }
        if (fragmentsStack.remove(fragment)) {
            fragment.onFragmentDestroy();
            fragment.setParentLayout(null);
        }
    }

    /** Back: the top fragment may keep it; else it is closed, unless it is the last one left (then false). */
    @Override
    public boolean onBackPressed() {
        BaseFragment fragment = getLastFragment();
        if (fragment == null) {
            return false;
        }
        if (!fragment.onBackPressed(true)) {
            return true;
        }
        if (fragmentsStack.size() <= 1) {
            return false;
        }
        closeLastFragment(true);
        return true;
    }

    public void onResume() {
        BaseFragment fragment = getLastFragment();
        if (fragment != null) {
            fragment.onResume();
        }
    }

    public void onPause() {
        BaseFragment fragment = getLastFragment();
        if (fragment != null) {
            fragment.onPause();
        }
    }

    @Override
    public boolean isTransitionAnimationInProgress() {
        return false;
    }

    /** This layout has no swipe-back gesture, so no swipe is ever under way. */
    @Override
    public boolean isSwipeInProgress() {
        return false;
    }

    @Override
    public boolean checkTransitionAnimation() {
        return false;
    }

    @Override
    public FrameLayout getOverlayContainerView() {
        return overlayContainerView;
    }

    @Override
    public FrameLayout getView() {
        return this;
    }
}
