// Stand-in for the Maticoo ad SDK's ComponentError: an SDK error code and its message.
package com.zmaticoo.sdk.flow.model;

public class ComponentError {
    public static final int INVALID_APP_KEY = 101;
    public static final int NOT_INITIALIZED = 102;
    public static final int INVALID_PLACEMENT = 103;
    public static final int NO_FILL = 201;
    public static final int NOT_READY = 301;

    private final int code;
    private final String message;

    public ComponentError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }

    public String getMessage() { return message; }

    @Override
    public String toString() { return message + " (" + code + ")"; }
}
