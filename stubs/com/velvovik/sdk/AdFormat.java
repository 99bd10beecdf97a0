// Stand-in for the CAS mediation SDK's AdFormat.
package com.velvovik.sdk;

public enum AdFormat {
    BANNER(0), INTERSTITIAL(1), REWARDED(2), APP_OPEN(3), NATIVE(4);

    private final int value;

    AdFormat(int value) { this.value = value; }

    public int getValue() { return value; }

    public String getLabel() { return name().toLowerCase(java.util.Locale.ROOT); }

    /** Banner formats show in a view of the app's layout. */
    public boolean isAdView() { return this == BANNER; }

    /** Fullscreen formats show over the app. */
    public boolean isScreenAd() { return this == INTERSTITIAL || this == REWARDED || this == APP_OPEN; }

    /** This format's flag in a set of formats. */
    public int getBit() { return 1 << value; }
}
