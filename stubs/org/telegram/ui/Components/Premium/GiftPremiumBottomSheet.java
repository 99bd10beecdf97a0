// Stand-in for the messenger core's GiftPremiumBottomSheet: a sheet offering to gift premium to a user, and its GiftTier, one gift option with its store product (see README).
package org.telegram.ui.Components.Premium;

import com.android.billingclient.api.ProductDetails;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;

public class GiftPremiumBottomSheet extends BottomSheet {

    public final TLRPC.User user;

    /** Offers to gift premium to the user; its button opens the premium screen for a gift. */
    public GiftPremiumBottomSheet(BaseFragment fragment, TLRPC.User user) {
        super(fragment.getParentActivity(), false, fragment.getResourceProvider());
        this.user = user;
        String name = user == null ? "" : (user.first_name + (user.last_name != null ? " " + user.last_name : "")).trim();
        setCustomView(PremiumSheets.body(getContext(), fragment.getResourceProvider(), "Gift Premium",
                "Give " + name + " Premium.", "Gift Premium", () -> {
                    dismiss();
                    PremiumSheets.openPremiumScreen(fragment, "gift");
                }));
    }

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
