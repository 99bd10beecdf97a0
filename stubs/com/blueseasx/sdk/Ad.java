// Stand-in for the BlueSea (blueseasx) ad SDK's Ad: a loaded ad, its price and its auction notices.
package com.blueseasx.sdk;

public interface Ad {
    /** The price this ad was won at, in CPM; 0 when it was not auctioned. */
    double getPrice();

    boolean isExpired();

    /** Tells the SDK that this ad won the mediation's auction against [network] at [price]. */
    void notifyAdWin(String network, double price);

    /** Tells the SDK that this ad lost to [network] at [price], for [reason]. */
    void notifyAdLoss(String network, double price, int reason);

    void destroy();
}
