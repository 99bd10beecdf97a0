package com.dalsaLix.ui.tts

/**
 * The language of the text could not be detected.
 */
class LanguageDetectionException : TextToSpeechProviderException(message = "Language detection failed")
