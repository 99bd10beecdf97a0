// Stand-in for the messenger core's ViewPagerActivity: a screen that pages between fragments and shows one of them (see README).
package org.telegram.ui;

import android.os.Bundle;

import org.telegram.ui.ActionBar.BaseFragment;

public class ViewPagerActivity extends BaseFragment {

    protected final BaseFragment[] fragments;
    protected int currentPosition;

    public ViewPagerActivity(BaseFragment... fragments) {
        this.fragments = fragments;
    }

    /** A screen that keeps its own pages (the main tabs). */
    public ViewPagerActivity(Bundle args) {
        super(args);
        this.fragments = new BaseFragment[0];
    }

    public BaseFragment getCurrentVisibleFragment() {
        return currentPosition < fragments.length ? fragments[currentPosition] : null;
    }
}
