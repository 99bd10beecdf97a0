// Stand-in for the Display.io SDK's AdUnitType: the ad formats its placements serve.
package com.calsavex.ads.ads;

public enum AdUnitType {
    BANNER, MEDIUMRECTANGLE, INFEED, INTERSCROLLER, INTERSTITIAL, NATIVE
}
