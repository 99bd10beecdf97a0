// Stand-in for the messenger core's VoIPHelper, where a call starts. Calls are a device engine that this build
// does not rebuild: a call to a user or a chat's voice chat starts the VoIPService stand-in with its peer (see README).
package org.telegram.ui.Components.voip;

import android.app.Activity;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class VoIPHelper {

    public static void startCall(TLRPC.User user, boolean videoCall, boolean canVideoCall, Activity activity, TLRPC.UserFull userFull, AccountInstance accountInstance) {
        if (user != null && activity != null) {
            VoIPService.start(accountInstance.getCurrentAccount(), user.id);
        }
    }

    public static void startCall(TLRPC.Chat chat, TLRPC.InputPeer peer, String hash, boolean createCall, Activity activity, BaseFragment fragment, AccountInstance accountInstance) {
        if (chat != null && activity != null) {
            VoIPService.start(accountInstance.getCurrentAccount(), -chat.id);
        }
    }
}
