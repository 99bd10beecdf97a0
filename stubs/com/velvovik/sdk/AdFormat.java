// Stand-in for the CAS mediation SDK's AdFormat.
package com.velvovik.sdk;

public enum AdFormat {
    BANNER(0), INTERSTITIAL(1), REWARDED(2), APP_OPEN(3), NATIVE(4);

    private final int value;

    AdFormat(int value) { this.value = value; }

    public int getValue() { return value; }

    public String getLabel() { return name().toLowerCase(java.util.Locale.ROOT); }
}
