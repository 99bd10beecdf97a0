// Stand-in for the CAS ads SDK's AdStatusHandler: the network and revenue of a shown ad.
package com.cleversolutions.ads;

public interface AdStatusHandler {
    String getNetwork();

    double getCpm();

    int getPriceAccuracy();
}
