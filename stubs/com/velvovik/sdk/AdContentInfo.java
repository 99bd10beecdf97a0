// Stand-in for the CAS mediation SDK's AdContentInfo: what a delivered ad reports about itself.
package com.velvovik.sdk;

public interface AdContentInfo {
    AdFormat getFormat();

    String getSourceName();

    String getSourceUnitId();

    /** Revenue of this impression, in USD. */
    double getRevenue();

    /** 0 unknown, 1 precise, 2 floor, 3 estimated. */
    int getRevenuePrecision();

    double getRevenueTotal();

    String getCreativeId();

    String getPlacement();

    int getImpressionDepth();
}
