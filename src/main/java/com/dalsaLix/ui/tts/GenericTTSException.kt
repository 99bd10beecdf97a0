package com.dalsaLix.ui.tts

/**
 * Any other speech failure.
 */
class GenericTTSException(message: String) : TextToSpeechProviderException(message = message)
