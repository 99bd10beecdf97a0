// Stand-in for the messenger core's TL_stars: stars balance, top-up and gift options, star gifts
// and their attributes (see README).
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

/**
 * Plain data holders for the stars balance, top-up and gift options, and star gifts with their
 * attributes. Unlike the messenger's TL classes, none of them reads or writes the wire format.
 */
public class TL_stars {

    public static class StarsStatus extends TLObject {
        public int flags;
        public long balance;
        public ArrayList<TLRPC.Chat> chats = new ArrayList<>();
        public ArrayList<TLRPC.User> users = new ArrayList<>();
    }

    public static class TL_payments_starsStatus extends StarsStatus {
    }

    public static class TL_payments_getStarsStatus extends TLMethod<StarsStatus> {
        public boolean ton;
        public TLRPC.InputPeer peer;
    }

    public static class TL_starsTopupOption extends TLObject {
        public int flags;
        public boolean extended;
        public long stars;
        public String store_product;
        public String currency;
        public long amount;
        /** Offered by the app's own shop rather than the store. */
        public boolean isShopOffer;
    }

    public static class TL_starsGiftOption extends TLObject {
        public int flags;
        public boolean extended;
        public long stars;
        public String store_product;
        public String currency;
        public long amount;
        /** Offered by the app's own shop rather than the store. */
        public boolean isShopOffer;
    }

    public static class StarGiftAttribute extends TLObject {
        public String name;
    }

    public static class starGiftAttributeModel extends StarGiftAttribute {
        public TLRPC.Document document;
    }

    public static class starGiftAttributePattern extends StarGiftAttribute {
        public TLRPC.Document document;
    }

    public static class starGiftAttributeBackdrop extends StarGiftAttribute {
        public int center_color;
        public int edge_color;
        public int pattern_color;
        public int text_color;
    }

    public static class StarGift extends TLObject {
        public long id;
        public String title;
        public String slug;
        public int num;
        public long stars;
        public TLRPC.Document sticker;
        public ArrayList<StarGiftAttribute> attributes = new ArrayList<>();

        public TLRPC.Document getDocument() {
            if (sticker != null) {
                return sticker;
            }
            for (StarGiftAttribute attribute : attributes) {
                if (attribute instanceof starGiftAttributeModel) {
                    return ((starGiftAttributeModel) attribute).document;
                }
            }
            return null;
        }
    }

    public static class SavedStarGift extends TLObject {
        public int flags;
        public TLRPC.Peer from_id;
        public int date;
        public StarGift gift;
        public boolean unsaved;
    }
}
