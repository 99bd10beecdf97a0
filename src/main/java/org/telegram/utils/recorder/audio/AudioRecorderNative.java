/*
 * Wraps one native Opus recorder handle that writes PCM frames to an output file, optionally
 * starting from a time range of a prefix file. Instance methods check that the handle has not been
 * released; finish and recycle both end the handle's life, and whichever runs first wins through
 * the released flag. The static helpers for cropping and waveforms work on file paths and need no
 * instance.
 */
package org.telegram.utils.recorder.audio;

import androidx.annotation.Nullable;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

final class AudioRecorderNative {

    private final AtomicBoolean released = new AtomicBoolean(false);
    private long nativeHandle;

    private AudioRecorderNative(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    static AudioRecorderNative create(File outputFile, int sampleRate, @Nullable File prefixFile,
                                      long prefixStartMs, long prefixEndMs) {
        long nativeHandle = nCreate(
                outputFile.getAbsolutePath(),
                sampleRate,
                prefixFile == null ? null : prefixFile.getAbsolutePath(),
                prefixStartMs,
                prefixEndMs
        );
        // A zero handle means native creation failed, and that is reported to the caller as null.
        return nativeHandle == 0 ? null : new AudioRecorderNative(nativeHandle);
    }

    /**
     * samples is the number of 16-bit samples in the buffer; the native return value is passed
     * back unchanged.
     */
    int writeFrame(ByteBuffer pcmBuffer, int samples) {
        checkNotReleased();
        return nWriteFrame(nativeHandle, pcmBuffer, samples);
    }

    long flush() {
        checkNotReleased();
        return nFlush(nativeHandle);
    }

    /**
     * Returns false if the recorder was already finished or recycled; once this has run, recycle
     * no longer calls nDestroy.
     */
    boolean finish() {
        if (!released.compareAndSet(false, true)) {
            return false;
        }
        long nativeHandle = this.nativeHandle;
        this.nativeHandle = 0;
        return nativeHandle != 0 && nFinish(nativeHandle);
    }

    /**
     * Frees the handle only if neither finish nor an earlier recycle has already claimed it.
     */
    void recycle() {
        if (released.compareAndSet(false, true)) {
            long nativeHandle = this.nativeHandle;
            this.nativeHandle = 0;
            if (nativeHandle != 0) {
                nDestroy(nativeHandle);
            }
        }
    }

    /**
     * Static helper that works on two file paths with a millisecond range and needs no recorder
     * instance.
     */
    static boolean cropOpusFile(String sourcePath, String destinationPath, long startMs, long endMs) {
        return nCropOpusFile(sourcePath, destinationPath, startMs, endMs);
    }

    static byte[] getWaveform(String filePath) {
        return nGetWaveform(filePath);
    }

    /**
     * Prevents the zeroed handle from being passed to the native write or flush calls.
     */
    private void checkNotReleased() {
        if (released.get()) {
            throw new IllegalStateException("Native audio recorder is already released");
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

    private static native long nCreate(String outputPath, int sampleRate, @Nullable String prefixPath,
                                       long prefixStartMs, long prefixEndMs);

    private static native int nWriteFrame(long nativeHandle, ByteBuffer pcmBuffer, int samples);

    private static native long nFlush(long nativeHandle);

    private static native boolean nFinish(long nativeHandle);

    private static native void nDestroy(long nativeHandle);

    private static native boolean nCropOpusFile(String sourcePath, String destinationPath, long startMs, long endMs);

    private static native byte[] nGetWaveform(String filePath);
}
