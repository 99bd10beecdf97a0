// Stand-in for the messenger core's PremiumPreviewFragment: the premium subscription's page (the fork shop's plans and subscription, where the shop is on, and the features), with the tier and feature entries that the project's premium screen reuses (see README).
package org.telegram.ui;

import android.content.Context;
import android.view.View;

import com.android.billingclient.api.ProductDetails;

import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.dalsaLix.storage.domain.model.safestars.ShopSource;
import com.dalsaLix.utils.helper.SafeStarsRedirectHelper;
import com.dalsaLix.utils.helper.ShopOffersHelper;
import com.dalsaLix.utils.helper.ShopSubscriptionHelper;

import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.Premium.PremiumSheets;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public class PremiumPreviewFragment extends BaseFragment {

    /** The features' names as the server sends them (e.g. in a premium link's source); a feature's type is its index. */
    private static final List<String> FEATURES = Arrays.asList(
            "double_limits", "more_upload", "faster_download", "voice_to_text", "no_ads",
            "infinite_reactions", "premium_stickers", "animated_emoji", "advanced_chat_management",
            "profile_badge", "animated_userpics", "app_icons", "translations", "stories",
            "emoji_status", "wallpapers", "peer_colors", "saved_tags", "last_seen",
            "message_privacy", "business", "effects", "todo");

    private final String source;

    public PremiumPreviewFragment(String source) {
        this.source = source;
    }

    /** The feature type for a server name, or -1. */
    public static int serverStringToFeatureType(String feature) {
        return FEATURES.indexOf(feature);
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, "Premium", true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        // Where the fork's shop sells premium, its plans stand in for the store's, and a plan's tap leaves for the shop.
        if (ShopOffersHelper.isActive()) {
            TextView status = StandInScreen.addRow(page.column, "", null);
            status.setMovementMethod(LinkMovementMethod.getInstance());
            status.setVisibility(View.GONE);
            ShopSubscriptionHelper.loadStatusText(text -> {
                status.setText(text);
                status.setVisibility(text == null ? View.GONE : View.VISIBLE);
            });
            ShopOffersHelper.prefetch();
            PremiumSheets.optionRows(page.column, currentAccount, ShopOffersHelper::getPremiumOptions,
                    option -> "Premium for " + option.months + (option.months == 1 ? " month, " : " months, ") + PremiumSheets.price(option.amount, option.currency),
                    option -> SafeStarsRedirectHelper.tryInterceptPremiumSelf(this, currentAccount, option.months, ShopSource.PREMIUM_SCREEN));
        }
        for (String feature : FEATURES) {
            StandInScreen.addRow(page.column, feature.replace('_', ' '), null);
        }
        fragmentView = page.root;
        return fragmentView;
    }

    /** One feature of the list: its type, icon, title and description. */
    public static class PremiumFeatureData {
        public final int type;
        public final int icon;
        public final CharSequence title;
        public final CharSequence description;
        /** The cell's offset in the list, for gradients that run down the whole list. */
        public int yOffset;

        public PremiumFeatureData(int type, int icon, CharSequence title, CharSequence description) {
            this.type = type;
            this.icon = icon;
            this.title = title;
            this.description = description;
        }
    }

    /** One subscription plan: its option (months, price in micros of the currency) and the store's product. */
    public static class SubscriptionTier {
        public final TLRPC.TL_premiumSubscriptionOption subscriptionOption;
        public boolean isLoadingPlaceholder;
        public int trialDaysCount;
        private long pricePerYearRegular;
        private ProductDetails googlePlayProductDetails;

        public SubscriptionTier(TLRPC.TL_premiumSubscriptionOption subscriptionOption) {
            this.subscriptionOption = subscriptionOption;
        }

        public void setGooglePlayProductDetails(ProductDetails details) {
            googlePlayProductDetails = details;
        }

        public ProductDetails getGooglePlayProductDetails() {
            return googlePlayProductDetails;
        }

        public int getMonths() {
            return subscriptionOption.months;
        }

        public long getPrice() {
            return subscriptionOption.amount;
        }

        public long getPricePerMonth() {
            return getMonths() > 0 ? getPrice() / getMonths() : getPrice();
        }

        public long getPricePerYear() {
            return getMonths() > 0 ? getPrice() * 12 / getMonths() : 0;
        }

        /** The highest yearly price of the plans, which this plan's discount is measured against. */
        public void setPricePerYearRegular(long price) {
            pricePerYearRegular = price;
        }

        /** Percent saved against the regular yearly price. */
        public int getDiscount() {
            if (pricePerYearRegular <= 0 || getPricePerYear() <= 0) {
                return 0;
            }
            return (int) Math.round(100.0 * (pricePerYearRegular - getPricePerYear()) / pricePerYearRegular);
        }

        public String getFormattedPrice() {
            return format(getPrice());
        }

        public String getFormattedPricePerMonth() {
            return format(getPricePerMonth());
        }

        public String getFormattedPricePerYear() {
            return format(getPricePerYear());
        }

        public String getFormattedPricePerYearRegular() {
            return format(pricePerYearRegular);
        }

        /** This plan's length at the regular price. */
        public String getFormattedRegularPrice() {
            return format(pricePerYearRegular * getMonths() / 12);
        }

        private String format(long micros) {
            NumberFormat format = NumberFormat.getCurrencyInstance();
            try {
                if (subscriptionOption.currency != null) {
                    format.setCurrency(Currency.getInstance(subscriptionOption.currency));
                }
            } catch (IllegalArgumentException ignore) {
            }
            return format.format(micros / 1_000_000.0);
        }
    }
}
