/*
 * Records 48 kHz mono 16-bit PCM from the microphone and encodes it through a native Opus
 * recorder, with optional RNNoise processing in between. The work is split over two handler
 * threads: the capture thread reads chunks from AudioRecord in a self-reposting loop and posts
 * each one to the encoder thread. The encoder thread regroups the chunks into fixed 960-sample
 * frames, encodes them and flushes output now and then. Chunk buffers come from a shared pool and
 * go back to it after encoding. stop() raises a flag and queues stopCapture, which releases the
 * recorder and posts finishEncoding; that step encodes the partial tail frame, finalizes the file
 * and reports either onStopped or onError.
 */
package org.telegram.utils.recorder.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

final class AudioCapture {

    /**
     * onStarted and onProgress are called on the capture thread, the other three on the encoder
     * thread.
     */
    interface Callback {
        void onStarted();

        /**
         * currentLevel is the root mean square of the raw 16-bit sample values in the chunk just
         * read.
         */
        void onProgress(long capturedSamples, double currentLevel);

        /**
         * On start this is reported only when the initial flush is positive; after that, any
         * non-negative flush result is reported.
         */
        void onOutputCommitted(long outputBytes);

        void onStopped(long capturedSamples, long outputBytes);

        void onError(Exception exception);
    }

    private static final int SAMPLE_RATE = 48000;
    /**
     * 960 samples at 48000 Hz is 20 ms per frame, and at two bytes per sample FRAME_BYTES is 1920.
     */
    private static final int FRAME_SAMPLES = 960;
    private static final int FRAME_BYTES = FRAME_SAMPLES * 2;
    private static final long PROGRESS_INTERVAL_MS = 32L;
    private static final long FLUSH_INTERVAL_MS = 100L;

    /**
     * The capture thread polls this pool and the encoder thread offers back to it, so it must be a
     * concurrent queue.
     */
    private final ConcurrentLinkedQueue<ByteBuffer> chunkPool = new ConcurrentLinkedQueue<>();
    /**
     * Counts chunks that have been posted to the encoder but not yet picked up; used only for the
     * queue-depth diagnostic.
     */
    private final AtomicInteger queuedChunks = new AtomicInteger();
    /**
     * Collects bytes across chunk boundaries until a whole frame is ready; touched only on the
     * encoder thread.
     */
    private final ByteBuffer frameBuffer = ByteBuffer.allocateDirect(FRAME_BYTES).order(ByteOrder.nativeOrder());
    private final Callback callback;
    private final HandlerThread captureThread;
    private final Handler captureHandler;
    private final HandlerThread encoderThread;
    private final Handler encoderHandler;
    private final File outputFile;
    private final File prefixFile;
    private final long prefixStartMs;
    private final long prefixEndMs;
    private final AudioRecordingSession.NoiseSuppression noiseSuppression;
    private final AudioRecorderDiagnostics diagnostics;

    private AudioRecord audioRecord;
    private AudioRecorderNative encoder;
    private AudioNoiseSuppressor noiseSuppressor;
    /**
     * Volatile because stop() writes it from the caller's thread and failEncoder writes it on the
     * encoder thread, while the capture loop reads it.
     */
    private volatile boolean stopRequested;
    private volatile boolean captureStopped;
    /**
     * Set once by finishEncoding; after that, chunks are dropped and no longer pooled.
     */
    private boolean encodingFinished;
    private long capturedSamples;
    private long lastProgressMs;
    private long lastFlushMs;
    private int maximumQueuedChunks;
    private long noiseProcessingCount;
    private long noiseProcessingTotalNs;
    private long noiseProcessingMaxNs;
    private Exception encoderFailure;

    /**
     * Both threads start here; the capture thread quits in stopCapture and the encoder thread
     * quits in finishEncoding.
     */
    AudioCapture(File outputFile, File prefixFile, long prefixStartMs, long prefixEndMs,
                 AudioRecordingSession.NoiseSuppression noiseSuppression, AudioRecorderDiagnostics diagnostics,
                 Callback callback) {
        this.outputFile = outputFile;
        this.prefixFile = prefixFile;
        this.prefixStartMs = prefixStartMs;
        this.prefixEndMs = prefixEndMs;
        this.noiseSuppression = noiseSuppression;
        this.diagnostics = diagnostics;
        this.callback = callback;
        captureThread = new HandlerThread("AudioRecorderCapture", Process.THREAD_PRIORITY_AUDIO);
        captureThread.start();
        captureHandler = new Handler(captureThread.getLooper());
        encoderThread = new HandlerThread("AudioRecorderEncoder", Process.THREAD_PRIORITY_DEFAULT);
        encoderThread.start();
        encoderHandler = new Handler(encoderThread.getLooper());
    }

