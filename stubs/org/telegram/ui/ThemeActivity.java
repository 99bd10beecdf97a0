// Stand-in for the messenger core's ThemeActivity: the screen for the app's chat and theme settings; a titled page (see README).
package org.telegram.ui;

import android.content.Context;
import android.view.View;

import org.telegram.ui.ActionBar.BaseFragment;

public class ThemeActivity extends BaseFragment {

    private final int type;

    public ThemeActivity(int type) {
        this.type = type;
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, "Chat Settings", true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        fragmentView = page.root;
        return fragmentView;
    }
}
