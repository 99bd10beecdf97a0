// Stand-in for the messenger core's VoIPFragment: the call screen, a plain page with the callee, the call's state and an
// end button (see README).
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.telegram.messenger.UserObject;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class VoIPFragment extends BaseFragment {

    private final TLRPC.User user;
    private VoIPService service;

    public VoIPFragment(TLRPC.User user) {
        this.user = user;
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, "Call", true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        StandInScreen.addRow(page.column, UserObject.getUserName(user), null);
        TextView stateView = StandInScreen.addRow(page.column, "", null);
        StandInScreen.addRow(page.column, "End call", v -> {
            if (service != null) {
                service.hangUp();
            }
            finishFragment();
        });
        service = VoIPService.getSharedInstance();
        if (service != null) {
            service.setStateListener((state, error) -> stateView.setText(
                    state == VoIPService.STATE_ESTABLISHED ? "Connected"
                            : state == VoIPService.STATE_FAILED ? "Call failed: " + error
                            : state == VoIPService.STATE_ENDED ? "Call ended" : "Connecting…"));
        }
        fragmentView = page.root;
        return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
        if (service != null) {
            service.setStateListener(null);
        }
        super.onFragmentDestroy();
    }
}
