// Stand-in for the messenger core's TL_account: the 2FA password state request and the birthday
// holder (see README).
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;

public class TL_account {

    public static class TL_birthday extends TLObject {
        public int flags;
        public int day;
        public int month;
        public int year;
    }

    public static class Password extends TLObject {
        public int flags;
        public boolean has_password;
        public String hint;
        public long srp_id;
        public byte[] srp_B;
    }

    public static class TL_password extends Password {
    }

    public static class getPassword extends TLMethod<Password> {
    }
}
