package org.telegram.ui.Wallet;

/**
 * Stand-in for the wallet import screen: only its address formatting is called here.
 */
public class WalletImportFragment {

    /** The address split into two equal lines. */
    public static CharSequence formatAddressTwoLines(String address) {
        if (address == null || address.length() < 2) return address;
        final int half = (address.length() + 1) / 2;
        return address.substring(0, half) + "\n" + address.substring(half);
    }
}
