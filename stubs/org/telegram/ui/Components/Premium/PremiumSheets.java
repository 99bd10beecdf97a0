// Shared by the premium sheet stand-ins (LimitReachedBottomSheet, DoubledLimitsBottomSheet, PremiumFeatureBottomSheet): a titled sheet with a text and a premium button (see README).
package org.telegram.ui.Components.Premium;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

final class PremiumSheets {

    private PremiumSheets() {
    }

    /** The sheet's body: a title, a text and a premium button. */
    static LinearLayout body(Context context, Theme.ResourcesProvider rp, CharSequence title, CharSequence text, CharSequence button, Runnable onButton) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, rp));
        column.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16, 20, 16, 0));
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, rp));
        column.addView(textView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24, 8, 24, 16));
        if (button != null) {
            PremiumButtonView buttonView = new PremiumButtonView(context, false, rp);
            buttonView.setButton(button.toString(), v -> onButton.run());
            column.addView(buttonView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 16, 0, 16, 16));
        }
        return column;
    }

    /** Opens the fork's premium screen over the fragment, for the given source. */
    static void openPremiumScreen(BaseFragment fragment, String source) {
        if (fragment == null) {
            return;
        }
        try {
            Object screen = Class.forName("com.dalsaLix.ui.premium.subscription.ForkPremiumFragment").getConstructor(String.class).newInstance(source);
            fragment.presentFragment((BaseFragment) screen);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
