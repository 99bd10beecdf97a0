/*
 * Runs one recording as a state machine driven from two sides: the caller's public methods and
 * AudioCapture callbacks, which are posted to the main handler before they touch any state. Each
 * capture gets a new outputId, and every posted callback compares the id it captured with the
 * current one, so events from a replaced or abandoned capture are ignored. Stopping takes two
 * steps: a public method stores in pending what should follow and calls capture.stop(), and
 * stopped() later carries that out with the final duration. A resume records a new file that
 * starts with the kept part of the previous one, and complete() crops and reports the final file.
 */
package org.telegram.utils.recorder.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * One voice recording: captures through AudioCapture into Opus files in the output directory,
 * pauses into a preview (with a trim range), resumes by appending to the kept part, and finishes
 * with a Result. Every output file is reported to the OutputListener when it starts, completes or
 * is dropped. Listener calls and state changes run on the main thread.
 */
public final class AudioRecordingSession {

    /**
     * Converts captured sample counts to milliseconds as samples * 1000 / SAMPLE_RATE; for
     * example, 96000 samples give 2000 ms. Multiplying before dividing keeps the precision below
     * one second.
     */
    private static final int SAMPLE_RATE = 48000;

    public enum State {
        IDLE, STARTING, RECORDING, PAUSING, PREVIEWING, RESUMING, FINISHING, COMPLETED, CANCELED, FAILED
    }

    public enum NoiseSuppression {
        NONE, RNNOISE
    }

    public enum OutputInvalidationReason {
        REPLACED, TOO_SHORT, CANCELED, FAILED
    }

    public interface Listener {
        void onStateChanged(@NonNull StateInfo stateInfo);

        void onRecordingProgress(long durationMs, double amplitude);

        void onPreviewReady(long durationMs, long trimStartMs, long trimEndMs, @Nullable byte[] waveform);

        void onRecordingTooShort(long durationMs);

        void onCompleted(@NonNull Result result);

        void onError(@NonNull Exception exception);
    }

    public interface OutputListener {
        void onOutputStarted(long outputId, @NonNull File outputFile);

        void onOutputCompleted(long outputId, @NonNull File outputFile, long startTimeUs, long endTimeUs);

        void onOutputInvalidated(long outputId, @NonNull OutputInvalidationReason reason);
    }

    public interface Logger {
        void log(@NonNull String message);

        void error(@NonNull String message, @NonNull Throwable error);
    }

    public static final class StateInfo {
        private final State state;
        private final long durationMs;

        StateInfo(State state, long durationMs) {
            this.state = state;
            this.durationMs = durationMs;
        }

        @NonNull
        public State getState() {
            return state;
        }

        public long getDurationMs() {
            return durationMs;
        }
    }

    public static final class Result {
        private final File file;
        private final long durationMs;
        private final byte[] waveform;

        Result(File file, long durationMs, byte[] waveform) {
            this.file = file;
            this.durationMs = durationMs;
            this.waveform = waveform;
        }

        @NonNull
        public File getFile() {
            return file;
        }

        public long getDurationMs() {
            return durationMs;
        }

        @Nullable
        public byte[] getWaveform() {
            return waveform;
        }
    }

    public static final class Builder {
        private final Context context;
        private File outputDirectory;
        private long minimumDurationMs;
        private long maximumDurationMs;
        private NoiseSuppression noiseSuppression = NoiseSuppression.NONE;
        private boolean previewPlaybackEnabled;
        private Listener listener;
        private OutputListener outputListener;
        private Logger logger;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder setOutputDirectory(@NonNull File directory) {
            outputDirectory = directory;
            return this;
        }

        public Builder setMinimumDurationMs(long value) {
            minimumDurationMs = value;
            return this;
        }

        /** 0 means no limit. */
        public Builder setMaximumDurationMs(long value) {
            maximumDurationMs = value;
            return this;
        }

        public Builder setNoiseSuppression(@NonNull NoiseSuppression value) {
            noiseSuppression = value;
            return this;
        }

        public Builder setPreviewPlaybackEnabled(boolean value) {
            previewPlaybackEnabled = value;
            return this;
        }

