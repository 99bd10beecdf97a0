/*
 * Immutable recognition settings with a single flag, changed only by returning a modified copy.
 */
package com.dalsaLix.fork.model.settings.recognition

import com.dalsaLix.fork.model.settings.base.ISettings

data class RecognitionSettings(
    val shouldUseForkVoiceToText: Boolean,
) : ISettings {
    fun setShouldUseForkVoiceToText(should: Boolean) = copy(
        shouldUseForkVoiceToText = should,
    )
}
