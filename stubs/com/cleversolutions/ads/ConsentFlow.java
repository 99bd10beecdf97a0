// Stand-in for the CAS ads SDK's ConsentFlow: whether the SDK shows its own consent form.
package com.cleversolutions.ads;

import android.content.Context;

public class ConsentFlow {
    private final boolean enabled;
    private OnDismissListener dismissListener;
    private Context uiContext;
    private String privacyPolicyUrl;
    private int debugGeography;
    private boolean forceTesting;

    public ConsentFlow(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public boolean isEnabled() { return enabled; }

    public OnDismissListener getDismissListener() { return dismissListener; }

    public ConsentFlow withDismissListener(OnDismissListener listener) { dismissListener = listener; return this; }

    public Context getUiContext() { return uiContext; }

    public void setUiContext(Context context) { uiContext = context; }

    public String getPrivacyPolicyUrl() { return privacyPolicyUrl; }

    public void setPrivacyPolicyUrl(String url) { privacyPolicyUrl = url; }

    /** 0 unset, 1 EEA, 2 not EEA. */
    public int getDebugGeography() { return debugGeography; }

    public void setDebugGeography(int geography) { debugGeography = geography; }

    public boolean getForceTesting() { return forceTesting; }

    public void setForceTesting(boolean force) { forceTesting = force; }

    public interface OnDismissListener {
        void onConsentFlowDismissed(int status);
    }
}
