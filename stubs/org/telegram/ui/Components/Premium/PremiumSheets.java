// Shared by the premium sheet stand-ins (LimitReachedBottomSheet, DoubledLimitsBottomSheet, PremiumFeatureBottomSheet, GiftPremiumBottomSheet) and the premium and stars screens: a titled sheet with a text and a premium button, and the rows of the shop's options (see README).
package org.telegram.ui.Components.Premium;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.NotificationCenter;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class PremiumSheets {

    private PremiumSheets() {
    }

    /** The sheet's body: a title, a text and a premium button. */
    public static LinearLayout body(Context context, Theme.ResourcesProvider rp, CharSequence title, CharSequence text, CharSequence button, Runnable onButton) {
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

    /** A price in minor units of its currency, as the options carry it (e.g. 499 USD: "$4.99"). */
    public static String price(long amount, String currency) {
        return ("USD".equals(currency) ? "$" : currency + " ") + String.format(Locale.US, "%.2f", amount / 100.0);
    }

    /**
     * Rows of purchase options in a column of their own, added to the column: one row each, its tap
     * starting the option's purchase. They fill again when the options load (the core's promo and
     * star option notifications), while the rows are on screen.
     */
    public static <T> LinearLayout optionRows(LinearLayout column, int account, Supplier<List<T>> options, Function<T, CharSequence> title, Consumer<T> onTap) {
        LinearLayout rows = new LinearLayout(column.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        Runnable fill = () -> {
            rows.removeAllViews();
            for (T option : options.get()) {
                TextView row = new TextView(rows.getContext());
                row.setText(title.apply(option));
                row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                row.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
                row.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                row.setMinHeight(AndroidUtilities.dp(50));
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(AndroidUtilities.dp(21), 0, AndroidUtilities.dp(21), 0);
                row.setOnClickListener(v -> onTap.accept(option));
                rows.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            }
        };
        NotificationCenter.NotificationCenterDelegate loaded = (id, acc, args) -> fill.run();
        int[] events = {NotificationCenter.premiumPromoUpdated, NotificationCenter.starOptionsLoaded};
        rows.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                for (int event : events) {
                    NotificationCenter.getInstance(account).addObserver(loaded, event);
                }
                fill.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                for (int event : events) {
                    NotificationCenter.getInstance(account).removeObserver(loaded, event);
                }
            }
        });
        column.addView(rows, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        return rows;
    }
}
