// Stand-in for the messenger core's TL_keyboard: inline keyboard buttons of a bot message (see README).
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLObject;

public class TL_keyboard {

    public static class InlineButtonType extends TLObject {
        public String url;
        public byte[] data;
    }

    public static class TL_inlineButtonTypeUrl extends InlineButtonType {
    }

    public static class KeyboardButtonProto extends TLObject {
        public String text;
        public InlineButtonType type;

        public String getUrl() {
            return type instanceof TL_inlineButtonTypeUrl ? type.url : null;
        }
    }

    public static class TL_keyboardInlineButton extends KeyboardButtonProto {
    }
}
