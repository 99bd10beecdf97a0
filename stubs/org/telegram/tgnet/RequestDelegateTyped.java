// Stand-in for the messenger core's typed request callback used by ConnectionsManager.sendRequestTyped.
package org.telegram.tgnet;

public interface RequestDelegateTyped<T extends TLObject> {
    void run(T response, TLRPC.TL_error error);
}
