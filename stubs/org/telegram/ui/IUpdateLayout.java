// Stand-in for the messenger core's IUpdateLayout: the bar at the bottom of the main window that offers an app update (see README).
package org.telegram.ui;

import android.app.Activity;
import android.view.ViewGroup;

public abstract class IUpdateLayout {

    public IUpdateLayout(Activity activity, ViewGroup container) {
    }

    /** Builds the bar's views in the container. */
    public abstract void createUpdateUI(int currentAccount, boolean animated, boolean force);

    /** Shows or hides the bar for the update state. */
    public abstract void updateAppUpdateViews(int currentAccount, boolean animated);
}
