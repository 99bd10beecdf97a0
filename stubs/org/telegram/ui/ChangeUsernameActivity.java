// Stand-in for the messenger core's ChangeUsernameActivity: the screen for the account's public username; a titled page (see README).
package org.telegram.ui;

import android.content.Context;
import android.view.View;

import org.telegram.ui.ActionBar.BaseFragment;

public class ChangeUsernameActivity extends BaseFragment {

    public ChangeUsernameActivity() {
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, "Username", true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        fragmentView = page.root;
        return fragmentView;
    }
}
