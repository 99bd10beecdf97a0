package com.dalsaLix.ui.tts

/**
 * The engine failed to synthesize the speech.
 */
class SpeechSynthesisException(message: String) : TextToSpeechProviderException(message = message)
