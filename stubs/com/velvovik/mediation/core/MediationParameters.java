// Stand-in for the CAS mediation SDK's MediationParameters: the key/value settings of an ad unit.
// Java, because the first commit reads isCoreUnit() as a property.
package com.velvovik.mediation.core;

import java.util.Set;

public interface MediationParameters {
    String getStrParameter(String key);

    int getIntParameter(String key, int defValue);

    Object getParameter(String key);

    void setParameter(String key, Object value);

    Set<String> getParameterKeys();

    boolean isCoreUnit();

    String getUnitLabel();
}