        public Builder setListener(@NonNull Listener value) {
            listener = value;
            return this;
        }

        public Builder setOutputListener(@Nullable OutputListener value) {
            outputListener = value;
            return this;
        }

        public Builder setLogger(@Nullable Logger value) {
            logger = value;
            return this;
        }

        public AudioRecordingSession build() {
            if (outputDirectory == null || listener == null) {
                throw new IllegalStateException("An output directory and a listener are required");
            }
            return new AudioRecordingSession(this);
        }
    }

    /**
     * Holds what stopped() should do once the capture reports that it has stopped. NONE means
     * nothing is waiting, so a stop report then only updates the duration.
     */
    private enum Pending { NONE, PREVIEW, FINISH, CANCEL }

    private final Builder config;
    private final AudioRecorderDiagnostics diagnostics;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private State state = State.IDLE;
    private AudioCapture capture;
    private Pending pending = Pending.NONE;
    /**
     * Works as a generation counter. It is bumped for each capture, and stale callbacks are
     * recognised because their id no longer matches.
     */
    private long outputId;
    private File outputFile;
    /** Duration kept from earlier segments (the trimmed preview that a resume appends to). */
    private long prefixDurationMs;
    /**
     * The total length shown to the listener, including prefixDurationMs. Progress updates it
     * while recording, and stopped() sets its final value.
     */
    private long durationMs;
    /**
     * The trim range in ms within the current output file. stopped() resets it to the whole
     * recording, and setTrimRange narrows it.
     */
    private long trimStartMs;
    private long trimEndMs;
    private byte[] waveform;
    /**
     * Set once the caller has taken the preview file. From then on, drop() neither deletes nor
     * invalidates that file, and complete() keeps it after cropping. It is cleared again for each
     * new capture.
     */
    private boolean detached;
    private boolean released;

    private AudioRecordingSession(Builder builder) {
        config = builder;
        diagnostics = new AudioRecorderDiagnostics(builder.logger);
    }

    @NonNull
    public StateInfo getStateInfo() {
        return new StateInfo(state, durationMs);
    }

    /** Starts a new recording from IDLE; false in any other state. */
    public boolean start() {
        // A released session never restarts. A session that fell back to IDLE after a too-short
        // recording can start again.
        if (released || state != State.IDLE) {
            return false;
        }
        // A fresh recording has no kept part, so progress counts from zero.
        prefixDurationMs = 0;
        setState(State.STARTING);
        startCapture(null, 0, 0);
        return true;
    }

    public boolean pauseRecording() {
        if (state != State.RECORDING) {
            return false;
        }
        pending = Pending.PREVIEW;
        setState(State.PAUSING);
        // The preview is built later in stopped(), once the capture has flushed its file and
        // reported its final sample count.
        capture.stop();
        return true;
    }

    /** Continues after the kept (trimmed) part of the preview. */
    public boolean resumeRecording() {
        if (state != State.PREVIEWING) {
            return false;
        }
        setState(State.RESUMING);
        // Copies the old file and id before startCapture, which overwrites outputFile and bumps
        // outputId.
        final File prefix = outputFile;
        final long previousId = outputId;
        // Set before the capture starts so the first progress already includes the kept length.
        // For example, a 10000 ms preview trimmed to 2000..8000 gives a prefix of 6000, and 3 s of
        // new audio is then reported as 9000 ms.
        prefixDurationMs = trimEndMs - trimStartMs;
        startCapture(prefix, trimStartMs, trimEndMs);
        // The old output is reported as REPLACED only after the new output has started, because
        // the new capture reads it as its prefix.
        invalidate(previousId, OutputInvalidationReason.REPLACED);
        return true;
    }

    public boolean setTrimRange(long startMs, long endMs) {
        // Requires 0 ≤ start < end ≤ durationMs. With a duration of 5000, the range (0, 5000) is
        // accepted, while (3000, 3000) and (0, 5001) are rejected.
        if (state != State.PREVIEWING || startMs < 0 || endMs > durationMs || startMs >= endMs) {
            return false;
        }
        trimStartMs = startMs;
        trimEndMs = endMs;
        return true;
    }

