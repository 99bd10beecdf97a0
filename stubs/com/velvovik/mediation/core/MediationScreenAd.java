// Stand-in for the CAS mediation SDK's MediationScreenAd: a fullscreen ad that shows itself and
// reports to its listener. Java, because the first commit sets its listener as a property that
// MediationAdBase's accessors implement.
package com.velvovik.mediation.core;

import com.velvovik.mediation.api.MediationAdListener;

public interface MediationScreenAd extends MediationAd {
    void showScreen(MediationAdListener listener);

    MediationAdListener getListener();

    void setListener(MediationAdListener listener);
}
