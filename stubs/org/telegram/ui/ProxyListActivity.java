// Stand-in for the messenger core's ProxyListActivity: the screen for the proxy servers that the app connects through; a titled page (see README).
package org.telegram.ui;

import android.content.Context;
import android.view.View;

import org.telegram.ui.ActionBar.BaseFragment;

public class ProxyListActivity extends BaseFragment {

    public ProxyListActivity() {
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, "Proxy", true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        fragmentView = page.root;
        return fragmentView;
    }
}
