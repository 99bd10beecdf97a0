// Stand-in for the messenger core's PeerColorActivity: the screen where the account picks its name colour (and, in the fork, its profile mark) (see README).
package org.telegram.ui;

import android.content.Context;
import android.view.View;

import org.telegram.ui.ActionBar.BaseFragment;

public class PeerColorActivity extends BaseFragment {

    private final boolean profileMarkMode;

    public PeerColorActivity(long dialogId) {
        this(false);
    }

    private PeerColorActivity(boolean profileMarkMode) {
        this.profileMarkMode = profileMarkMode;
    }

    /** The screen opened from the premium settings to pick the profile mark. */
    public static PeerColorActivity newInstanceForProfileMark(BaseFragment parent) {
        return new PeerColorActivity(true);
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, profileMarkMode ? "Profile mark" : "Name color", true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        fragmentView = page.root;
        return fragmentView;
    }
}
