// Stand-in for the messenger core's FiltersSetupActivity: the chat-folders screen, listing the account's folders, with the rows that the project's lists reuse (see README).
package org.telegram.ui;

import android.content.Context;
import android.view.View;

import org.telegram.ui.ActionBar.BaseFragment;

public class FiltersSetupActivity extends BaseFragment {

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, "Chat Folders", true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        StandInScreen.addRow(page.column, "Create a folder", v -> presentFragment(new FilterCreateActivity()));
        fragmentView = page.root;
        return fragmentView;
    }
}
