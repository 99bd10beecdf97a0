package org.telegram.utils.recorder.audio;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Hands the recorder's log lines and failures to the session's Logger, if one was set.
 */
final class AudioRecorderDiagnostics {

    @Nullable
    private final AudioRecordingSession.Logger logger;

    AudioRecorderDiagnostics(@Nullable AudioRecordingSession.Logger logger) {
        this.logger = logger;
    }

    void log(@NonNull String message) {
        if (logger != null) {
            logger.log(message);
        }
    }

    void error(@NonNull String message, @NonNull Throwable error) {
        if (logger != null) {
            logger.error(message, error);
        }
    }
}
