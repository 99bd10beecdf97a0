// Stand-in for the messenger core's TL_toncenter: a TON API call relayed by the messenger server,
// answered with a JSON body (see README).
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public class TL_toncenter {

    public static class apiResponse extends TLObject {
        public TLRPC.TL_dataJSON response;
    }

    public static class performApiRequest extends TLMethod<apiResponse> {
        public String endpoint;
        public String query;
    }
}
