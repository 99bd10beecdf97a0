// Stand-in for the messenger core's TwoStepVerificationSetupActivity: the screen that sets up a cloud password; sign-in services are not rebuilt, so it is a titled page (see README).
package org.telegram.ui;

import android.content.Context;
import android.view.View;

import org.telegram.tgnet.tl.TL_account;
import org.telegram.ui.ActionBar.BaseFragment;

public class TwoStepVerificationSetupActivity extends BaseFragment {

    private final int type;

    public TwoStepVerificationSetupActivity(int type, TL_account.Password password) {
        this.type = type;
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, "Set a Password", true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        fragmentView = page.root;
        return fragmentView;
    }
}
