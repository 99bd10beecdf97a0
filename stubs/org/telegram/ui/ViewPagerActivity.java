// Stand-in for the messenger core's ViewPagerActivity: a screen that pages between fragments and shows one of them (see README).
package org.telegram.ui;

import org.telegram.ui.ActionBar.BaseFragment;

public class ViewPagerActivity extends BaseFragment {

    protected final BaseFragment[] fragments;
    protected int currentPosition;

    public ViewPagerActivity(BaseFragment... fragments) {
        this.fragments = fragments;
    }

    public BaseFragment getCurrentVisibleFragment() {
        return currentPosition < fragments.length ? fragments[currentPosition] : null;
    }
}
