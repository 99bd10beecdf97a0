// Stand-in for the messenger core's ReactionsDoubleTapManageActivity: the screen for the reaction set by a double tap on a message; a titled page (see README).
package org.telegram.ui;

import android.content.Context;
import android.view.View;

import org.telegram.ui.ActionBar.BaseFragment;

public class ReactionsDoubleTapManageActivity extends BaseFragment {

    public ReactionsDoubleTapManageActivity() {
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, "Quick Reaction", true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        fragmentView = page.root;
        return fragmentView;
    }
}
