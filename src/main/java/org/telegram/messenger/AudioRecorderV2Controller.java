/*
 * Wraps an AudioRecordingSession and turns its state changes and output events into the simpler
 * Listener callbacks of the recorder UI. A state change to RECORDING is compared with the previous
 * state to tell a fresh start from a resume, and it also completes a finish that was requested
 * earlier. Files that the session produces are tracked by output id under a lock, and their start
 * and invalidation events are posted to the main thread. After release, queued output-start events
 * are dropped.
 */
package org.telegram.messenger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

import org.telegram.utils.recorder.audio.AudioRecordingSession;
import org.telegram.utils.settings.SharedSettings;

final class AudioRecorderV2Controller {

    interface Listener {
        void onRecordingStarted();

        void onRecordingResumed();

        void onRecordingProgress(long durationMs, double amplitude);

        void onOutputStarted(@NonNull File outputFile);

        void onOutputInvalidated(@NonNull File outputFile);

        void onPreviewReady(long durationMs, @NonNull File previewFile, @Nullable byte[] waveform);

        void onRecordingTooShort(long durationMs);

        void onCompleted(@NonNull AudioRecordingSession.Result result);

        void onError(@NonNull Exception exception);
    }

    private final AudioRecordingSession session;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object outputLock = new Object();
    /**
     * Output id to its latest file, guarded by outputLock because the output callbacks lock around
     * it and post onward to the main thread.
     */
    private final HashMap<Long, File> outputFiles = new HashMap<>();
    /**
     * Ids whose start was passed to the listener; it is read and changed only inside runnables on
     * the main looper.
     */
    private final HashSet<Long> deliveredOutputIds = new HashSet<>();
    /**
     * Set by finishWhenReady and cleared when finish is issued or on cancel; while set, it
     * suppresses the started and resumed callbacks.
     */
    private boolean finishRequested;
    private boolean released;
    /**
     * Starts at IDLE and is replaced on each state change, so the listener can see which state the
     * session left.
     */
    private AudioRecordingSession.State previousState = AudioRecordingSession.State.IDLE;

