// Stand-in for the messenger core's INavigationLayout: the stack of screens that LaunchActivity shows (see README).
package org.telegram.ui.ActionBar;

import android.widget.FrameLayout;

import java.util.List;

public interface INavigationLayout {

    List<BaseFragment> getFragmentStack();

    BaseFragment getLastFragment();

    boolean presentFragment(BaseFragment fragment);

    boolean presentFragment(BaseFragment fragment, boolean removeLast);

    void closeLastFragment();

    void closeLastFragment(boolean animated);

    void removeFragmentFromStack(BaseFragment fragment);

    boolean onBackPressed();

    boolean isTransitionAnimationInProgress();

    /** Whether a swipe-back gesture is moving the top screen now. */
    boolean isSwipeInProgress();

    boolean checkTransitionAnimation();

    FrameLayout getOverlayContainerView();

    FrameLayout getView();
}
