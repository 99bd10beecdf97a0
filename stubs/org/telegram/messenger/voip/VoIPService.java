// Stand-in for the messenger core's VoIPService, the running call. Calls are a device engine that this build
// does not rebuild: a call that VoIPHelper starts is the running one, with its peer and no sound (see README).
package org.telegram.messenger.voip;

public class VoIPService {

    private static VoIPService sharedInstance;

    private final int account;
    private final long callerId;

    private VoIPService(int account, long callerId) {
        this.account = account;
        this.callerId = callerId;
    }

    /** The call to a peer (a user, or a chat's voice chat as -chat id) that the app started. */
    public static void start(int account, long peerId) {
        sharedInstance = new VoIPService(account, peerId);
    }

    public static VoIPService getSharedInstance() {
        return sharedInstance;
    }

    public int getAccount() {
        return account;
    }

    public long getCallerId() {
        return callerId;
    }
}