    AudioRecorderV2Controller(@NonNull Context context,
                              @NonNull File outputDirectory,
                              @NonNull Listener listener) {
        // Noise suppression is read once here, so a later change to the setting only affects
        // controllers built after it; the 700 ms minimum is passed on to the session.
        session = new AudioRecordingSession.Builder(context)
                .setOutputDirectory(outputDirectory)
                .setMinimumDurationMs(700L)
                .setMaximumDurationMs(0L)
                .setNoiseSuppression(SharedSettings.audioRecorderNoiseSuppression.get())
                .setPreviewPlaybackEnabled(false)
                .setListener(new AudioRecordingSession.Listener() {
                    @Override
                    public void onStateChanged(@NonNull AudioRecordingSession.StateInfo stateInfo) {
                        AudioRecordingSession.State state = stateInfo.getState();
                        AudioRecordingSession.State previous = previousState;
                        previousState = state;
                        if (state == AudioRecordingSession.State.RECORDING) {
                            // Only a STARTING to RECORDING change reports a start and only
                            // RESUMING to RECORDING reports a resume; other arrivals at RECORDING
                            // stay silent.
                            if (!finishRequested && previous == AudioRecordingSession.State.STARTING) {
                                listener.onRecordingStarted();
                            } else if (!finishRequested && previous == AudioRecordingSession.State.RESUMING) {
                                listener.onRecordingResumed();
                            }
                            // Runs after the listener call so that a finish queued during STARTING
                            // is issued as soon as recording really begins.
                            completePendingFinish(state);
                        }
                    }

                    @Override
                    public void onRecordingProgress(long durationMs, double amplitude) {
                        listener.onRecordingProgress(durationMs, amplitude);
                    }

                    @Override
                    public void onPreviewReady(long durationMs, long trimStartMs, long trimEndMs, @Nullable byte[] waveform) {
                        // A pending finish wins over showing the preview; the flag is cleared
                        // before finish so the request is issued only once.
                        if (finishRequested) {
                            finishRequested = false;
                            session.finish();
                            return;
                        }
                        // A null preview file is reported as an error instead of reaching the
                        // listener's non-null parameter.
                        File outputFile = session.getPreviewFile();
                        if (outputFile == null) {
                            listener.onError(new IllegalStateException("Preview file is unavailable"));
                            return;
                        }
                        listener.onPreviewReady(durationMs, outputFile, waveform);
                    }

                    @Override
                    public void onRecordingTooShort(long durationMs) {
                        listener.onRecordingTooShort(durationMs);
                    }

                    @Override
                    public void onCompleted(@NonNull AudioRecordingSession.Result result) {
                        listener.onCompleted(result);
                    }

                    @Override
                    public void onError(@NonNull Exception exception) {
                        listener.onError(exception);
                    }
                })
                .setOutputListener(new AudioRecordingSession.OutputListener() {
                    @Override
                    public void onOutputStarted(long outputId, @NonNull File outputFile) {
                        synchronized (outputLock) {
                            outputFiles.put(outputId, outputFile);
                        }
                        // The start is recorded as delivered only if the controller was not
                        // released when the post ran, which keeps later invalidations consistent.
                        mainHandler.post(() -> {
                            if (released) {
                                return;
                            }
                            deliveredOutputIds.add(outputId);
                            listener.onOutputStarted(outputFile);
                        });
                    }

                    @Override
                    public void onOutputCompleted(long outputId, @NonNull File outputFile, long startTimeUs, long endTimeUs) {
                        synchronized (outputLock) {
                            // Replaces the file stored at start with the completed one, so an
                            // invalidation reports the newest file for that id.
                            outputFiles.put(outputId, outputFile);
                        }
                    }

                    @Override
                    public void onOutputInvalidated(long outputId, @NonNull AudioRecordingSession.OutputInvalidationReason reason) {
                        File outputFile;
                        synchronized (outputLock) {
                            outputFile = outputFiles.remove(outputId);
                        }
                        if (outputFile != null) {
                            mainHandler.post(() -> {
                                // Reports invalidation only when the matching start was delivered,
                                // so the listener never sees an invalidation without a start.
                                if (deliveredOutputIds.remove(outputId)) {
                                    listener.onOutputInvalidated(outputFile);
                                }
                            });
                        }
                    }
                })
                .setLogger(new AudioRecordingSession.Logger() {
                    @Override
                    public void log(@NonNull String message) {
                        if (BuildVars.LOGS_ENABLED) {
                            FileLog.d("AudioRecorderV2 " + message);
                        }
                    }

                    @Override
                    public void error(@NonNull String message, @NonNull Throwable error) {
                        FileLog.e("AudioRecorderV2 " + message, error);
                    }
                })
                .build();
    }

    boolean start() {
        return session.start();
    }

    /**
     * RECORDING pauses and PREVIEWING resumes; any other state, such as STARTING, returns false
     * and changes nothing.
     */
    boolean togglePause() {
        AudioRecordingSession.StateInfo stateInfo = session.getStateInfo();
        AudioRecordingSession.State state = stateInfo.getState();
        if (state == AudioRecordingSession.State.RECORDING) {
            return session.pauseRecording();
        }
        if (state == AudioRecordingSession.State.PREVIEWING) {
            return session.resumeRecording();
        }
        return false;
    }

    boolean setTrimRange(long startMs, long endMs) {
        return session.setTrimRange(startMs, endMs);
    }

    /**
     * If the session is already RECORDING or PREVIEWING it finishes now. Called during STARTING,
     * the flag stays set until the state change to RECORDING, which then calls finish without
     * reporting a start.
     */
    void finishWhenReady() {
        finishRequested = true;
        completePendingFinish(session.getStateInfo().getState());
    }

    void cancel() {
        // The flag is cleared first so no later state change or preview event finishes a cancelled
        // session.
        finishRequested = false;
        session.cancel();
    }

    void release() {
        session.release();
        // Set after the session is released so output-start runnables still queued on the main
        // thread return early.
        released = true;
    }

    /**
     * Returns false and leaves the session running when nothing was detached; on success it
     * releases the session just like release.
     */
    boolean detachPreviewOutput() {
        if (session.detachPreviewOutput() == null) {
            return false;
        }
        session.release();
        released = true;
        return true;
    }

    boolean isPreviewing() {
        return session.getStateInfo().getState() == AudioRecordingSession.State.PREVIEWING;
    }

    private void completePendingFinish(@NonNull AudioRecordingSession.State state) {
        if (finishRequested && (state == AudioRecordingSession.State.RECORDING || state == AudioRecordingSession.State.PREVIEWING)) {
            finishRequested = false;
            session.finish();
        }
    }
}
