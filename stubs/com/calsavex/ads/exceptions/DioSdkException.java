// Stand-in for the Display.io SDK's DioSdkException: a call the SDK refuses (not initialized, an
// unknown placement).
package com.calsavex.ads.exceptions;

public class DioSdkException extends Exception {
    public DioSdkException(String message) {
        super(message);
    }
}
