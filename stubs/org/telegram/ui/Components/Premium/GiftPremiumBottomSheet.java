// Stand-in for the messenger core's GiftPremiumBottomSheet: a sheet offering to gift premium (and, from the fork's shop, stars) to a user, and its GiftTier, one gift option with its store product (see README).
package org.telegram.ui.Components.Premium;

import com.android.billingclient.api.ProductDetails;

import android.widget.LinearLayout;

import com.dalsaLix.utils.helper.SafeStarsRedirectHelper;
import com.dalsaLix.utils.helper.ShopOffersHelper;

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
        // Where the fork's shop sells gifts, its premium and stars options stand in for the store's, and an option's tap leaves for the shop.
        boolean shop = ShopOffersHelper.isActive();
        LinearLayout body = PremiumSheets.body(getContext(), fragment.getResourceProvider(), "Gift Premium",
                "Give " + name + " Premium.", shop ? null : "Gift Premium", () -> {
                    dismiss();
                    PremiumSheets.openPremiumScreen(fragment, "gift");
                });
        if (shop && user != null) {
            int account = fragment.getCurrentAccount();
            ShopOffersHelper.prefetch();
            PremiumSheets.optionRows(body, account, ShopOffersHelper::getPremiumGiftCodeOptions,
                    option -> "Premium for " + option.months + (option.months == 1 ? " month, " : " months, ") + PremiumSheets.price(option.amount, option.currency),
                    option -> SafeStarsRedirectHelper.tryInterceptPremiumGift(fragment, account, user.id, option.months));
            PremiumSheets.optionRows(body, account, ShopOffersHelper::getStarsGiftOptions,
                    option -> option.stars + " Stars, " + PremiumSheets.price(option.amount, option.currency),
                    option -> SafeStarsRedirectHelper.tryInterceptStarsGift(account, user.id, option.stars));
        }
        setCustomView(body);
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
