package com.dalsaLix.ui.tts

/**
 * The device's speech engine has no voice for [language].
 */
class LanguageNotSupportedException(val language: String) :
    TextToSpeechProviderException(message = "Language not supported: $language")
