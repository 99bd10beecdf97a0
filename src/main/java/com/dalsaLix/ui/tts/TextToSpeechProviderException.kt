/*
 * A closed set of unchecked provider failures, each carrying a message.
 */
package com.dalsaLix.ui.tts

sealed class TextToSpeechProviderException(message: String) : RuntimeException(message)