    @Nullable
    public File getPreviewFile() {
        return state == State.PREVIEWING ? outputFile : null;
    }

    public void finish() {
        // From a live capture, finishing waits for stopped(). From the preview it completes at
        // once with the current trim. Any other state is ignored.
        if (state == State.RECORDING || state == State.STARTING || state == State.RESUMING) {
            pending = Pending.FINISH;
            setState(State.FINISHING);
            capture.stop();
        } else if (state == State.PREVIEWING) {
            complete();
        }
    }

    public void cancel() {
        // A stop already waiting for a preview or finish is overridden by CANCEL, so stopped()
        // deletes the file instead.
        if (capture != null && (state == State.STARTING || state == State.RECORDING || state == State.RESUMING
                || state == State.PAUSING || state == State.FINISHING)) {
            pending = Pending.CANCEL;
            capture.stop();
        } else if (state == State.PREVIEWING) {
            drop(OutputInvalidationReason.CANCELED);
        }
        // The state becomes CANCELED straight away in every branch. onStarted and onProgress then
        // ignore the capture, and the later stopped() still matches the id and drops the file.
        setState(State.CANCELED);
    }

    /** Stops any capture and drops the output unless it was detached or completed. */
    public void release() {
        if (released) {
            return;
        }
        // Cancels only when a capture or an undelivered output may remain. After that, released
        // blocks any further start().
        if (state != State.COMPLETED && state != State.CANCELED && state != State.IDLE) {
            cancel();
        }
        released = true;
    }

    /** Hands the preview file over to the caller, who then owns it; null outside PREVIEWING. */
    @Nullable
    public File detachPreviewOutput() {
        if (state != State.PREVIEWING || outputFile == null) {
            return null;
        }
        detached = true;
        final File file = outputFile;
        // Reports the trim range in microseconds. For example, 2000..8000 ms becomes
        // 2,000,000..8,000,000 µs.
        outputListener().onOutputCompleted(outputId, file, trimStartMs * 1000, trimEndMs * 1000);
        return file;
    }

    private void startCapture(@Nullable File prefix, long prefixStartMs, long prefixEndMs) {
        outputId++;
        // The new file belongs to the session again until it is detached.
        detached = false;
        final long id = outputId;
        config.outputDirectory.mkdirs();
        // The time and the id together keep file names distinct, including the old and new files
        // of a resume.
        outputFile = new File(config.outputDirectory, "voice_" + System.currentTimeMillis() + "_" + id + ".ogg");
        outputListener().onOutputStarted(id, outputFile);
        capture = new AudioCapture(outputFile, prefix, prefixStartMs, prefixEndMs, config.noiseSuppression, diagnostics, new AudioCapture.Callback() {
            @Override
            public void onStarted() {
                mainHandler.post(() -> {
                    // The state is promoted only if nothing has moved it on since, such as a
                    // cancel or a finish issued before the capture came up.
                    if (id == outputId && (state == State.STARTING || state == State.RESUMING)) {
                        setState(State.RECORDING);
                    }
                });
            }

            @Override
            public void onProgress(long capturedSamples, double currentLevel) {
                // Computed on the capture's thread, using the prefix set before this capture
                // started.
                final long ms = prefixDurationMs + capturedSamples * 1000 / SAMPLE_RATE;
                mainHandler.post(() -> {
                    if (id != outputId || state != State.RECORDING) {
                        return;
                    }
                    durationMs = ms;
                    config.listener.onRecordingProgress(ms, currentLevel);
                    // A maximum of 0 disables the limit. With a maximum of 60000, the first
                    // progress at or past 60000 ms calls finish(), which stops the capture and
                    // completes in stopped().
                    if (config.maximumDurationMs > 0 && ms >= config.maximumDurationMs) {
                        finish();
                    }
                });
            }

            @Override
            public void onOutputCommitted(long outputBytes) {
            }

            @Override
            public void onStopped(long capturedSamples, long outputBytes) {
                final long ms = prefixDurationMs + capturedSamples * 1000 / SAMPLE_RATE;
                mainHandler.post(() -> stopped(id, ms));
            }

            @Override
            public void onError(Exception exception) {
                mainHandler.post(() -> {
                    if (id != outputId) {
                        return;
                    }
                    // Clears the waiting action, so a stop report that may follow for the same id
                    // does nothing beyond updating the duration.
                    pending = Pending.NONE;
                    drop(OutputInvalidationReason.FAILED);
                    setState(State.FAILED);
                    config.listener.onError(exception);
                });
            }
        });
        capture.start();
    }

