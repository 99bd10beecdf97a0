// Stand-in for the messenger core's BillingController. The store's billing is not rebuilt: only price
// formatting, which the app calls, is here (see README).
package org.telegram.messenger;

import java.text.NumberFormat;
import java.util.Currency;

public class BillingController {

    private static BillingController instance;

    public static BillingController getInstance() {
        if (instance == null) {
            instance = new BillingController();
        }
        return instance;
    }

    // amount is in micros (millionths) when inMicros, else in the currency's smallest unit.
    public String formatCurrency(long amount, String currency, boolean inMicros) {
        try {
            Currency cur = Currency.getInstance(currency);
            NumberFormat format = NumberFormat.getCurrencyInstance(LocaleController.getInstance().currentLocale);
            format.setCurrency(cur);
            double value = inMicros ? amount / 1_000_000.0 : amount / Math.pow(10, Math.max(0, cur.getDefaultFractionDigits()));
            return format.format(value);
        } catch (IllegalArgumentException e) {
            FileLog.e(e);
            return amount + " " + currency;
        }
    }
}
