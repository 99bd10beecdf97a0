// Stand-in for the CAS ads SDK's ConsentFlow: whether the SDK shows its own consent form.
package com.cleversolutions.ads;

public class ConsentFlow {
    private final boolean enabled;

    public ConsentFlow(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public boolean isEnabled() { return enabled; }
}
