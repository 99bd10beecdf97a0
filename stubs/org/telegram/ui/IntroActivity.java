// Stand-in for the messenger core's IntroActivity: the intro that a signed-out start shows (see README). One page at a
// time of the app's IntroSlide pages (picture, title, message): the bundled picture until the backend's localized one
// loads. Next pages on; Start Messaging offers the intro's demo premium once where the remote config keeps the intro ad
// on (ForkPremiumFragment's demo flow, which goes on to the sign-in screen), else opens the sign-in screen.
package org.telegram.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsaLix.fork.enums.IntroSlide;
import com.dalsaLix.manager.ads.reward.PremiumDemoRewardHelper;
import com.dalsaLix.ui.premium.subscription.ForkPremiumFragment;
import com.dalsaLix.utils.helper.ForkPremiumHelper;
import com.dalsaLix.utils.helper.GlideHelper;

import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

import kotlin.Unit;

public class IntroActivity extends BaseFragment {

    private int page;
    private ImageView imageView;
    private TextView titleView;
    private TextView messageView;
    private TextView nextView;

    @Override
    public ActionBar createActionBar(Context context) {
        return null;
    }

    @Override
    public View createView(Context context) {
        StandInScreen.Page root = new StandInScreen.Page(context);
        imageView = new ImageView(context);
        root.column.addView(imageView, LayoutHelper.createLinear(200, 200, Gravity.CENTER_HORIZONTAL, 0, 24, 0, 12));
        titleView = StandInScreen.addRow(root.column, "", null);
        titleView.setGravity(Gravity.CENTER);
        messageView = StandInScreen.addRow(root.column, "", null);
        messageView.setGravity(Gravity.CENTER);
        nextView = StandInScreen.addRow(root.column, "Next", v -> showPage(page + 1));
        StandInScreen.addRow(root.column, "Start Messaging", v -> startMessaging());
        fragmentView = root.root;
        showPage(0);
        return fragmentView;
    }

    private void showPage(int index) {
        IntroSlide slide = IntroSlide.forPage(index);
        if (slide == null) {
            return;
        }
        page = index;
        boolean dark = Theme.isCurrentThemeDark();
        titleView.setText(LocaleController.getString(slide.getTitleResId()));
        messageView.setText(LocaleController.getString(slide.getMessageResId()));
        imageView.setImageResource(slide.resolveBundledImage(dark));
        GlideHelper.loadImageAsBitmap(getContext(), slide.resolveLocalizedImageUrl(LocaleController.getLocaleStringIso639(), dark), bitmap -> {
            if (page == index) {
                imageView.setImageBitmap(bitmap);
            }
            return Unit.INSTANCE;
        });
        nextView.setVisibility(IntroSlide.forPage(index + 1) == null ? View.GONE : View.VISIBLE);
    }

    private void startMessaging() {
        if (ForkPremiumHelper.isIntroAdEnabled() && !ForkPremiumHelper.isIntroDemoShown() && !PremiumDemoRewardHelper.isDemoOfferConsumed()) {
            presentFragment(new ForkPremiumFragment("intro", null, true), true);
        } else {
            presentFragment(new LoginActivity(), true);
        }
    }
}