    void start() {
        // startEncoder is posted before any chunk can be posted to the same handler, so it runs
        // before every encodeChunk.
        encoderHandler.post(this::startEncoder);
        captureHandler.post(this::startCapture);
    }

    void stop() {
        stopRequested = true;
        if (!captureStopped) {
            // Posting at the front lets the stop run ahead of an already-queued readOnce.
            captureHandler.postAtFrontOfQueue(() -> stopCapture(null));
        }
    }

    private void startCapture() {
        try {
            if (stopRequested) {
                stopCapture(null);
                return;
            }
            int minimumBuffer = AudioRecord.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
            );
            // A zero or negative result means the size could not be determined; fall back to four
            // frames, 7680 bytes.
            if (minimumBuffer <= 0) {
                minimumBuffer = FRAME_BYTES * 4;
            }
            // Example: a minimum of 3840 gives max(7680, 7680) = 7680 bytes, and a minimum of 5000
            // gives 10000.
            int captureBuffer = Math.max(minimumBuffer * 2, FRAME_BYTES * 4);
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.DEFAULT,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    captureBuffer
            );
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("Unable to initialize AudioRecord");
            }
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("Unable to start AudioRecord");
            }
            diagnostics.log("AudioRecord started: minBufferBytes=" + minimumBuffer + ", bufferBytes=" + captureBuffer + ", sessionId=" + audioRecord.getAudioSessionId());
            // Starting the clock here means the first onProgress comes at least 32 ms after start.
            lastProgressMs = SystemClock.elapsedRealtime();
            callback.onStarted();
            // The loop reposts itself one read at a time rather than spinning, so a stop posted at
            // the front can run between reads.
            captureHandler.post(this::readOnce);
        } catch (Throwable throwable) {
            stopCapture(asException(throwable));
        }
    }

    private void readOnce() {
        if (captureStopped) {
            return;
        }
        if (stopRequested) {
            stopCapture(null);
            return;
        }
        ByteBuffer chunk = obtainChunk();
        boolean submitted = false;
        try {
            // Blocking read of up to one frame; zero or a negative error code is treated as a
            // failure.
            int read = audioRecord.read(chunk, chunk.capacity());
            if (read <= 0) {
                throw new IllegalStateException("AudioRecord read failed: " + read);
            }
            ((Buffer) chunk).limit(read);
            // An odd trailing byte is not counted as a sample, and the loop bound skips it as
            // well.
            int samples = read / 2;
            long squareSum = 0;
            for (int offset = 0; offset + 1 < read; offset += 2) {
                // Absolute reads leave the position at 0, and the square of any 16-bit value fits
                // easily in a long.
                long sample = chunk.getShort(offset);
                squareSum += sample * sample;
            }
            capturedSamples += samples;
            // The counter is raised before posting so that the encoder's decrement cannot run
            // ahead of it.
            queuedChunks.incrementAndGet();
            encoderHandler.post(() -> encodeChunk(chunk));
            // From here the encoder thread owns the chunk; recycling it below as well would put it
            // in the pool twice.
            submitted = true;
            long now = SystemClock.elapsedRealtime();
            if (now - lastProgressMs >= PROGRESS_INTERVAL_MS) {
                // Example: two samples, 1000 and -1000, give squareSum 2000000, divided by 2 and
                // square-rooted gives a level of 1000.
                double level = samples == 0 ? 0 : Math.sqrt((double) squareSum / samples);
                callback.onProgress(capturedSamples, level);
                lastProgressMs = now;
            }
            captureHandler.post(this::readOnce);
        } catch (Throwable throwable) {
            if (!submitted) {
                recycleChunk(chunk);
            }
            // A failure that happens after a stop was requested is reported as a normal stop.
            stopCapture(stopRequested ? null : asException(throwable));
        }
    }

    /**
     * Runs on the capture thread and is guarded by captureStopped, so it releases the recorder and
     * posts finishEncoding only once.
     */
    private void stopCapture(Exception exception) {
        if (captureStopped) {
            return;
        }
        captureStopped = true;
        stopRequested = true;
        if (exception != null) {
            diagnostics.error("capture failed", exception);
        }
        if (audioRecord != null) {
            try {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
            } catch (Throwable throwable) {
                // An error from stop() is kept only if there is no earlier capture error.
                if (exception == null) {
                    exception = asException(throwable);
                }
            } finally {
                audioRecord.release();
                audioRecord = null;
            }
        }
        // The sample count is copied because finishEncoding reads it on the other thread.
        long samples = capturedSamples;
        Exception finalException = exception;
        // Posted after every chunk already queued, so those chunks are encoded before the tail
        // frame and finalization.
        encoderHandler.post(() -> finishEncoding(samples, finalException));
        // quitSafely lets messages that are already due run; any readOnce among them returns at
        // once because captureStopped is set.
        captureThread.quitSafely();
    }

    /**
     * Runs on the encoder thread; any failure here goes through failEncoder, which also stops
     * capture.
     */
    private void startEncoder() {
        try {
            long startedAt = SystemClock.elapsedRealtime();
            encoder = AudioRecorderNative.create(outputFile, SAMPLE_RATE, prefixFile, prefixStartMs, prefixEndMs);
            if (encoder == null) {
                throw new IllegalStateException("Unable to initialize native Opus recorder");
            }
            if (noiseSuppression == AudioRecordingSession.NoiseSuppression.RNNOISE) {
                noiseSuppressor = AudioNoiseSuppressor.create();
                // If RNNoise cannot be created, recording goes on without it instead of failing.
                if (noiseSuppressor == null) {
                    diagnostics.log("RNNoise unavailable; recording unprocessed PCM");
                } else {
                    diagnostics.log("RNNoise started: sampleRate=48000, captureFrameSamples=" + FRAME_SAMPLES);
                }
            }
            // Reports whatever output the native recorder has already produced at creation.
            long flushedBytes = encoder.flush();
            diagnostics.log("Opus encoder started: prefix=" + (prefixFile == null ? "none" : prefixFile.getName() + " " + prefixStartMs + ".." + prefixEndMs) + ", initialBytes=" + flushedBytes + ", queuedChunks=" + queuedChunks.get() + ", elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt));
            lastFlushMs = SystemClock.elapsedRealtime();
            if (flushedBytes > 0) {
                callback.onOutputCommitted(flushedBytes);
            }
        } catch (Throwable throwable) {
            failEncoder(throwable);
        }
    }

    /**
     * getAndDecrement returns the depth including this chunk, which feeds the maximum-queue
     * statistic.
     */
    private void encodeChunk(ByteBuffer chunk) {
        int beforeDecrementation = queuedChunks.getAndDecrement();
        try {
            // After a failure or finish, the chunk is skipped but still handed to recycleChunk in
            // finally.
            if (encoderFailure != null || encodingFinished) {
                return;
            }
            maximumQueuedChunks = Math.max(maximumQueuedChunks, beforeDecrementation);
            copyAndEncode(chunk);
            long now = SystemClock.elapsedRealtime();
            // Flushes at most once every 100 ms; a negative flush result is not reported.
            if (now - lastFlushMs >= FLUSH_INTERVAL_MS) {
                long outputBytes = encoder.flush();
                lastFlushMs = now;
                if (outputBytes >= 0) {
                    callback.onOutputCommitted(outputBytes);
                }
            }
        } catch (Throwable throwable) {
            failEncoder(throwable);
        } finally {
            recycleChunk(chunk);
        }
    }

    /**
     * Only the first failure is kept; setting stopRequested ends the capture loop on its next
     * read, and finishEncoding reports the failure through onError.
     */
    private void failEncoder(Throwable throwable) {
        if (encoderFailure != null) {
            return;
        }
        diagnostics.error("encoding failed", throwable);
        encoderFailure = asException(throwable);
        stopRequested = true;
    }

    /**
     * The position is rewound because the level loop used absolute reads; the limit is the byte
     * count that was read.
     */
    private void copyAndEncode(ByteBuffer source) {
        ((Buffer) source).position(0);
        while (source.hasRemaining()) {
            // Example: with 1000-byte chunks, the first fills 1000 of 1920 bytes, the second adds
            // 920 and triggers a frame, and its last 80 bytes start the next frame.
            int bytes = Math.min(source.remaining(), frameBuffer.remaining());
            int oldLimit = source.limit();
            ((Buffer) source).limit(source.position() + bytes);
            frameBuffer.put(source);
            ((Buffer) source).limit(oldLimit);
            if (!frameBuffer.hasRemaining()) {
                encodeFrame(FRAME_BYTES);
                ((Buffer) frameBuffer).clear();
            }
        }
    }

    /**
     * Takes the first `bytes` bytes of frameBuffer; the sample count passed on is bytes / 2.
     */
    private void encodeFrame(int bytes) {
        ((Buffer) frameBuffer).position(0);
        ((Buffer) frameBuffer).limit(bytes);
        if (noiseSuppressor != null) {
            long startedAt = System.nanoTime();
            boolean processed = noiseSuppressor.process(frameBuffer, bytes / 2);
            long elapsed = System.nanoTime() - startedAt;
            noiseProcessingCount++;
            noiseProcessingTotalNs += elapsed;
            noiseProcessingMaxNs = Math.max(noiseProcessingMaxNs, elapsed);
            // After one failed call the suppressor is freed, and the rest of the recording is
            // encoded unprocessed.
            if (!processed) {
                diagnostics.log("RNNoise processing failed; recording unprocessed PCM");
                noiseSuppressor.recycle();
                noiseSuppressor = null;
            } else if (noiseProcessingCount % 100 == 0) {
                diagnostics.log("RNNoise processing: averageMs=" + nsToMs(noiseProcessingTotalNs / noiseProcessingCount) + ", maxMs=" + nsToMs(noiseProcessingMaxNs));
            }
            ((Buffer) frameBuffer).position(0);
            ((Buffer) frameBuffer).limit(bytes);
        }
        // The same buffer range that went to the suppressor goes to the encoder; a zero return
        // counts as an encoding failure.
        if (encoder == null || encoder.writeFrame(frameBuffer, bytes / 2) == 0) {
            throw new IllegalStateException("Native Opus encoding failed");
        }
    }

    /**
     * Guarded by encodingFinished, so it reports a result only once; an encoder failure takes
     * priority over a capture error.
     */
    private void finishEncoding(long samples, Exception captureException) {
        if (encodingFinished) {
            return;
        }
        encodingFinished = true;
        Exception finalException = encoderFailure != null ? encoderFailure : captureException;
        try {
            // The partial tail frame is encoded only when nothing has failed; for example, 1500
            // leftover bytes go out as a 750-sample frame.
            if (finalException == null && encoder != null && frameBuffer.position() > 0) {
                encodeFrame(frameBuffer.position());
                ((Buffer) frameBuffer).clear();
            }
        } catch (Throwable throwable) {
            finalException = asException(throwable);
        } finally {
            if (noiseSuppressor != null) {
                noiseSuppressor.recycle();
                noiseSuppressor = null;
            }
            if (encoder != null) {
                try {
                    // A false result from finish() becomes an error only if there was none before.
                    if (!encoder.finish() && finalException == null) {
                        finalException = new IllegalStateException("Unable to finalize native Opus recorder");
                    }
                } catch (Throwable throwable) {
                    if (finalException == null) {
                        finalException = asException(throwable);
                    }
                } finally {
                    encoder.recycle();
                    encoder = null;
                }
            }
        }
        // The reported size is read from the finished file rather than from the last flush.
        long outputBytes = outputFile.isFile() ? outputFile.length() : 0;
        if (noiseProcessingCount > 0) {
            diagnostics.log("RNNoise summary: frames=" + noiseProcessingCount + ", averageMs=" + nsToMs(noiseProcessingTotalNs / noiseProcessingCount) + ", maxMs=" + nsToMs(noiseProcessingMaxNs));
        }
        diagnostics.log("capture stopped: samples=" + samples + ", durationMs=" + samplesToMs(samples) + ", bytes=" + outputBytes + ", maxQueuedChunks=" + maximumQueuedChunks);
        if (finalException == null) {
            callback.onStopped(samples, outputBytes);
        } else {
            callback.onError(finalException);
        }
        encoderThread.quitSafely();
        // The pool is emptied here; because recycleChunk stops pooling once encodingFinished is
        // set, it stays empty.
        chunkPool.clear();
    }

    private ByteBuffer obtainChunk() {
        ByteBuffer chunk = chunkPool.poll();
        if (chunk == null) {
            chunk = ByteBuffer.allocateDirect(FRAME_BYTES).order(ByteOrder.nativeOrder());
        }
        ((Buffer) chunk).clear();
        return chunk;
    }

    private void recycleChunk(ByteBuffer chunk) {
        if (!encodingFinished) {
            chunkPool.offer(chunk);
        }
    }

    private static long samplesToMs(long samples) {
        // Example: 72000 samples give 72000 * 1000 / 48000 = 1500 ms.
        return samples * 1000 / SAMPLE_RATE;
    }

    private static double nsToMs(long nanoseconds) {
        return nanoseconds / 1_000_000.0;
    }

    private static Exception asException(Throwable throwable) {
        // Errors and other non-Exception throwables are wrapped so callers only ever receive an
        // Exception.
        return throwable instanceof Exception ? (Exception) throwable : new RuntimeException(throwable);
    }
}
