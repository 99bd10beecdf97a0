// Stand-in for the CAS ads SDK's InitialConfiguration: the result of building the manager.
package com.cleversolutions.ads;

public class InitialConfiguration {
    private final String error;
    private final String countryCode;
    private final boolean consentRequired;
    private final int consentFlowStatus;
    private MediationManager manager;

    /** The result of building [manager]: [error] is null when it initialized. */
    public InitialConfiguration(String error, MediationManager manager) {
        this(error, null, false, 0);
        this.manager = manager;
    }

    public InitialConfiguration(String error, String countryCode, boolean consentRequired, int consentFlowStatus) {
        this.error = error;
        this.countryCode = countryCode;
        this.consentRequired = consentRequired;
        this.consentFlowStatus = consentFlowStatus;
    }

    public String getError() { return error; }

    public String getCountryCode() { return countryCode; }

    public boolean isConsentRequired() { return consentRequired; }

    public int getConsentFlowStatus() { return consentFlowStatus; }

    public MediationManager getManager() { return manager; }
}
