// Stand-in for the Display.io SDK's DIOError: why an init, a load or a show failed.
package com.calsavex.ads.exceptions;

public class DIOError extends Exception {
    /** The reasons the SDK reports. */
    public enum ErrorType {
        NOT_INITIALIZED, NO_FILL, NO_CONNECTION, SHOW_FAILED, INTERNAL
    }

    private final ErrorType errorType;

    public DIOError(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
