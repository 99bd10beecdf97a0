// Stand-in for the BlueSea (blueseasx) ad SDK's AdError: an SDK error code and its message.
package com.blueseasx.sdk;

public class AdError {
    /** The SDK has not been initialized. */
    public static final int NOT_INITIALIZED = 20001;
    /** The ad was shown already, destroyed or expired. */
    public static final int AD_NOT_READY = 20035;

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }

    public String getMessage() { return message; }
}
