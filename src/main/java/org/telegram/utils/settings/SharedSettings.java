/*
 * Stores app-wide enum settings in a private preferences file named "shared_settings", apart from
 * any account's preferences. Each EnumSetting holds its key, enum class and default. get reads the
 * stored name and matches it against the enum's constants, and set writes the constant's name. The
 * file is looked up on every call through ApplicationLoader.applicationContext, so that context
 * must be set before any get or set.
 */
package org.telegram.utils.settings;

import android.content.Context;
import android.content.SharedPreferences;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.utils.recorder.audio.AudioRecordingSession;

/**
 * App-wide settings shared by all accounts, kept in their own preferences file.
 */
public final class SharedSettings {

    /**
     * Until a value is set, get returns RNNOISE.
     */
    public static final EnumSetting<AudioRecordingSession.NoiseSuppression> audioRecorderNoiseSuppression =
            new EnumSetting<>("audioRecorderNoiseSuppression", AudioRecordingSession.NoiseSuppression.class, AudioRecordingSession.NoiseSuppression.RNNOISE);

    private SharedSettings() {
    }

    private static SharedPreferences preferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("shared_settings", Context.MODE_PRIVATE);
    }

    public static final class EnumSetting<E extends Enum<E>> {
        private final String key;
        private final Class<E> type;
        private final E defaultValue;

        EnumSetting(String key, Class<E> type, E defaultValue) {
            this.key = key;
            this.type = type;
            this.defaultValue = defaultValue;
        }

        /** The stored value; the default when none is stored or the stored name is unknown. */
        public E get() {
            final String name = preferences().getString(key, null);
            if (name != null) {
                // A loop over the constants lets a stored name that no longer matches any of them
                // fall through to the default, where Enum.valueOf would throw.
                for (E value : type.getEnumConstants()) {
                    if (value.name().equals(name)) {
                        return value;
                    }
                }
            }
            return defaultValue;
        }

        public void set(E value) {
            // Only the constant's name is stored, so renaming a constant makes its stored value
            // read back as the default. A null value throws here at name().
            preferences().edit().putString(key, value.name()).apply();
        }
    }
}
