// Stand-in for the CAS ads SDK's AdError: why an ad failed to load or show, by code.
package com.cleversolutions.ads;

public class AdError {
    public static final AdError NO_CONNECTION = new AdError(2, "No internet connection");
    public static final AdError NO_FILL = new AdError(3, "No fill");
    public static final AdError CONFIGURATION_ERROR = new AdError(10, "Invalid configuration");
    public static final AdError NOT_READY = new AdError(1, "Ad not ready");
    public static final AdError EXPIRED = new AdError(6, "Ad expired");
    public static final AdError NOT_INITIALIZED = new AdError(7, "Manager not initialized");
    public static final AdError TIMEOUT = new AdError(4, "Timeout");
    public static final AdError APP_NOT_FOREGROUND = new AdError(13, "App not foreground");

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message != null ? message : "Error " + code;
    }

    public AdError(int code) {
        this(code, null);
    }

    public AdError(String message) {
        this(0, message);
    }

    public int getCode() { return code; }

    public String getMessage() { return message; }

    @Override
    public String toString() { return message + " (" + code + ")"; }
}
