// Stand-in for the messenger core's LoginActivity: the screen for the account's sign-in; sign-in is not rebuilt here; a titled page (see README).
package org.telegram.ui;

import android.content.Context;
import android.view.View;

import org.telegram.ui.ActionBar.BaseFragment;

public class LoginActivity extends BaseFragment {

    public LoginActivity() {
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, "Log in", true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        fragmentView = page.root;
        return fragmentView;
    }
}
