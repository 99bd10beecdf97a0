// Stand-in for the Maticoo ad SDK's InitConfiguration: the app key, logging and the extra values
// that the SDK sends with each ad request.
package com.maticoo.sdk;

import java.util.Map;

public class InitConfiguration {
    private final String appKey;
    private final boolean logEnable;
    private final Map<String, Object> localExtra;

    private InitConfiguration(Builder builder) {
        appKey = builder.appKey;
        logEnable = builder.logEnable;
        localExtra = builder.localExtra;
    }

    public String getAppKey() { return appKey; }

    public boolean isLogEnable() { return logEnable; }

    public Map<String, Object> getLocalExtra() { return localExtra; }

    public static class Builder {
        private String appKey;
        private boolean logEnable;
        private Map<String, Object> localExtra;

        public Builder appKey(String value) {
            appKey = value;
            return this;
        }

        public Builder logEnable(boolean value) {
            logEnable = value;
            return this;
        }

        public Builder localExtra(Map<String, Object> value) {
            localExtra = value;
            return this;
        }

        public InitConfiguration build() {
            return new InitConfiguration(this);
        }
    }
}
