// Stand-in for the messenger core's StarsIntroActivity: the stars page with its top-up options; where the fork's shop sells stars, its packs stand in for the store's and a pack's tap leaves for the shop (see README).
package org.telegram.ui.Stars;

import android.content.Context;
import android.view.View;

import com.dalsaLix.storage.domain.model.safestars.ShopSource;
import com.dalsaLix.utils.helper.SafeStarsRedirectHelper;
import com.dalsaLix.utils.helper.ShopOffersHelper;

import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.Premium.PremiumSheets;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class StarsIntroActivity extends BaseFragment {

    @Override
    public View createView(Context context) {
        actionBar.setTitle("Telegram Stars");
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        ScrollView scroll = new ScrollView(context);
        LinearLayout column = PremiumSheets.body(context, getResourceProvider(), "Telegram Stars", "Buy Stars to unlock content and services.", null, null);
        // If the shop is not active, this stub lists no top-up options at all, while the messenger
        // core's page offers the store's stars packs.
        if (ShopOffersHelper.isActive()) {
            ShopOffersHelper.prefetch();
            PremiumSheets.optionRows(column, currentAccount, ShopOffersHelper::getStarsTopupOptions,
                    option -> option.stars + " Stars, " + PremiumSheets.price(option.amount, option.currency),
                    option -> SafeStarsRedirectHelper.tryInterceptStarsTopup(currentAccount, option.stars, ShopSource.STARS_SCREEN));
        }
        scroll.addView(column, new ScrollView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        root.addView(scroll, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        fragmentView = root;
        return fragmentView;
    }
}
