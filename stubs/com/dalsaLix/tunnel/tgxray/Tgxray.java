// Stand-in for the app's optional native Xray library (Tgxray), which is not here.
// It keeps no engine: start records the config it was given and reports running until stop.
package com.dalsaLix.tunnel.tgxray;

public final class Tgxray {
    private static String config;

    private Tgxray() {
    }

    public static synchronized void start(String json) {
        config = json;
    }

    public static synchronized void stop() {
        config = null;
    }

    public static synchronized boolean isRunning() {
        return config != null;
    }

    public static String version() {
        return "stand-in";
    }
}
