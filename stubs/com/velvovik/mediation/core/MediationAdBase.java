// Stand-in for the CAS mediation SDK's MediationAdBase: the state that every network ad keeps
// (price, creative, expiry) and the listener of its shown ad.
package com.velvovik.mediation.core;

import com.velvovik.mediation.api.MediationAdListener;

public abstract class MediationAdBase implements MediationAd {
    private String unitId = "";
    private String creativeId;
    private double costPerMille;
    private int revenuePrecision;
    private int source = -1;
    private String sourceName = "";
    private MediationParameters extras;
    private boolean expired;
    private boolean destroyed;
    private MediationAdListener listener;

    @Override public String getUnitId() { return unitId; }

    public void setUnitId(String value) { unitId = value; }

    @Override public String getCreativeId() { return creativeId; }

    public void setCreativeId(String value) { creativeId = value; }

    @Override public double getCostPerMille() { return costPerMille; }

    @Override public void setCostPerMille(double value) { costPerMille = value; }

    @Override public int getRevenuePrecision() { return revenuePrecision; }

    @Override public void setRevenuePrecision(int value) { revenuePrecision = value; }

    @Override public int getSource() { return source; }

    public void setSource(int value) { source = value; }

    @Override public String getSourceName() { return sourceName; }

    public void setSourceName(String value) { sourceName = value; }

    @Override public MediationParameters getExtras() { return extras; }

    public void setExtras(MediationParameters value) { extras = value; }

    /** Expired once marked so or destroyed. */
    @Override public boolean isExpired() { return expired || destroyed; }

    public void setAdExpired() { expired = true; }

    /** The listener of the shown ad, set when it shows. */
    public MediationAdListener getListener() { return listener; }

    public void setListener(MediationAdListener value) { listener = value; }

    @Override public void destroy() {
        destroyed = true;
        listener = null;
    }
}
