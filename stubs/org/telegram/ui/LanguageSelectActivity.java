// Stand-in for the messenger core's LanguageSelectActivity: the screen for the app's language; a titled page (see README).
package org.telegram.ui;

import android.content.Context;
import android.view.View;

import org.telegram.ui.ActionBar.BaseFragment;

public class LanguageSelectActivity extends BaseFragment {

    public LanguageSelectActivity() {
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, "Language", true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        fragmentView = page.root;
        return fragmentView;
    }
}
