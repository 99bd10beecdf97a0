// Stand-in for the messenger core's GiftPremiumBottomSheet: here its GiftTier, one premium gift option with its store product (see README).
package org.telegram.ui.Components.Premium;

import com.android.billingclient.api.ProductDetails;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public class GiftPremiumBottomSheet {

    public static class GiftTier {
        public final TLRPC.TL_premiumGiftOption giftOption;
        public final TLObject giftCodeOption;
        public ProductDetails googlePlayProductDetails;

        public GiftTier(TLRPC.TL_premiumGiftOption giftOption, TLObject giftCodeOption) {
            this.giftOption = giftOption;
            this.giftCodeOption = giftCodeOption;
        }

        public int getMonths() {
            return giftOption != null ? giftOption.months : 0;
        }
    }
}
