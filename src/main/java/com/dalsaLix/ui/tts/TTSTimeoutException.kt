package com.dalsaLix.ui.tts

/**
 * The engine did not finish in time.
 */
class TTSTimeoutException : TextToSpeechProviderException(message = "Speech synthesis timed out")
