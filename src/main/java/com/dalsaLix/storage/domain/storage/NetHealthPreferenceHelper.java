/*
 * Declares getter and setter pairs for network health counters, which Kotlin callers use as
 * properties. They cover ad provider states keyed by string and backend success time, failure
 * streak, latency and host. They also cover the blocked episode's start, end, error kind and
 * connectivity, report and probe times and fingerprints, and the last Google reachability and
 * remote config source.
 */
package com.dalsaLix.storage.domain.storage;

import com.dalsaLix.storage.domain.model.nethealth.NetHealthAdsProviderState;
import java.util.Map;

/**
 * Network health counters, kept in shared preferences. Declared in Java so that its getters also read as properties.
 */
public interface NetHealthPreferenceHelper extends BasePreferenceHelper {
    /**
     * Read and written as a whole map; no setter for a single provider is declared.
     */
    Map<String, NetHealthAdsProviderState> getAdsProviderStates();

    void setAdsProviderStates(Map<String, NetHealthAdsProviderState> value);

    long getLastSuccessTime();

    void setLastSuccessTime(long value);

    String getBlockedConnectivity();

    void setBlockedConnectivity(String value);

    int getFailureStreak();

    void setFailureStreak(int value);

    long getLastFailureStreakTime();

    void setLastFailureStreakTime(long value);

    int getLastBackendLatencyMs();

    void setLastBackendLatencyMs(int value);

    String getLastBackendHost();

    void setLastBackendHost(String value);

    long getBlockedSinceTime();

    void setBlockedSinceTime(long value);

    String getBlockedErrorKind();

    void setBlockedErrorKind(String value);

    long getBlockedEndTime();

    void setBlockedEndTime(long value);

    int getLastBlockedDays();

    void setLastBlockedDays(int value);

    long getLastHttpReportTime();

    void setLastHttpReportTime(long value);

    long getLastProbeTime();

    void setLastProbeTime(long value);

    long getLastGaProbeTime();

    void setLastGaProbeTime(long value);

    String getLastHttpFingerprint();

    void setLastHttpFingerprint(String value);

    String getLastProbeFingerprint();

    void setLastProbeFingerprint(String value);

    String getLastGaReach();

    void setLastGaReach(String value);

    String getLastRcSource();

    void setLastRcSource(String value);

    /**
     * Declared with a get prefix, so Kotlin exposes it as hasPendingCollection.
     */
    boolean getHasPendingCollection();

    void setHasPendingCollection(boolean value);

    int getCanaryBucket();

    void setCanaryBucket(int value);
}
