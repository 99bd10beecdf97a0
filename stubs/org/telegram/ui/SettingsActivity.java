// Stand-in for the messenger core's SettingsActivity: the settings screen, a page of rows that open the account's and the app's settings, and the ads platform banner (see README).
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.dalsaLix.ui.ads.AdsPlatformBannerPlace;
import com.dalsaLix.ui.ads.AdsPlatformBanners;

import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class SettingsActivity extends BaseFragment {

    public SettingsActivity() {
        super();
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, "Settings", false);
        StandInScreen.Page page = new StandInScreen.Page(context);
        TLRPC.User self = getUserConfig().getCurrentUser();
        if (self != null) {
            StandInScreen.addRow(page.column, UserObject.getUserName(self), v -> {
                Bundle args = new Bundle();
                args.putLong("user_id", self.id);
                args.putBoolean("my_profile", true);
                presentFragment(new ProfileActivity(args));
            });
        }
        StandInScreen.addRow(page.column, "Chat Folders", v -> presentFragment(new FiltersSetupActivity()));
        StandInScreen.addRow(page.column, "Chat Settings", v -> presentFragment(new ThemeActivity(0)));
        StandInScreen.addRow(page.column, "Privacy and Security", v -> presentFragment(new TwoStepVerificationActivity()));
        StandInScreen.addRow(page.column, "Language", v -> presentFragment(new LanguageSelectActivity()));
        StandInScreen.addRow(page.column, "Premium", v -> presentFragment(new PremiumPreviewFragment("settings")));
        // The ads platform banner, where its settings (remote config) enable it.
        if (AdsPlatformBanners.isAvailable()) {
            View banner = AdsPlatformBanners.createCell(context, AdsPlatformBannerPlace.SETTINGS, getResourceProvider());
            banner.setOnClickListener(v -> AdsPlatformBanners.open(this, AdsPlatformBannerPlace.SETTINGS));
            page.column.addView(banner);
        }
        fragmentView = page.root;
        return fragmentView;
    }
}
