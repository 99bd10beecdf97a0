// Stand-in for the CAS mediation SDK's MediationAd: a loaded network ad. Java, because the first
// commit reads isExpired and costPerMille as properties and overrides isExpired() as a function.
package com.velvovik.mediation.core;

public interface MediationAd extends MediationAdLoader {
    String getUnitId();

    String getCreativeId();

    double getCostPerMille();

    void setCostPerMille(double value);

    /** 0 unknown, 1 precise, 2 floor, 3 estimated. */
    int getRevenuePrecision();

    void setRevenuePrecision(int value);

    /** The network's id, resolved by MediationManager2. */
    int getSource();

    String getSourceName();

    MediationParameters getExtras();

    boolean isExpired();

    void destroy();
}
