// Stand-in helper for the CAS mediation SDK: the content info of a placeholder ad.
package com.velvovik.sdk;

import java.util.concurrent.atomic.AtomicInteger;

public class PlaceholderContentInfo implements AdContentInfo {
    /** The stand-in's own network name. */
    public static final String SOURCE_NAME = "Placeholder";
    private static final AtomicInteger impressions = new AtomicInteger();
    private static volatile double totalRevenue;

    private final AdFormat format;
    private final String placement;
    private final String creativeId;
    private int impressionDepth;

    public PlaceholderContentInfo(AdFormat format, String placement) {
        this.format = format;
        this.placement = placement != null ? placement : "";
        this.creativeId = "placeholder-" + format.getLabel() + "-" + System.identityHashCode(this);
    }

    /** Counts one impression: the session depth and total revenue grow by it. */
    public void onImpression() {
        impressionDepth = impressions.incrementAndGet();
        totalRevenue += getRevenue();
    }

    @Override public AdFormat getFormat() { return format; }

    @Override public String getSourceName() { return SOURCE_NAME; }

    @Override public String getSourceUnitId() { return format.getLabel(); }

    @Override public double getRevenue() { return 0.0; }

    @Override public int getRevenuePrecision() { return 0; }

    @Override public double getRevenueTotal() { return totalRevenue; }

    @Override public String getCreativeId() { return creativeId; }

    @Override public String getPlacement() { return placement; }

    @Override public int getImpressionDepth() { return impressionDepth; }
}
