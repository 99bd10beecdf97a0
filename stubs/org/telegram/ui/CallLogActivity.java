// Stand-in for the messenger core's CallLogActivity: the list of recent calls; calls are not made here, so it is empty (see README).
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.telegram.ui.ActionBar.BaseFragment;

public class CallLogActivity extends BaseFragment {

    public CallLogActivity(Bundle args) {
        super(args);
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, "Calls", true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        StandInScreen.addRow(page.column, "No recent calls", null);
        fragmentView = page.root;
        return fragmentView;
    }
}
