// Stand-in for the messenger core's VoIPService, the running call. Calls are a device engine that this build
// does not rebuild, so no call is ever running (see README).
package org.telegram.messenger.voip;

public class VoIPService {

    private static VoIPService sharedInstance;

    private final int account;
    private final long callerId;

    private VoIPService(int account, long callerId) {
        this.account = account;
        this.callerId = callerId;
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
