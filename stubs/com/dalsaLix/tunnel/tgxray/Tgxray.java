// Stand-in for the app's optional native Xray library (Tgxray), which is not here. start reads the
// local port and the node from the config it is given and serves that port as the native VLESS
// engine's stand-in does (ConnectionsManager.startVlessLoopback); it reports running until stop.
package com.dalsaLix.tunnel.tgxray;

public final class Tgxray {
    private static java.net.ServerSocket listener;

    private Tgxray() {
    }

    public static synchronized void start(String json) throws Exception {
        stop();
        org.json.JSONObject config = new org.json.JSONObject(json);
        listener = org.telegram.tgnet.ConnectionsManager.startVlessLoopback(config.getInt("localPort"), config.getString("host"), config.getInt("port"));
    }

    public static synchronized void stop() {
        if (listener != null) {
            try {
                listener.close();
            } catch (java.io.IOException ignored) {
            }
            listener = null;
        }
    }

    public static synchronized boolean isRunning() {
        return listener != null;
    }

    public static String version() {
        return "stand-in";
    }
}
