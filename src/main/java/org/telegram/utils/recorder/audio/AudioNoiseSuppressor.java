/*
 * Holds a single native noise-suppressor instance by handle. create returns null when the native
 * side returns 0; process hands a buffer and a sample count to the native code; recycle frees the
 * handle, with finalize as a fallback.
 */
package org.telegram.utils.recorder.audio;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

final class AudioNoiseSuppressor {

    private final AtomicBoolean released = new AtomicBoolean(false);
    private long nativeHandle;

    private AudioNoiseSuppressor(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    static AudioNoiseSuppressor create() {
        long nativeHandle = nCreate();
        return nativeHandle == 0 ? null : new AudioNoiseSuppressor(nativeHandle);
    }

    boolean process(ByteBuffer frame, int samples) {
        // Throws rather than passing a zeroed handle to the native code.
        if (released.get()) {
            throw new IllegalStateException("Native noise suppressor is already released");
        }
        return nProcess(nativeHandle, frame, samples);
    }

    void recycle() {
        // compareAndSet lets only the first call free the handle, so later calls and the finalizer
        // do nothing.
        if (released.compareAndSet(false, true)) {
            long nativeHandle = this.nativeHandle;
            this.nativeHandle = 0;
            if (nativeHandle != 0) {
                nDestroy(nativeHandle);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            recycle();
        } finally {
            super.finalize();
        }
    }

    private static native long nCreate();

    private static native boolean nProcess(long nativeHandle, ByteBuffer frame, int samples);

    private static native void nDestroy(long nativeHandle);
}
