// Stand-in for the BlueSea (blueseasx) ad SDK's MediationInfo: the mediation that requests the ad,
// sent with each ad request.
package com.blueseasx.sdk;

public class MediationInfo {
    private final String name;
    private final String version;
    private final String adapterVersion;

    public MediationInfo(String name, String version, String adapterVersion) {
        this.name = name;
        this.version = version;
        this.adapterVersion = adapterVersion;
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getAdapterVersion() { return adapterVersion; }
}
