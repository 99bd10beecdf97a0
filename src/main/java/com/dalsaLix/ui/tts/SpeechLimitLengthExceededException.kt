package com.dalsaLix.ui.tts

/**
 * The text is longer than the engine's [maxLength].
 */
class SpeechLimitLengthExceededException(val maxLength: Int) :
    TextToSpeechProviderException(message = "Text is longer than $maxLength")
