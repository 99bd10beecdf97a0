// Stand-in for the messenger core's RequestDelegate: the callback of ConnectionsManager.sendRequest.
package org.telegram.tgnet;

public interface RequestDelegate {
    void run(TLObject response, TLRPC.TL_error error);
}
