// Stand-in for the messenger core's TL_bots: the request that lets a bot write to the user
// (see README).
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLRPC;

public class TL_bots {

    public static class allowSendMessage extends TLMethod<TLRPC.Updates> {
        public TLRPC.InputUser bot;
    }
}
