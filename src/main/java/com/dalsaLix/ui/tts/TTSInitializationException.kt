/*
 * Signals that the TextToSpeech engine returned a non-success status during initialization.
 */
package com.dalsaLix.ui.tts

class TTSInitializationException(status: Int) :
    TextToSpeechProviderException(message = "TTS initialization failed (status=$status)")