    /**
     * Runs on the main thread. The id check discards stop reports from a capture that a resume has
     * already replaced.
     */
    private void stopped(long id, long ms) {
        if (id != outputId) {
            return;
        }
        durationMs = ms;
        final Pending action = pending;
        pending = Pending.NONE;
        if (action == Pending.CANCEL) {
            drop(OutputInvalidationReason.CANCELED);
        } else if (action == Pending.PREVIEW) {
            // A new preview starts untrimmed, covering the whole recording including any prefix.
            trimStartMs = 0;
            trimEndMs = ms;
            waveform = AudioRecorderNative.getWaveform(outputFile.getAbsolutePath());
            setState(State.PREVIEWING);
            config.listener.onPreviewReady(ms, trimStartMs, trimEndMs, waveform);
        } else if (action == Pending.FINISH) {
            trimStartMs = 0;
            trimEndMs = ms;
            complete();
        }
    }

    private void complete() {
        File file = outputFile;
        // The kept span decides the too-short case. With a minimum of 1000 and a trim of 0..700,
        // the file is dropped and the state returns to IDLE so start() can be called again.
        long length = trimEndMs - trimStartMs;
        if (length < config.minimumDurationMs) {
            drop(OutputInvalidationReason.TOO_SHORT);
            setState(State.IDLE);
            config.listener.onRecordingTooShort(length);
            return;
        }
        // A crop happens only when the trim actually removes audio. The cropped copy replaces
        // outputFile, and the uncropped file is deleted unless the caller owns it.
        if (trimStartMs > 0 || trimEndMs < durationMs) {
            final File cropped = new File(config.outputDirectory, "voice_" + System.currentTimeMillis() + "_crop.ogg");
            if (!AudioRecorderNative.cropOpusFile(file.getAbsolutePath(), cropped.getAbsolutePath(), trimStartMs, trimEndMs)) {
                drop(OutputInvalidationReason.FAILED);
                setState(State.FAILED);
                config.listener.onError(new IllegalStateException("Unable to crop the recording"));
                return;
            }
            if (!detached) {
                file.delete();
            }
            file = outputFile = cropped;
        }
        final byte[] wave = AudioRecorderNative.getWaveform(file.getAbsolutePath());
        // The reported file always starts at 0, because after cropping it holds only the kept
        // span.
        outputListener().onOutputCompleted(outputId, file, 0, length * 1000);
        setState(State.COMPLETED);
        config.listener.onCompleted(new Result(file, length, wave));
    }

    private void drop(OutputInvalidationReason reason) {
        // A detached file is left alone and is not invalidated, but outputFile is cleared either
        // way so nothing uses it afterwards.
        if (outputFile != null && !detached) {
            outputFile.delete();
            invalidate(outputId, reason);
        }
        outputFile = null;
    }

    private void invalidate(long id, OutputInvalidationReason reason) {
        outputListener().onOutputInvalidated(id, reason);
    }

    private OutputListener outputListener() {
        // Falls back to a listener that does nothing, so every output event can be sent without
        // null checks.
        return config.outputListener != null ? config.outputListener : NO_OUTPUT_LISTENER;
    }

    private void setState(State value) {
        // Repeated calls with the same state do not notify the listener again.
        if (state != value) {
            state = value;
            config.listener.onStateChanged(getStateInfo());
        }
    }

    private static final OutputListener NO_OUTPUT_LISTENER = new OutputListener() {
        @Override
        public void onOutputStarted(long outputId, @NonNull File outputFile) {
        }

        @Override
        public void onOutputCompleted(long outputId, @NonNull File outputFile, long startTimeUs, long endTimeUs) {
        }

        @Override
        public void onOutputInvalidated(long outputId, @NonNull OutputInvalidationReason reason) {
        }
    };
}
